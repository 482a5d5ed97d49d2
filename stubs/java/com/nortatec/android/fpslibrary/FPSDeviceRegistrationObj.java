// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// what FPS.DeviceRegistration sends.
package com.nortatec.android.fpslibrary;

public class FPSDeviceRegistrationObj {
    String m_sMachine = "", m_sMachineType = "", m_sUserName = "", m_sDeviceId = "", m_sDeviceType = "";

    public void setMachine(String s) { m_sMachine = s; }
    public void setMachineType(String s) { m_sMachineType = s; }
    public void setUserName(String s) { m_sUserName = s; }
    public void setDeviceId(String s) { m_sDeviceId = s; }
    public void setDeviceType(String s) { m_sDeviceType = s; }
}
