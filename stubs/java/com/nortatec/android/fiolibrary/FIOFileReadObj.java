// Stand-in for the maker's FIO file service client library (com.nortatec.android.fiolibrary), which can't be had:
// the file FIO.FileRead reads, and its bytes.
package com.nortatec.android.fiolibrary;

public class FIOFileReadObj {
    String m_sFileName = "";
    byte[] m_oData = new byte[0];

    public void setFileName(String s) { m_sFileName = s; }
    public byte[] getData() { return m_oData; }
}
