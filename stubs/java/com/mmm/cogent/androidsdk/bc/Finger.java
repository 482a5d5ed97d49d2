// Stand-in for the BlueCheck scanner SDK (com.mmm.cogent.androidsdk.bc), a device that can't be had:
// one finger image as the scanner sends it, WSQ, with its finger number (1 to 10).
package com.mmm.cogent.androidsdk.bc;

public class Finger {
    public byte[] m_anbWSQImage;
    public int m_sNumber;

    public Finger(byte[] anbWSQImage, int sNumber) {
        m_anbWSQImage = anbWSQImage;
        m_sNumber = sNumber;
    }
}
