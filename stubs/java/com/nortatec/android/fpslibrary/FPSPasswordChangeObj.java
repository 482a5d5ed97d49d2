// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a password change.
package com.nortatec.android.fpslibrary;

public class FPSPasswordChangeObj {
    String m_sUserName = "", m_sOldPassword = "", m_sNewPassword = "";

    public void setUserName(String s) { m_sUserName = s; }
    public void setOldPassword(String s) { m_sOldPassword = s; }
    public void setNewPassword(String s) { m_sNewPassword = s; }
}
