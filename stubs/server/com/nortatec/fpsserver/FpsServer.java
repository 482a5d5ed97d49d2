// Stand-in for the FPS fingerprint search and FIO file services (a search and sign-in server, which can't be had):
// one small HTTP server on a loopback port that answers both ".../fps/fps.asmx" and ".../fio/fio.asmx" in the
// properties form that the stand-in client libraries post. Its state is kept in memory; its data folder holds
// fio/ (the files FIO serves), resulttypes.txt, reviewstatus.txt, users.txt (name|password|days to expiry|warning),
// devices.txt (approved device ids), userfingers/<user>.<position>.wsq and gallery/<result type>/<record>/ with
// <position>.wsq files and data.txt ("Prompt: value" lines). A search hits a record when a submitted finger is the
// same bytes as the record's finger at that position. It logs each call it answers.
// Usage: FpsServer <data folder> [port]  (port 0 or none: a free one)
package com.nortatec.fpsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class FpsServer {
    private final File m_oData;
    private final HttpServer m_oHttp;
    private final Set<String> m_oApproved = new HashSet<>();
    private final Set<String> m_oRegistered = new HashSet<>();
    private final Map<String, String[]> m_oUsers = new HashMap<>();
    private final Map<String, byte[]> m_oUserFingers = new HashMap<>();
    private final Map<String, Search> m_oSearches = new HashMap<>();
    private final List<String> m_oLog = new ArrayList<>();

    /** One submitted search: its hits per result type, and whether it still waits for activation. */
    public static class Search {
        public boolean m_bPending;
        public final List<List<File>> m_oHits = new ArrayList<>();
        public int m_iReviewStatus = -1;
        public String m_sReviewComment;
    }

    public FpsServer(File oData, int iPort) throws IOException {
        m_oData = oData;
        m_oApproved.addAll(lines("devices.txt"));
        for (String sLine : lines("users.txt")) {
            String[] aFields = (sLine + "|||").split("\\|", -1);
            m_oUsers.put(aFields[0].toUpperCase(), aFields);
        }
        File[] aFingers = new File(oData, "userfingers").listFiles();
        for (File oFile : aFingers == null ? new File[0] : aFingers) {
            m_oUserFingers.put(oFile.getName().replace(".wsq", "").toUpperCase(), Files.readAllBytes(oFile.toPath()));
        }
        m_oHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
        m_oHttp.createContext("/", this::handle);
        m_oHttp.start();
    }

    public static void main(String[] args) throws Exception {
        FpsServer oServer = new FpsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("FPS/FIO stand-in server: " + oServer.getURL());
    }

    public String getURL() {
        return "http://127.0.0.1:" + m_oHttp.getAddress().getPort() + "/fps/fps.asmx";
    }

    public void stop() {
        m_oHttp.stop(0);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(m_oLog);
    }

    public synchronized Search getSearch(String sReferenceId) {
        return m_oSearches.get(sReferenceId);
    }

    private List<String> lines(String sName) throws IOException {
        File oFile = new File(m_oData, sName);
        List<String> oLines = new ArrayList<>();
        if (oFile.exists()) {
            for (String sLine : Files.readAllLines(oFile.toPath())) {
                if (!sLine.trim().isEmpty()) {
                    oLines.add(sLine.trim());
                }
            }
        }
        return oLines;
    }

    private void handle(HttpExchange oExchange) throws IOException {
        String sQuery = oExchange.getRequestURI().getQuery();
        String sOp = sQuery == null ? "" : sQuery.replace("op=", "");
        Properties oRequest = new Properties();
        oRequest.load(new StringReader(new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        Properties oAnswer = new Properties();
        synchronized (this) {
            String sService = oExchange.getRequestURI().getPath().toLowerCase();
            try {
                if (sService.endsWith("/fio/fio.asmx")) {
                    answerFIO(sOp, oRequest, oAnswer);
                } else if (sService.endsWith("/fps/fps.asmx")) {
                    answerFPS(sOp, oRequest, oAnswer);
                } else {
                    oAnswer.setProperty("Error", "No service at " + sService);
                }
            } catch (Exception e) {
                oAnswer.setProperty("Error", sOp + ": " + e);
            }
            String sLine = sService + " " + sOp + " " + oRequest.getProperty("ReferenceId", oRequest.getProperty("FileName", oRequest.getProperty("UserName", "")))
                    + (oAnswer.containsKey("Error") ? " -> " + oAnswer.getProperty("Error") : "");
            m_oLog.add(sLine);
            System.out.println("[server] " + sLine);
        }
        ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
        oAnswer.store(oBytes, null);
        oExchange.sendResponseHeaders(200, oBytes.size());
        try (OutputStream oOut = oExchange.getResponseBody()) {
            oBytes.writeTo(oOut);
        }
    }

    private void answerFIO(String sOp, Properties oRequest, Properties oAnswer) throws IOException {
        File oFile = new File(new File(m_oData, "fio"), new File(oRequest.getProperty("FileName", "")).getName());
        if (sOp.equals("FileExists")) {
            oAnswer.setProperty("Found", String.valueOf(oFile.isFile()));
        } else if (sOp.equals("FileRead") && oFile.isFile()) {
            oAnswer.setProperty("Data", Base64.getEncoder().encodeToString(Files.readAllBytes(oFile.toPath())));
        } else {
            oAnswer.setProperty("Error", sOp.equals("FileRead") ? "File not found" : "Unknown call " + sOp);
        }
    }

    private static void putList(Properties oAnswer, String sKey, List<?> oValues) {
        oAnswer.setProperty(sKey + ".Count", String.valueOf(oValues.size()));
        for (int i = 0; i < oValues.size(); i++) {
            oAnswer.setProperty(sKey + "." + i, String.valueOf(oValues.get(i)));
        }
    }

    private void answerFPS(String sOp, Properties oRequest, Properties oAnswer) throws IOException {
        String sDeviceId = oRequest.getProperty("DeviceId", "");
        String sUser = oRequest.getProperty("UserName", "").toUpperCase();
        String sRef = oRequest.getProperty("ReferenceId", "");
        Search oSearch = m_oSearches.get(sRef);
        switch (sOp) {
            case "DeviceRegistration":
                m_oRegistered.add(sDeviceId);
                break;
            case "DeviceRegistrationResults":
                if (m_oApproved.contains(sDeviceId)) {
                    oAnswer.setProperty("RegistrationPending", "false");
                } else if (m_oRegistered.contains(sDeviceId)) {
                    oAnswer.setProperty("RegistrationPending", "true");
                } else {
                    oAnswer.setProperty("Error", "Device " + sDeviceId + " is not registered.");
                }
                break;
            case "Login":
                login(sUser, oRequest, oAnswer);
                break;
            case "PasswordChange":
                String[] aUser = m_oUsers.get(sUser);
                if (aUser == null || !aUser[1].equals(oRequest.getProperty("OldPassword"))) {
                    oAnswer.setProperty("Error", "The old password is not correct.");
                } else {
                    aUser[1] = oRequest.getProperty("NewPassword", "");
                    aUser[2] = "90";
                }
                break;
            case "SearchResultTypes":
                putList(oAnswer, "ResultType", lines("resulttypes.txt"));
                break;
            case "ReviewStatusList":
                List<String> oVals = new ArrayList<>(), oDescriptions = new ArrayList<>();
                for (String sLine : lines("reviewstatus.txt")) {
                    oVals.add(sLine.split(":", 2)[0].trim());
                    oDescriptions.add(sLine.split(":", 2)[1].trim());
                }
                putList(oAnswer, "Val", oVals);
                putList(oAnswer, "Description", oDescriptions);
                break;
            case "SearchWSQ":
            case "SearchQueueWSQ":
                oAnswer.setProperty("ReferenceId", search(oRequest, sOp.equals("SearchQueueWSQ")));
                break;
            default:
                if (oSearch == null) {
                    oAnswer.setProperty("Error", "Unknown search " + sRef);
                } else {
                    answerSearch(sOp, oSearch, oRequest, oAnswer);
                }
        }
    }

    private void login(String sUser, Properties oRequest, Properties oAnswer) {
        String[] aUser = m_oUsers.get(sUser);
        byte[] oFinger = Base64.getDecoder().decode(oRequest.getProperty("Finger", ""));
        String sFingerKey = sUser + "." + oRequest.getProperty("FingerPosition", "0");
        if (aUser == null || !aUser[1].equals(oRequest.getProperty("Password", ""))) {
            oAnswer.setProperty("Error", "Invalid username or password.");
            return;
        }
        if (oFinger.length > 0) {
            if (m_oUserFingers.containsKey(sFingerKey)) {
                if (!Arrays.equals(m_oUserFingers.get(sFingerKey), oFinger)) {
                    oAnswer.setProperty("Error", "The finger does not match the user's finger.");
                    return;
                }
            } else if (Boolean.parseBoolean(oRequest.getProperty("AllowFingerEnroll"))) {
                m_oUserFingers.put(sFingerKey, oFinger);
            } else {
                oAnswer.setProperty("Error", "The user has no finger enrolled.");
                return;
            }
        }
        int iDays = Integer.parseInt(aUser[2].isEmpty() ? "90" : aUser[2]);
        if (iDays < 0) {
            oAnswer.setProperty("PasswordExpired", "true");
            oAnswer.setProperty("PasswordExpiredMsg", "Your password has expired and must be changed.");
        } else if (iDays <= 7) {
            oAnswer.setProperty("PasswordExpireWarning", "true");
            oAnswer.setProperty("PasswordExpireWarningMsg", "Your password expires in " + iDays + " day(s).");
        }
        if (!aUser[3].isEmpty()) {
            oAnswer.setProperty("Warning", "true");
            oAnswer.setProperty("WarningMsg", aUser[3]);
        }
    }

    private String search(Properties oRequest, boolean bQueued) throws IOException {
        Search oSearch = new Search();
        oSearch.m_bPending = bQueued;
        byte[][] aFingers = {Base64.getDecoder().decode(oRequest.getProperty("Finger1", "")), Base64.getDecoder().decode(oRequest.getProperty("Finger2", ""))};
        String[] aPositions = {oRequest.getProperty("Finger1Position"), oRequest.getProperty("Finger2Position")};
        for (String sType : lines("resulttypes.txt")) {
            List<File> oHits = new ArrayList<>();
            File[] aRecords = new File(new File(m_oData, "gallery"), sType).listFiles();
            Arrays.sort(aRecords == null ? aRecords = new File[0] : aRecords);
            for (File oRecord : aRecords) {
                for (int i = 0; i < 2; i++) {
                    File oPrint = new File(oRecord, aPositions[i] + ".wsq");
                    if (oPrint.isFile() && Arrays.equals(Files.readAllBytes(oPrint.toPath()), aFingers[i])) {
                        oHits.add(oRecord);
                        break;
                    }
                }
            }
            oSearch.m_oHits.add(oHits);
        }
        String sRef = UUID.randomUUID().toString();
        m_oSearches.put(sRef, oSearch);
        return sRef;
    }

    private void answerSearch(String sOp, Search oSearch, Properties oRequest, Properties oAnswer) throws IOException {
        switch (sOp) {
            case "SearchActivate":
                oSearch.m_bPending = false;
                break;
            case "SearchResultsMulti":
                List<Object> oPending = new ArrayList<>(), oHits = new ArrayList<>(), oSuccess = new ArrayList<>(), oErrors = new ArrayList<>();
                for (List<File> oTypeHits : oSearch.m_oHits) {
                    oPending.add(oSearch.m_bPending);
                    oHits.add(oSearch.m_bPending ? 0 : oTypeHits.size());
                    oSuccess.add(true);
                    oErrors.add("");
                }
                oAnswer.setProperty("Success", "true");
                putList(oAnswer, "SearchPending", oPending);
                putList(oAnswer, "NumberOfHits", oHits);
                putList(oAnswer, "ResultTypeSuccess", oSuccess);
                putList(oAnswer, "ResultTypeErrorStr", oErrors);
                break;
            case "SearchResultDataReturn":
                List<File> oAll = new ArrayList<>();
                oSearch.m_oHits.forEach(oAll::addAll);
                int iHit = Integer.parseInt(oRequest.getProperty("HitId", "0"));
                if (oSearch.m_bPending || iHit < 1 || iHit > oAll.size()) {
                    oAnswer.setProperty("Error", "No hit " + iHit);
                    break;
                }
                List<String> oPrompts = new ArrayList<>(), oVals = new ArrayList<>();
                for (String sLine : Files.readAllLines(new File(oAll.get(iHit - 1), "data.txt").toPath())) {
                    if (sLine.contains(":")) {
                        oPrompts.add(sLine.split(":", 2)[0].trim());
                        oVals.add(sLine.split(":", 2)[1].trim());
                    }
                }
                putList(oAnswer, "DataPrompt", oPrompts);
                putList(oAnswer, "DataVal", oVals);
                break;
            case "ReviewStatusSet":
                oSearch.m_iReviewStatus = Integer.parseInt(oRequest.getProperty("Val", "-1"));
                break;
            case "ReviewCommentSet":
                oSearch.m_sReviewComment = oRequest.getProperty("Comment", "");
                break;
            default:
                oAnswer.setProperty("Error", "Unknown call " + sOp);
        }
    }
}
