// Stand-in for the maker's FIO file service client library (com.nortatec.android.fiolibrary), which can't be had:
// a client of the file service at the URL it is given. Each call returns 0 on success, else non-zero with
// LastError; the flag asks for one more try when the call times out.
package com.nortatec.android.fiolibrary;

import com.nortatec.android.fpslibrary.WSClient;

import java.util.Properties;

public class FIO {
    private final WSClient m_oClient;

    public FIO(String sURL) {
        m_oClient = new WSClient(sURL);
    }

    public String LastError() { return m_oClient.LastError(); }

    private Properties call(boolean bRetryOnTimeout, String sOp, String sFileName) {
        m_oClient.setRetryOnTimeoutCount(bRetryOnTimeout ? 1 : 0);
        Properties oRequest = new Properties();
        oRequest.setProperty("FileName", sFileName);
        return m_oClient.call(sOp, oRequest);
    }

    public int FileExists(boolean bRetryOnTimeout, FIOFileExistsObj o) {
        Properties oAnswer = call(bRetryOnTimeout, "FileExists", o.m_sFileName);
        if (oAnswer == null) {
            return 1;
        }
        o.m_bFound = Boolean.parseBoolean(oAnswer.getProperty("Found"));
        return 0;
    }

    public int FileRead(boolean bRetryOnTimeout, FIOFileReadObj o) {
        Properties oAnswer = call(bRetryOnTimeout, "FileRead", o.m_sFileName);
        if (oAnswer == null) {
            return 1;
        }
        o.m_oData = WSClient.decode(oAnswer.getProperty("Data"));
        return 0;
    }
}
