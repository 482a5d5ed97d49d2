// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a client of the fingerprint search service at the URL it is given. Each call returns 0 on success, else
// non-zero with LastError.
package com.nortatec.android.fpslibrary;

import java.util.Properties;

public class FPS {
    private final WSClient m_oClient;

    public FPS(String sURL) {
        m_oClient = new WSClient(sURL);
    }

    public void setTimeout(int iMilliseconds) { m_oClient.setTimeout(iMilliseconds); }
    public void setRetryOnTimeoutCount(int iCount) { m_oClient.setRetryOnTimeoutCount(iCount); }
    public String LastError() { return m_oClient.LastError(); }

    private static Properties request(String... aKeyValues) {
        Properties oRequest = new Properties();
        for (int i = 0; i < aKeyValues.length; i += 2) {
            oRequest.setProperty(aKeyValues[i], aKeyValues[i + 1] == null ? "" : aKeyValues[i + 1]);
        }
        return oRequest;
    }

    private static String[] strings(Properties oAnswer, String sKey) {
        String[] aValues = new String[Integer.parseInt(oAnswer.getProperty(sKey + ".Count", "0"))];
        for (int i = 0; i < aValues.length; i++) {
            aValues[i] = oAnswer.getProperty(sKey + "." + i, "");
        }
        return aValues;
    }

    private static int[] ints(Properties oAnswer, String sKey) {
        String[] aValues = strings(oAnswer, sKey);
        int[] aInts = new int[aValues.length];
        for (int i = 0; i < aValues.length; i++) {
            aInts[i] = Integer.parseInt(aValues[i]);
        }
        return aInts;
    }

    private static boolean[] booleans(Properties oAnswer, String sKey) {
        String[] aValues = strings(oAnswer, sKey);
        boolean[] aBooleans = new boolean[aValues.length];
        for (int i = 0; i < aValues.length; i++) {
            aBooleans[i] = Boolean.parseBoolean(aValues[i]);
        }
        return aBooleans;
    }

    private static boolean flag(Properties oAnswer, String sKey) {
        return Boolean.parseBoolean(oAnswer.getProperty(sKey));
    }

    public int DeviceRegistration(FPSDeviceRegistrationObj o) {
        return m_oClient.call("DeviceRegistration", request("Machine", o.m_sMachine, "MachineType", o.m_sMachineType,
                "UserName", o.m_sUserName, "DeviceId", o.m_sDeviceId, "DeviceType", o.m_sDeviceType)) == null ? 1 : 0;
    }

    public int DeviceRegistrationResults(FPSDeviceRegistrationResultsObj o) {
        return registrationResults(o, request("DeviceId", o.m_sDeviceId));
    }

    public int DeviceRegistrationResultsEx(FPSDeviceRegistrationResultsExObj o) {
        return registrationResults(o, request("DeviceId", o.m_sDeviceId, "Machine", o.m_sMachine));
    }

    private int registrationResults(FPSDeviceRegistrationResultsObj o, Properties oRequest) {
        Properties oAnswer = m_oClient.call("DeviceRegistrationResults", oRequest);
        if (oAnswer == null) {
            return 1;
        }
        o.m_bRegistrationPending = flag(oAnswer, "RegistrationPending");
        return 0;
    }

    public int Login(FPSLoginObj o) {
        Properties oAnswer = m_oClient.call("Login", request("UserName", o.m_sUserName, "Password", o.m_sPassword,
                "Machine", o.m_sMachine, "MachineType", o.m_sMachineType, "DeviceId", o.m_sDeviceId, "DeviceType", o.m_sDeviceType,
                "Finger", WSClient.encode(o.m_oFinger), "FingerPosition", String.valueOf(o.m_iFingerPosition),
                "AllowFingerEnroll", String.valueOf(o.m_bAllowFingerEnroll)));
        if (oAnswer == null) {
            return 1;
        }
        o.m_bPasswordExpired = flag(oAnswer, "PasswordExpired");
        o.m_sPasswordExpiredMsg = oAnswer.getProperty("PasswordExpiredMsg", "");
        o.m_bPasswordExpireWarning = flag(oAnswer, "PasswordExpireWarning");
        o.m_sPasswordExpireWarningMsg = oAnswer.getProperty("PasswordExpireWarningMsg", "");
        o.m_bWarning = flag(oAnswer, "Warning");
        o.m_sWarningMsg = oAnswer.getProperty("WarningMsg", "");
        return 0;
    }

    public int PasswordChange(FPSPasswordChangeObj o) {
        return m_oClient.call("PasswordChange", request("UserName", o.m_sUserName, "OldPassword", o.m_sOldPassword,
                "NewPassword", o.m_sNewPassword)) == null ? 1 : 0;
    }

    public int SearchResultTypes(FPSSearchResultTypesObj o) {
        Properties oAnswer = m_oClient.call("SearchResultTypes", request());
        if (oAnswer == null) {
            return 1;
        }
        o.m_bSuccess = true;
        o.m_sResultType = strings(oAnswer, "ResultType");
        return 0;
    }

    public int ReviewStatusList(FPSReviewStatusListObj o) {
        Properties oAnswer = m_oClient.call("ReviewStatusList", request());
        if (oAnswer == null) {
            return 1;
        }
        o.m_bSuccess = true;
        o.m_iVals = ints(oAnswer, "Val");
        o.m_sDescriptions = strings(oAnswer, "Description");
        return 0;
    }

    public int SearchWSQ(FPSSearchObj o) {
        return search("SearchWSQ", o);
    }

    public int SearchQueueWSQ(FPSSearchObj o) {
        return search("SearchQueueWSQ", o);
    }

    private int search(String sOp, FPSSearchObj o) {
        Properties oAnswer = m_oClient.call(sOp, request("Finger1", WSClient.encode(o.m_oFinger1), "Finger2", WSClient.encode(o.m_oFinger2),
                "Finger1Position", String.valueOf(o.m_iFinger1Position), "Finger2Position", String.valueOf(o.m_iFinger2Position),
                "UserName", o.m_sUserName, "Machine", o.m_sMachine, "Device", o.m_sDevice));
        if (oAnswer == null) {
            return 1;
        }
        o.m_sReferenceId = oAnswer.getProperty("ReferenceId", "");
        return 0;
    }

    public int SearchActivate(FPSActivateObj o) {
        return m_oClient.call("SearchActivate", request("ReferenceId", o.m_sReferenceId)) == null ? 1 : 0;
    }

    public int SearchResultsMulti(FPSSearchResultsMultiObj o) {
        Properties oAnswer = m_oClient.call("SearchResultsMulti", request("ReferenceId", o.m_sReferenceId));
        if (oAnswer == null) {
            return 1;
        }
        o.m_bSuccess = flag(oAnswer, "Success");
        o.m_sErrorStr = oAnswer.getProperty("ErrorStr", "");
        o.m_bSearchPending = booleans(oAnswer, "SearchPending");
        o.m_iNumberOfHits = ints(oAnswer, "NumberOfHits");
        o.m_bResultTypeSuccess = booleans(oAnswer, "ResultTypeSuccess");
        o.m_sResultTypeErrorStr = strings(oAnswer, "ResultTypeErrorStr");
        return 0;
    }

    public int SearchResultDataReturn(FPSSearchResultDataReturnObj o) {
        Properties oAnswer = m_oClient.call("SearchResultDataReturn", request("ReferenceId", o.m_sReferenceId, "HitId", String.valueOf(o.m_iHitId)));
        if (oAnswer == null) {
            return 1;
        }
        o.m_sDataPrompts = strings(oAnswer, "DataPrompt");
        o.m_sDataVals = strings(oAnswer, "DataVal");
        return 0;
    }

    public int ReviewStatusSet(FPSReviewStatusSetObj o) {
        return m_oClient.call("ReviewStatusSet", request("ReferenceId", o.m_sReferenceId, "Val", String.valueOf(o.m_iVal))) == null ? 1 : 0;
    }

    public int ReviewCommentSet(FPSReviewCommentSetObj o) {
        return m_oClient.call("ReviewCommentSet", request("ReferenceId", o.m_sReferenceId, "Comment", o.m_sComment)) == null ? 1 : 0;
    }
}
