/*
 * Runs captures through ScannerCaptureBC, and the login finger check, with BlueCheck.place
 * supplying WSQ files as scans. A capture goes from the main screen to the association screen,
 * then to the scanner and back, and the test waits for the row the server's answer produces. The
 * finger pair chosen in the picker is checked both in preferences and in the scanner's result
 * extras. The login tests scan a user finger on LoginActivity and expect a wrong finger to be
 * refused and an unenrolled user to be held to the first finger scanned.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mmm.cogent.androidsdk.bc.BlueCheck;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 5 and 9 with the stand-in BlueCheck: capture one, autocapture, the finger pair, the user finger. */
public class ScannerTest extends AppHarness {
    /**
     * Reads a whole WSQ file from ../shared/wsq, resolved against the working directory.
     */
    private static byte[] wsq(String sName) throws Exception {
        return Files.readAllBytes(new File("../shared/wsq/" + sName).toPath());
    }

    /**
     * Types only a moniker, then returns the scanner activity that the association screen starts.
     */
    private ScannerCaptureBC captureOne(MainActivity oMain) throws Exception {
        oMain.btnCaptureOne_Click(null);
        AssociationActivity oAssociation = next(oMain, AssociationActivity.class);
        type(oAssociation, R.id.txtMoniker, "Gate 4");
        oAssociation.btnOK_Click(null);
        back(oMain, oAssociation);
        return next(oMain, ScannerCaptureBC.class);
    }

    @Test
    public void captureOneThroughTheScannerEndsInARowThatHits() throws Exception {
        MainActivity oMain = mainScreen();
        ScannerCaptureBC oScanner = captureOne(oMain);
        // Places two files, one for each finger of the pair.
        BlueCheck.place(wsq("fp-9.wsq"), wsq("fp-11.wsq"));
        back(oMain, oScanner);
        // Captured comes back as the string "true".
        assertEquals("true", shadowOf(oScanner).getResultIntent().getStringExtra("Captured"));
        waitFor("the hit", () -> Start.screen(oMain).contains("Row 1: HIT (1) | No Hit | JOHN SAMPLE"));

        // View Prints: both fingers with their labels
        contextItem(oMain, R.id.action_viewprints, 0);
        ViewPrintsActivity oPrints = org.robolectric.Robolectric.buildActivity(ViewPrintsActivity.class,
                shadowOf(oMain).getNextStartedActivity()).setup().get();
        // Under the default pair, the first finger is labelled RI.
        assertEquals("RI", ((TextView) oPrints.findViewById(R.id.txtFinger1)).getText().toString());
        assertTrue(((android.widget.ImageView) oPrints.findViewById(R.id.imgFinger1)).getDrawable() != null);
    }

    @Test
    public void autocaptureTurnsAPairIntoARow() throws Exception {
        // The 5 from Capture Multi Minutes appears in the toast when autocapture starts.
        startServer("\nCapture Multi Minutes: 5\n");
        MainActivity oMain = mainScreen();
        Button oMulti = oMain.findViewById(R.id.btnCaptureMulti);
        // The button is passed in so its text can toggle between Start and Stop Autocapture.
        oMain.btnCaptureMulti_Click(oMulti);
        assertEquals("Stop Autocapture", oMulti.getText().toString());
        assertEquals("BlueCheck connection open for 5 minute(s)", ShadowToast.getTextOfLatestToast());
        // No capture call follows: autocapture picks up the placed pair by itself and a row
        // appears.
        BlueCheck.place(wsq("fp-12.wsq"), wsq("fp-9.wsq"));
        waitFor("the possible hit", () -> Start.screen(oMain).contains("Row 1: No Hit | Possible Hit (1) | RICHARD ROE"));
        // A second click closes the connection.
        oMain.btnCaptureMulti_Click(oMulti);
        assertEquals("Start Autocapture", oMulti.getText().toString());
        assertEquals("BlueCheck connection closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChangedFingerPairReachesTheScanner() throws Exception {
        MainActivity oMain = mainScreen();
        shadowOf(oMain).clickMenuItem(R.id.action_fingers);
        FingerPickerActivity oPicker = next(oMain, FingerPickerActivity.class);
        ((CheckBox) oPicker.findViewById(R.id.chkRightIndex)).performClick();
        ((CheckBox) oPicker.findViewById(R.id.chkLeftIndex)).performClick();
        ((CheckBox) oPicker.findViewById(R.id.chkRightMiddle)).performClick();
        ((CheckBox) oPicker.findViewById(R.id.chkLeftMiddle)).performClick();
        // The clicks uncheck RI and LI and check RM and LM, so preferences receive LM,RM.
        oPicker.btnOK_Click(null);
        back(oMain, oPicker);
        assertEquals("LM,RM", m_oPrefs.getFingers());

        ScannerCaptureBC oScanner = captureOne(oMain);
        BlueCheck.place(wsq("fp-9.wsq"), wsq("fp-11.wsq"));
        back(oMain, oScanner);
        // The scanner reports 3 and 8 for the pair, and afterwards preferences read RM,LM,
        // reordered from LM,RM.
        assertEquals("3", shadowOf(oScanner).getResultIntent().getStringExtra("Finger1"));
        assertEquals("8", shadowOf(oScanner).getResultIntent().getStringExtra("Finger2"));
        assertEquals("RM,LM", m_oPrefs.getFingers());

        // the scanner keeps the pair it was set to: the next capture, which doesn't set it, is the same pair
        oScanner = captureOne(oMain);
        BlueCheck.place(wsq("fp-9.wsq"), wsq("fp-11.wsq"));
        back(oMain, oScanner);
        assertEquals("3", shadowOf(oScanner).getResultIntent().getStringExtra("Finger1"));
        assertEquals("8", shadowOf(oScanner).getResultIntent().getStringExtra("Finger2"));
        assertEquals("RM,LM", m_oPrefs.getFingers());
    }

    private void scanUserFinger(LoginActivity oLogin, byte[] oFinger) throws Exception {
        oLogin.btnUserFinger_Click(null);
        FingerPickerActivity oPicker = next(oLogin, FingerPickerActivity.class);
        ((CheckBox) oPicker.findViewById(R.id.chkRightIndex)).setChecked(true);
        oPicker.btnOK_Click(null);
        back(oLogin, oPicker);
        // Places one file for the single user finger.
        BlueCheck.place(oFinger);
        TextView oLabel = oLogin.findViewById(R.id.lblUserFinger);
        // The label changes once the scan has been read.
        waitFor("the user finger", () -> oLabel.getText().toString().equals("Finger scanned: RI"));
    }

    private static void tryLogin(Activity oLogin) throws Exception {
        // Keeps the dialog shown before the click, so the wait needs a new dialog rather than an
        // earlier failure, or the activity finishing. It gives up after 20 seconds.
        android.app.AlertDialog oBefore = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((LoginActivity) oLogin).btnLogin_Click(null);
        Start.waitFor(() -> oLogin.isFinishing() || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != oBefore, 20000);
    }

    @Test
    public void aUserFingerIsRefusedAcceptedAndEnrolled() throws Exception {
        startServer("\nRequire User Finger: ON\n");
        MainActivity oMain = startToLogin();
        LoginActivity oLogin = next(oMain, LoginActivity.class);
        type(oLogin, R.id.txtUsername, "demo");
        type(oLogin, R.id.txtPassword, "demo");
        scanUserFinger(oLogin, wsq("fp-9.wsq"));
        tryLogin(oLogin);
        // fp-9 does not match demo's finger, while fp-12 below is accepted.
        assertEquals("Login failed: The finger does not match the user's finger.", dialogMessage());
        scanUserFinger(oLogin, wsq("fp-12.wsq"));
        tryLogin(oLogin);
        assertTrue(oLogin.isFinishing());
        // Connecting with the same device id reads the finger pattern the scanner is left with
        // after the login scan.
        BlueCheck oScanner = BlueCheck.connect("BC1001", true);
        assertTrue("the scanner is back at its pair", java.util.Arrays.equals(RI_LI, oScanner.getFingerPattern()));
        oScanner.disconnect();

        // warned has no finger: enrolled with the first, then held to it
        assertTrue(userFingerLogin(oLogin, "warned", "fp-11.wsq").isFinishing());
        assertFalse(userFingerLogin(oLogin, "warned", "fp-9.wsq").isFinishing());
    }

    private LoginActivity userFingerLogin(LoginActivity oFirst, String sUser, String sFinger) throws Exception {
        // Builds a new LoginActivity from the first one's intent, because the earlier one has
        // finished.
        LoginActivity oLogin = org.robolectric.Robolectric.buildActivity(LoginActivity.class, oFirst.getIntent()).setup().get();
        type(oLogin, R.id.txtUsername, sUser);
        type(oLogin, R.id.txtPassword, sUser);
        scanUserFinger(oLogin, wsq(sFinger));
        tryLogin(oLogin);
        return oLogin;
    }
}
