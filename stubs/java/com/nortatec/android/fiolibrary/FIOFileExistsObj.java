// Stand-in for the maker's FIO file service client library (com.nortatec.android.fiolibrary), which can't be had:
// the file whose presence FIO.FileExists asks about.
package com.nortatec.android.fiolibrary;

public class FIOFileExistsObj {
    String m_sFileName = "";
    boolean m_bFound = false;

    public void setFileName(String s) { m_sFileName = s; }
    public boolean getFound() { return m_bFound; }
}
