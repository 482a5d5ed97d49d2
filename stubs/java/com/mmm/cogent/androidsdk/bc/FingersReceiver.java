// Stand-in for the BlueCheck scanner SDK (com.mmm.cogent.androidsdk.bc), a device that can't be had:
// what the scanner calls, on its own thread, with the fingers of each capture.
package com.mmm.cogent.androidsdk.bc;

import java.util.List;

public interface FingersReceiver {
    void receiveFingers(List<Finger> fingers);
}
