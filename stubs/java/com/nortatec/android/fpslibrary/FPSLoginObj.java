// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a sign-in (with the user's finger when one is given) and the warnings it comes back with.
package com.nortatec.android.fpslibrary;

public class FPSLoginObj {
    String m_sUserName = "", m_sPassword = "", m_sMachine = "", m_sMachineType = "", m_sDeviceId = "", m_sDeviceType = "";
    byte[] m_oFinger;
    int m_iFingerPosition;
    boolean m_bAllowFingerEnroll;
    boolean m_bPasswordExpired, m_bPasswordExpireWarning, m_bWarning;
    String m_sPasswordExpiredMsg = "", m_sPasswordExpireWarningMsg = "", m_sWarningMsg = "";

    public void setUserName(String s) { m_sUserName = s; }
    public void setPassword(String s) { m_sPassword = s; }
    public void setMachine(String s) { m_sMachine = s; }
    public void setMachineType(String s) { m_sMachineType = s; }
    public void setDeviceId(String s) { m_sDeviceId = s; }
    public void setDeviceType(String s) { m_sDeviceType = s; }
    public void setFinger(byte[] o) { m_oFinger = o; }
    public void setFingerPosition(int i) { m_iFingerPosition = i; }
    public void setAllowFingerEnroll(boolean b) { m_bAllowFingerEnroll = b; }
    public boolean getPasswordExpired() { return m_bPasswordExpired; }
    public String getPasswordExpiredMsg() { return m_sPasswordExpiredMsg; }
    public boolean getPasswordExpireWarning() { return m_bPasswordExpireWarning; }
    public String getPasswordExpireWarningMsg() { return m_sPasswordExpireWarningMsg; }
    public boolean getWarning() { return m_bWarning; }
    public String getWarningMsg() { return m_sWarningMsg; }
}
