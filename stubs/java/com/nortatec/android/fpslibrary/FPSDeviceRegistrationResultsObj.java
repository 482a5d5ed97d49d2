// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// the device a registration check asks about, and whether its registration is pending.
package com.nortatec.android.fpslibrary;

public class FPSDeviceRegistrationResultsObj {
    String m_sDeviceId = "";
    boolean m_bRegistrationPending = false;

    public void setDeviceId(String s) { m_sDeviceId = s; }
    public boolean getRegistrationPending() { return m_bRegistrationPending; }
}
