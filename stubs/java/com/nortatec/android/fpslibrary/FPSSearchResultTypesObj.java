// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// the result types the service searches.
package com.nortatec.android.fpslibrary;

public class FPSSearchResultTypesObj {
    boolean m_bSuccess = false;
    String m_sErrorStr = "";
    String[] m_sResultType = new String[0];

    public boolean getSuccess() { return m_bSuccess; }
    public String getErrorStr() { return m_sErrorStr; }
    public int getResultTypeNum() { return m_sResultType.length; }
    public String[] getResultType() { return m_sResultType; }
}
