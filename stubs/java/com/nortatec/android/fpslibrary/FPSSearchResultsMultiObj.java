// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a search's state per result type.
package com.nortatec.android.fpslibrary;

public class FPSSearchResultsMultiObj {
    String m_sReferenceId = "";
    boolean m_bSuccess = false;
    String m_sErrorStr = "";
    boolean[] m_bSearchPending = new boolean[0];
    int[] m_iNumberOfHits = new int[0];
    boolean[] m_bResultTypeSuccess = new boolean[0];
    String[] m_sResultTypeErrorStr = new String[0];

    public void setReferenceId(String s) { m_sReferenceId = s; }
    public boolean getSuccess() { return m_bSuccess; }
    public String getErrorStr() { return m_sErrorStr; }
    public boolean[] getSearchPending() { return m_bSearchPending; }
    public int[] getNumberOfHits() { return m_iNumberOfHits; }
    public boolean[] getResultTypeSuccess() { return m_bResultTypeSuccess; }
    public String[] getResultTypeErrorStr() { return m_sResultTypeErrorStr; }
}
