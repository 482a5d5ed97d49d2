/*
 * Drives MainActivity end to end against the test server and database. Each test captures or seeds
 * transactions, waits for the screen, the server log or the saved rows to change, and then checks
 * the result. Captures start from Capture One and pass through AssociationActivity. saved() reads
 * rows straight from TransactionDataSrc, so the database is checked apart from the list. count()
 * turns the server log into call counts, which is how the tests prove a call happened once or not
 * at all.
 */
package com.nortatec.android.mobileidbc;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 6, 7, 8 and 9: TestFingers captures, the search, the list, its menus and retention. */
public class CaptureTest extends AppHarness {
    /**
     * Sets both the moniker and the description to TestFingers, then returns to the main screen so
     * the later waits can see the new row.
     */
    private void captureTestFingers(MainActivity oMain) throws Exception {
        oMain.btnCaptureOne_Click(null);
        AssociationActivity oAssociation = next(oMain, AssociationActivity.class);
        type(oAssociation, R.id.txtMoniker, "TestFingers");
        type(oAssociation, R.id.txtDescription, "TestFingers");
        oAssociation.btnOK_Click(null);
        back(oMain, oAssociation);
    }

    /**
     * Opens its own data source on the application context on every call and closes it before
     * returning, so a waitFor condition can call it again and again. setNumResultTypes(2) is set
     * before Open and RetrieveAll.
     */
    private static List<Transaction> saved() {
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDataSrc.setNumResultTypes(2);
        oDataSrc.Open();
        List<Transaction> oTransactions = new ArrayList<>();
        oDataSrc.RetrieveAll(oTransactions);
        oDataSrc.close();
        return oTransactions;
    }

    /**
     * Counts log entries that contain the call name with a space on each side. For example,
     * count("SearchWSQ") does not count an entry that names SearchQueueWSQ, because "
     * SearchQueueWSQ " does not contain " SearchWSQ ".
     */
    private long count(String sCall) {
        return m_oServer.getLog().stream().filter(s -> s.contains(" " + sCall + " ")).count();
    }

    @Test
    public void testFingersBecomeARowThatHitsWithItsName() throws Exception {
        MainActivity oMain = mainScreen();
        // Response vibration is switched on before the capture, so the 500 ms vibration waited for
        // below is expected to come from this capture's response.
        shadowOf(oMain).clickMenuItem(R.id.action_responsevibrate);
        assertTrue(m_oPrefs.getResponseVibrate());
        captureTestFingers(oMain);
        // Before any response arrives, the timing dialog for row 0 must not show Send start yet.
        contextItem(oMain, R.id.action_timinginfo, 0);
        assertFalse(dialogMessage().contains("Send start"));

        waitFor("the hit", () -> Start.screen(oMain).contains("Row 1: HIT (1) | No Hit | TEST FINGERS"));
        // Exactly one SearchWSQ call is expected once the hit is shown.
        assertEquals(1, count("SearchWSQ"));
        waitFor("the response vibration", () -> shadowOf((android.os.Vibrator) oMain.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds() == 500);
        waitFor("the saved name", () -> saved().get(0).getName().equals("TEST FINGERS"));
        // After the response, the same dialog shows both Send start and First Response.
        contextItem(oMain, R.id.action_timinginfo, 0);
        assertTrue(dialogMessage().contains("Send start"));
        assertTrue(dialogMessage().contains("First Response"));

        // Review: sent to the server once
        contextItem(oMain, R.id.action_review, 0);
        ReviewActivity oReview = next(oMain, ReviewActivity.class);
        ((RadioButton) oReview.findViewById(2)).setChecked(true);
        type(oReview, R.id.txtReviewComment, "Stopped at the gate");
        oReview.btnOK_Click(null);
        back(oMain, oReview);
        waitFor("the review", () -> count("ReviewCommentSet") == 1);
        // The condition never holds, so this waits the full 1500 ms. That gives a second
        // ReviewStatusSet time to appear before the count of one is checked.
        Start.waitFor(() -> false, 1500);
        assertEquals(1, count("ReviewStatusSet"));
        // The saved row's search key is used to look up the server's copy of the search, which
        // holds the stored status and comment.
        com.nortatec.fpsserver.FpsServer.Search oSearch = m_oServer.getSearch(saved().get(0).getSearchKey());
        assertEquals(2, oSearch.m_iReviewStatus);
        assertEquals("Stopped at the gate", oSearch.m_sReviewComment);

        // the row's menu opens Change Password too
        contextItem(oMain, R.id.action_changepassword, 0);
        // Only checks that the activity starts; the screen itself is not driven.
        next(oMain, PasswordChangeActivity.class);

        // a row swiped sideways leaves the list and the database
        ListView oList = oMain.findViewById(android.R.id.list);
        // The list needs a layout pass before it has child views; without one, getChildAt(0) has
        // no row to measure.
        oList.layout(0, 0, 320, 400);
        // The touch happens at the vertical middle of the first row.
        float fY = oList.getChildAt(0).getHeight() / 2f;
        long lNow = SystemClock.uptimeMillis();
        // Presses at x 10, moves to 150 and lifts at 300. That is a 290-pixel horizontal drag over
        // 20 ms at a fixed height.
        oList.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 10, fY, 0));
        oList.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 10, MotionEvent.ACTION_MOVE, 150, fY, 0));
        oList.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 20, MotionEvent.ACTION_UP, 300, fY, 0));
        // Afterwards both the adapter and the database must be empty.
        assertEquals(0, oList.getAdapter().getCount());
        assertEquals(0, saved().size());
    }

    @Test
    public void underSearchQueueTheSearchIsQueuedThenActivated() throws Exception {
        // Restarts the server with search queueing and No CJIS Data switched on.
        startServer("\nSearch Queue: YES\nNo CJIS Data: ON\n");
        MainActivity oMain = mainScreen();
        captureTestFingers(oMain);
        waitFor("the hit", () -> Start.screen(oMain).contains("Row 1: HIT (1) | No Hit"));
        assertEquals(0, count("SearchWSQ"));
        // The log's string form must name these three calls in this order; the .* parts let other
        // calls fall between them.
        assertTrue(m_oServer.getLog().toString().matches(".*SearchQueueWSQ.*SearchActivate.*SearchResultsMulti.*"));
        // With No CJIS Data on, the saved name stays empty even though the row hits.
        assertEquals("no name under No CJIS Data", "", saved().get(0).getName());

        // Display Record holds the values back
        ListView oList = oMain.findViewById(android.R.id.list);
        // A click on position 0 opens Display Record for the first row.
        oList.performItemClick(null, 0, 0);
        DisplayRecordActivity oRecord = next(oMain, DisplayRecordActivity.class);
        TextView oText = oRecord.findViewById(R.id.txtRecord);
        waitFor("the record", () -> oText.getText().toString().contains("Hit 1"));
        // The Name line is present but ends with nothing after it.
        assertTrue(oText.getText().toString().contains("Name: \n"));
        assertFalse(oText.getText().toString().contains("TEST FINGERS"));
    }

    @Test
    public void retentionTrimsByCountAndByAge() throws Exception {
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDataSrc.Open();
        // Inserts twelve sent, errored, complete transactions, T0 to T11. Ti is captured i hours
        // ago (i × 3,600,000 ms), so T11 is 11 hours old.
        for (int i = 0; i < 12; i++) {
            Transaction oTransaction = new Transaction();
            oTransaction.setKey("T" + i);
            oTransaction.setNumResultTypes(2);
            oTransaction.setSent(true);
            oTransaction.setError(true);
            oTransaction.setResponseComplete(true);
            oTransaction.setDTCaptured(new Date(System.currentTimeMillis() - i * 3600_000L));
            oDataSrc.Insert(oTransaction);
        }
        oDataSrc.close();
        // After the main screen opens, the test expects 10 of the 12 inserted rows, with T9 at
        // index 9.
        MainActivity oMain = mainScreen();
        List<Transaction> oSaved = saved();
        assertEquals(10, oSaved.size());
        assertEquals("T9", oSaved.get(9).getKey());

        shadowOf(oMain).clickMenuItem(R.id.action_transactionretention);
        RetentionActivity oRetention = next(oMain, RetentionActivity.class);
        // Retention starts on the first option, rbRetention0.
        assertTrue(((RadioButton) oRetention.findViewById(R.id.rbRetention0)).isChecked());
        ((RadioButton) oRetention.findViewById(R.id.rbRetention3)).setChecked(true);
        oRetention.btnOK_Click(null);
        back(oMain, oRetention);
        // Choosing rbRetention3 stores 12 Hours in preferences.
        assertEquals("12 Hours", m_oPrefs.getRetention());
        // Every remaining row is at most 9 hours old, which is under 12 hours, so the count and
        // the last key stay the same.
        assertEquals(10, saved().size());
        assertEquals("T9", saved().get(9).getKey());
    }
}
