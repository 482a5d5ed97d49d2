// Stand-in for the transport of the maker's FPS and FIO web service clients, which can't be had:
// posts one call as properties text to the service URL (?op=Name) and reads the answer the same way.
// An answer holding "Error" is a refusal by the service.
package com.nortatec.android.fpslibrary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

public class WSClient {
    private final String m_sURL;
    private int m_iTimeout = 30000;
    private int m_iRetryOnTimeoutCount = 0;
    private String m_sLastError = "";

    public WSClient(String sURL) {
        m_sURL = sURL;
    }

    public void setTimeout(int iMilliseconds) { m_iTimeout = iMilliseconds; }
    public void setRetryOnTimeoutCount(int iCount) { m_iRetryOnTimeoutCount = iCount; }
    public String LastError() { return m_sLastError; }

    /** The service's answer, or null with LastError set. */
    public Properties call(String sOp, Properties oRequest) {
        for (int iTry = 0; ; iTry++) {
            try {
                return post(sOp, oRequest);
            } catch (SocketTimeoutException e) {
                if (iTry >= m_iRetryOnTimeoutCount) {
                    m_sLastError = sOp + ": timed out";
                    return null;
                }
            } catch (Exception e) {
                m_sLastError = sOp + ": " + e.getMessage();
                return null;
            }
        }
    }

    private Properties post(String sOp, Properties oRequest) throws Exception {
        HttpURLConnection oConn = (HttpURLConnection) new URL(m_sURL + "?op=" + sOp).openConnection();
        oConn.setConnectTimeout(m_iTimeout);
        oConn.setReadTimeout(m_iTimeout);
        oConn.setDoOutput(true);
        oConn.setRequestMethod("POST");
        try (OutputStream oOut = oConn.getOutputStream()) {
            oRequest.store(oOut, null);
        }
        if (oConn.getResponseCode() != 200) {
            throw new Exception("HTTP " + oConn.getResponseCode());
        }
        ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
        try (InputStream oIn = oConn.getInputStream()) {
            byte[] aBuf = new byte[8192];
            for (int n; (n = oIn.read(aBuf)) > 0; ) {
                oBytes.write(aBuf, 0, n);
            }
        }
        Properties oAnswer = new Properties();
        oAnswer.load(new StringReader(oBytes.toString(StandardCharsets.ISO_8859_1.name())));
        if (oAnswer.containsKey("Error")) {
            m_sLastError = oAnswer.getProperty("Error");
            return null;
        }
        return oAnswer;
    }

    public static String encode(byte[] aData) {
        return Base64.getEncoder().encodeToString(aData == null ? new byte[0] : aData);
    }

    public static byte[] decode(String sData) {
        return Base64.getDecoder().decode(sData == null ? "" : sData);
    }
}
