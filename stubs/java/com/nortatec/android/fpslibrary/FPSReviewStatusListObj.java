// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// the review statuses the service knows.
package com.nortatec.android.fpslibrary;

public class FPSReviewStatusListObj {
    boolean m_bSuccess = false;
    String m_sErrorStr = "";
    int[] m_iVals = new int[0];
    String[] m_sDescriptions = new String[0];

    public boolean getSuccess() { return m_bSuccess; }
    public String getErrorStr() { return m_sErrorStr; }
    public int[] getVals() { return m_iVals; }
    public String[] getDescriptions() { return m_sDescriptions; }
}
