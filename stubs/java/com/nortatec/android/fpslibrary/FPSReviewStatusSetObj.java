// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a search's review status.
package com.nortatec.android.fpslibrary;

public class FPSReviewStatusSetObj {
    String m_sReferenceId = "";
    int m_iVal;

    public void setReferenceId(String s) { m_sReferenceId = s; }
    public void setVal(int i) { m_iVal = i; }
}
