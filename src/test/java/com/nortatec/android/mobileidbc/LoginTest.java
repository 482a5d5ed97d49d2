/*
 * Runs the app's start-up and login paths against the test server: device registration, login
 * refusals, password expiry, server settings, the Check URL screen and exit. Each test reaches the
 * main or login screen through an AppHarness helper and steps through the activities it starts
 * with next and back. The outcome is read from the latest dialog or toast.
 */
package com.nortatec.android.mobileidbc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 9 and 10 against the stand-in server: registration, settings, login, password, URL, exit. */
public class LoginTest extends AppHarness {
    @Test
    public void anUnapprovedDeviceGetsThePendingMessage() throws Exception {
        // The server has not approved BC9999. The dialog title repeats that id, and the message
        // ends with the server URL.
        startWith("BC9999");
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(dialogMessage().startsWith("Device Registration is pending."));
        assertEquals("MobileID: DID - BC9999", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(dialogMessage().endsWith(m_oServer.getURL()));
    }

    @Test
    public void aWrongPasswordIsRefusedOnTheLoginScreen() throws Exception {
        // A refused login keeps LoginActivity open and shows a dialog.
        LoginActivity oLogin = login(startToLogin(), "demo", "wrong");
        assertFalse(oLogin.isFinishing());
        assertEquals("Login failed: Invalid username or password.", dialogMessage());
    }

    @Test
    public void anExpiredPasswordLeadsToChangePassword() throws Exception {
        MainActivity oMain = startToLogin();
        // An expired login shows a toast and then starts PasswordChangeActivity.
        login(oMain, "expired", "expired");
        assertEquals("Your password has expired and must be changed.", ShadowToast.getTextOfLatestToast());
        PasswordChangeActivity oChange = next(oMain, PasswordChangeActivity.class);
        type(oChange, R.id.txtOldPassword, "expired");
        type(oChange, R.id.txtNewPassword, "fresh");
        // A confirmation that differs from the new password is refused with a dialog, and the
        // screen stays open for another try.
        type(oChange, R.id.txtConfirmPassword, "other");
        oChange.btnOK_Click(null);
        assertEquals("The new password and its confirmation do not match.", dialogMessage());
        type(oChange, R.id.txtConfirmPassword, "fresh");
        oChange.btnOK_Click(null);
        back(oMain, oChange);
        assertEquals("Password successfully changed.", ShadowToast.getTextOfLatestToast());
        // After the change, Capture One is enabled, which shows that the login went through.
        assertTrue(oMain.findViewById(R.id.btnCaptureOne).isEnabled());

    }

    @Test
    public void anExpiryWarningAsksToChangePassword() throws Exception {
        MainActivity oMain = startToLogin();
        login(oMain, "soon", "soon");
        // The warning is a custom dialog with its own lblMessage and btnYES, so it is read through
        // ShadowDialog rather than the alert shadow.
        android.app.Dialog oDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Your password expires in 3 day(s).", ((TextView) oDialog.findViewById(R.id.lblMessage)).getText().toString());
        // Pressing Yes opens the password change screen.
        oDialog.findViewById(R.id.btnYES).performClick();
        next(oMain, PasswordChangeActivity.class);
    }

    @Test
    public void aServerWarningIsToasted() throws Exception {
        login(startToLogin(), "warned", "warned");
        assertEquals("Your account is due for its yearly review.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreUpperCasedAndTakeOnYesTrue() throws Exception {
        // Keys arrive in mixed case, and on-values arrive as yes, true and ON. The fingers value
        // ri,lm is expected back upper-cased.
        startServer("\nandroid hide name column: yes\nNo Password: true\nfingers: ri,lm\nSkip Login: ON\nSkip Login Username: kiosk\n");
        m_oPrefs.putDeviceId("BC1001");
        // The activity is built directly with a device id already stored, so Skip Login, not a
        // login, is what enables capture.
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("capture enabled without the Login screen", () -> oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        // No activity was started, so the Login screen never opened.
        assertEquals(null, shadowOf(oMain).peekNextStartedActivity());
        assertEquals("RI,LM", m_oPrefs.getFingers());
        // With the name column hidden, the header row lists STATE, FEDERAL and Date and nothing
        // else.
        assertTrue(Start.screen(oMain).contains("Columns: STATE | FEDERAL | Date\n"));
    }

    @Test
    public void checkUrlChangeAndExit() throws Exception {
        MainActivity oMain = mainScreen();
        shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
        CheckURLActivity oURL = next(oMain, CheckURLActivity.class);
        // The URL box starts with the current server URL.
        assertEquals(m_oServer.getURL(), ((TextView) oURL.findViewById(R.id.txtURL)).getText().toString());
        type(oURL, R.id.txtURL, "http://127.0.0.1:1/fps/fps.asmx");
        oURL.btnOK_Click(null);
        back(oMain, oURL);
        assertTrue(dialogMessage().startsWith("URL was changed."));
        // The typed URL is stored in preferences as it was entered.
        assertEquals("http://127.0.0.1:1/fps/fps.asmx", m_oPrefs.getURL());

        // Back asks before exiting, and the timer runnable is still queued while the dialog shows.
        oMain.onBackPressed();
        AlertDialog oExit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit MobileID?", String.valueOf(shadowOf(oExit).getTitle()));
        assertTrue(oMain.timerHandler.hasCallbacks(oMain.timerRunnable));
        oExit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(oMain.isFinishing());
        // Running the lifecycle through to destroy must remove the runnable; the assertion message
        // is only shown if it is still queued.
        m_oMainController.pause().stop().destroy();
        assertFalse("the auto-update timer outlives the screen", oMain.timerHandler.hasCallbacks(oMain.timerRunnable));
    }

    @Test
    public void aUrlThatFailsInitIsChangedFromTheMenuAndTheOldRecordsGo() throws Exception {
        // A record saved before start-up must be gone once the URL has been changed.
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDataSrc.Open();
        Transaction oOld = new Transaction();
        oOld.setKey("OLD");
        oDataSrc.Insert(oOld);
        String sURL = m_oServer.getURL();
        // A URL on port 1 of the loopback address makes start-up end in an error dialog.
        m_oPrefs.putURL("http://127.0.0.1:1/fps/fps.asmx");
        MainActivity oMain = startToLogin();
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
        CheckURLActivity oURL = next(oMain, CheckURLActivity.class);
        // Types the working server URL back in through the menu.
        type(oURL, R.id.txtURL, sURL);
        oURL.btnOK_Click(null);
        back(oMain, oURL);
        assertTrue(dialogMessage().startsWith("URL was changed."));
        java.util.List<Transaction> oLeft = new java.util.ArrayList<>();
        // The data source opened above is still open, and it reads the table after the change.
        oDataSrc.RetrieveAll(oLeft);
        assertEquals(0, oLeft.size());
    }
}
