/*
 * Holds the whole state of one capture through sending and result collection. It is serializable,
 * so TransactionDataSrc stores it whole and activities pass it in intent extras. The
 * per-result-type arrays (pending, hits, success, error text and possible hits) are parallel.
 * setNumResultTypes sizes all of them together and resets them, and the summary methods read
 * across them. The array setters store clones, but the getters return the live arrays, so changing
 * an element through a getter changes the record itself.
 */
package com.nortatec.android.mobileidbc;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * One capture: its two fingers (and photo), its submission and its results per result type.
 * Unset dates are new Date(0).
 */
public class Transaction implements Serializable {
    /**
     * Serialized rows in TransactionDataSrc hold this version. Changing it makes those rows fail
     * to read back, and RetrieveAll would then return 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * TransactionDataSrc uses this as the row's primary key, so it must be unique among saved
     * transactions.
     */
    private String m_sKey = "";
    private Date m_dDTCaptured = new Date(0);
    private Date m_dDTSendStart = new Date(0);
    private Date m_dDTSendComplete = new Date(0);
    private Date m_dDTResponse = new Date(0);
    private Date m_dDTResponseComplete = new Date(0);
    private String m_sMoniker = "";
    private String m_sDescription = "";
    private boolean m_bSent = false;
    private boolean m_bError = false;
    private String m_sErrorMsg = "";
    private boolean m_bResponseComplete = false;
    private boolean m_bNewHit = false;
    private int m_iFinger1 = 0;
    private int m_iFinger2 = 0;
    private String m_sFinger1FileNameBMP = "";
    private String m_sFinger1FileNameWSQ = "";
    private String m_sFinger2FileNameBMP = "";
    private String m_sFinger2FileNameWSQ = "";
    private String m_sAssociationFrontViewFileName = "";
    private String m_sName = "";
    private String m_sSearchKey = "";
    /**
     * Matches the length of the arrays below only after setNumResultTypes. The array setters do
     * not check lengths.
     */
    private int m_iNumResultTypes = 0;
    /**
     * Each array below is empty until setNumResultTypes sizes it. TransactionAdapter indexes every
     * array up to its own result-type count.
     */
    private boolean[] m_bPending = new boolean[0];
    private int[] m_iNumHits = new int[0];
    private boolean[] m_bResultTypeSuccess = new boolean[0];
    private String[] m_sResultTypeErrorStr = new String[0];
    private int[] m_iNumPossibleHits = new int[0];
    /**
     * ReviewActivity checks no status button unless this value equals one of the values it is
     * given.
     */
    private int m_iReviewStatusVal = -1;
    /**
     * ReviewActivity edits this together with the status.
     */
    private String m_sReviewComment = "";
    private boolean m_bSendReviewToServer = false;

    public String getKey() { return m_sKey; }
    public void setKey(String sValue) { m_sKey = sValue; }
    public Date getDTCaptured() { return m_dDTCaptured; }
    public void setDTCaptured(Date dValue) { m_dDTCaptured = dValue; }
    public Date getDTSendStart() { return m_dDTSendStart; }
    public void setDTSendStart(Date dValue) { m_dDTSendStart = dValue; }
    public Date getDTSendComplete() { return m_dDTSendComplete; }
    public void setDTSendComplete(Date dValue) { m_dDTSendComplete = dValue; }
    public Date getDTResponse() { return m_dDTResponse; }
    public void setDTResponse(Date dValue) { m_dDTResponse = dValue; }
    public Date getDTResponseComplete() { return m_dDTResponseComplete; }
    public void setDTResponseComplete(Date dValue) { m_dDTResponseComplete = dValue; }
    public String getMoniker() { return m_sMoniker; }
    public void setMoniker(String sValue) { m_sMoniker = sValue; }
    public String getDescription() { return m_sDescription; }
    public void setDescription(String sValue) { m_sDescription = sValue; }
    public boolean getSent() { return m_bSent; }
    public void setSent(boolean bValue) { m_bSent = bValue; }
    public boolean getError() { return m_bError; }
    public void setError(boolean bValue) { m_bError = bValue; }
    public String getErrorMsg() { return m_sErrorMsg; }
    public void setErrorMsg(String sValue) { m_sErrorMsg = sValue; }
    public boolean getResponseComplete() { return m_bResponseComplete; }
    public void setResponseComplete(boolean bValue) { m_bResponseComplete = bValue; }
    public boolean getNewHit() { return m_bNewHit; }
    public void setNewHit(boolean bValue) { m_bNewHit = bValue; }
    public int getFinger1() { return m_iFinger1; }
    public void setFinger1(int iValue) { m_iFinger1 = iValue; }
    public int getFinger2() { return m_iFinger2; }
    public void setFinger2(int iValue) { m_iFinger2 = iValue; }
    public String getFinger1FileNameBMP() { return m_sFinger1FileNameBMP; }
    public void setFinger1FileNameBMP(String sValue) { m_sFinger1FileNameBMP = sValue; }
    public String getFinger1FileNameWSQ() { return m_sFinger1FileNameWSQ; }
    public void setFinger1FileNameWSQ(String sValue) { m_sFinger1FileNameWSQ = sValue; }
    public String getFinger2FileNameBMP() { return m_sFinger2FileNameBMP; }
    public void setFinger2FileNameBMP(String sValue) { m_sFinger2FileNameBMP = sValue; }
    public String getFinger2FileNameWSQ() { return m_sFinger2FileNameWSQ; }
    public void setFinger2FileNameWSQ(String sValue) { m_sFinger2FileNameWSQ = sValue; }
    public String getAssociationFrontViewFileName() { return m_sAssociationFrontViewFileName; }
    public void setAssociationFrontViewFileName(String sValue) { m_sAssociationFrontViewFileName = sValue; }
    public String getName() { return m_sName; }
    public void setName(String sValue) { m_sName = sValue; }
    public String getSearchKey() { return m_sSearchKey; }
    public void setSearchKey(String sValue) { m_sSearchKey = sValue; }
    public int getReviewStatusVal() { return m_iReviewStatusVal; }
    public void setReviewStatusVal(int iValue) { m_iReviewStatusVal = iValue; }
    public String getReviewComment() { return m_sReviewComment; }
    public void setReviewComment(String sValue) { m_sReviewComment = sValue; }
    public boolean getSendReviewToServer() { return m_bSendReviewToServer; }
    public void setSendReviewToServer(boolean bValue) { m_bSendReviewToServer = bValue; }
    public boolean[] getPending() { return m_bPending; }
    /**
     * Each array setter stores a clone, so the caller's array can change later without affecting
     * this record. A null argument throws NullPointerException.
     */
    public void setPending(boolean[] bValue) { m_bPending = bValue.clone(); }
    public int[] getNumHits() { return m_iNumHits; }
    public void setNumHits(int[] iValue) { m_iNumHits = iValue.clone(); }
    public boolean[] getResultTypeSuccess() { return m_bResultTypeSuccess; }
    public void setResultTypeSuccess(boolean[] bValue) { m_bResultTypeSuccess = bValue.clone(); }
    public String[] getResultTypeErrorStr() { return m_sResultTypeErrorStr; }
    public void setResultTypeErrorStr(String[] sValue) { m_sResultTypeErrorStr = sValue.clone(); }
    public int[] getNumPossibleHits() { return m_iNumPossibleHits; }
    public void setNumPossibleHits(int[] iValue) { m_iNumPossibleHits = iValue.clone(); }
    public int getNumResultTypes() { return m_iNumResultTypes; }

    // starts the results afresh: every result type pending, no hits, no errors
    public void setNumResultTypes(int iValue) {
        // Zero gives empty arrays. All five arrays are replaced, so earlier results are lost.
        m_iNumResultTypes = iValue;
        m_bPending = new boolean[iValue];
        // Every type starts pending, which is what getCountPending and areAnyNotPending count.
        Arrays.fill(m_bPending, true);
        m_iNumHits = new int[iValue];
        m_bResultTypeSuccess = new boolean[iValue];
        // Success starts true, so areAnyError reports only types that a caller has later marked
        // failed.
        Arrays.fill(m_bResultTypeSuccess, true);
        m_sResultTypeErrorStr = new String[iValue];
        // Filling with empty strings means getAllErrorStr never appends a null.
        Arrays.fill(m_sResultTypeErrorStr, "");
        m_iNumPossibleHits = new int[iValue];
    }

    /**
     * Counts definite hits only; possible hits are not included.
     */
    public int getTotalHitCount() {
        int iCount = 0;
        for (int iHits : m_iNumHits) {
            iCount += iHits;
        }
        return iCount;
    }

    public int getCountPending() {
        int iCount = 0;
        for (boolean bPending : m_bPending) {
            iCount += bPending ? 1 : 0;
        }
        return iCount;
    }

    public boolean areAnyNotPending() {
        // With 3 types and 2 pending, 2 < 3 gives true. With 0 types, 0 < 0 gives false.
        return getCountPending() < m_bPending.length;
    }

    public boolean areAnyError() {
        for (boolean bSuccess : m_bResultTypeSuccess) {
            if (!bSuccess) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the error text of each failed type, in index order, with CRLF. If types 0 and 2 failed
     * with texts A and B, the result is A, CRLF, B. The result is empty when none failed. The
     * error array must be at least as long as the success array.
     */
    public String getAllErrorStr() {
        String sErrors = "";
        for (int i = 0; i < m_bResultTypeSuccess.length; i++) {
            if (!m_bResultTypeSuccess[i]) {
                sErrors += (sErrors.isEmpty() ? "" : "\r\n") + m_sResultTypeErrorStr[i];
            }
        }
        return sErrors;
    }
}
