// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a two-finger search and the reference id the service gives it.
package com.nortatec.android.fpslibrary;

public class FPSSearchObj {
    byte[] m_oFinger1, m_oFinger2;
    int m_iFinger1Position, m_iFinger2Position;
    String m_sUserName = "", m_sMachine = "", m_sDevice = "", m_sReferenceId = "";

    public void setFinger1(byte[] o) { m_oFinger1 = o; }
    public void setFinger2(byte[] o) { m_oFinger2 = o; }
    public void setFinger1Position(int i) { m_iFinger1Position = i; }
    public void setFinger2Position(int i) { m_iFinger2Position = i; }
    public void setUserName(String s) { m_sUserName = s; }
    public void setMachine(String s) { m_sMachine = s; }
    public void setDevice(String s) { m_sDevice = s; }
    public String getReferenceId() { return m_sReferenceId; }
}
