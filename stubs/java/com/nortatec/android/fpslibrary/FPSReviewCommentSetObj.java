// Stand-in for the maker's FPS web service client library (com.nortatec.android.fpslibrary), which can't be had:
// a search's review comment.
package com.nortatec.android.fpslibrary;

public class FPSReviewCommentSetObj {
    String m_sReferenceId = "", m_sComment = "";

    public void setReferenceId(String s) { m_sReferenceId = s; }
    public void setComment(String s) { m_sComment = s; }
}
