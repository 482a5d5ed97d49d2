// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// the queued search to activate.
package com.nortatec.android.fpslibrary;

public class FPSActivateObj {
    String m_sReferenceId = "";

    public void setReferenceId(String s) { m_sReferenceId = s; }
}
