// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// one hit record's data prompts and values (hit ids count from 1 across the result types).
package com.nortatec.android.fpslibrary;

public class FPSSearchResultDataReturnObj {
    String m_sReferenceId = "";
    int m_iHitId = 1;
    String[] m_sDataPrompts = new String[0];
    String[] m_sDataVals = new String[0];

    public void setReferenceId(String s) { m_sReferenceId = s; }
    public void setHitId(int i) { m_iHitId = i; }
    public int getNumDataItems() { return m_sDataPrompts.length; }
    public String[] getDataPrompts() { return m_sDataPrompts; }
    public String[] getDataVals() { return m_sDataVals; }
}
