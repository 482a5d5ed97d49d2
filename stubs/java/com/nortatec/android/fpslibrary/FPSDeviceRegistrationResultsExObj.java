// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a registration check that names the machine too.
package com.nortatec.android.fpslibrary;

public class FPSDeviceRegistrationResultsExObj extends FPSDeviceRegistrationResultsObj {
    String m_sMachine = "";

    public void setMachine(String s) { m_sMachine = s; }
}
