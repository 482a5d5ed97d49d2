/*
 * Base class for Robolectric tests that drive the app screen by screen. Before each test it runs
 * Start.hostSetup, resets the scanner's finger pattern, starts an FpsServer on a fresh copy of the
 * sample data, and saves that server's URL in the preferences. After each test it stops the
 * server. next opens the activity a parent has started for a result, back returns the child's
 * result to the parent, and idle runs the main looper. startWith, login and mainScreen combine
 * these into the app's opening steps.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.mmm.cogent.androidsdk.bc.BlueCheck;
import com.nortatec.fpsserver.FpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as a user would: the stand-in server, the phone's part from Start, and the screens in turn. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected FpsServer m_oServer;
    protected AppPreferences m_oPrefs;
    protected org.robolectric.android.controller.ActivityController<MainActivity> m_oMainController;
    /**
     * Ten flags, true at indexes 1 and 6, in the same ten-entry shape that ScannerCaptureBC passes
     * to setFingerCaptureConfig.
     */
    protected static final boolean[] RI_LI = {false, true, false, false, false, false, true, false, false, false};

    @Before
    public void setUpHost() throws Exception {
        m_oPrefs = new AppPreferences(RuntimeEnvironment.getApplication());
        Start.hostSetup("BC1001");
        // the stand-in scanner keeps its finger pair between tests as between connections: each test starts at RI,LI
        BlueCheck oScanner = BlueCheck.connect("BC1001", true);
        oScanner.setFingerPattern(RI_LI);
        oScanner.disconnect();
        // No extra settings, so the server starts with the sample file unchanged.
        startServer("");
    }

    @After
    public void stopServer() {
        m_oServer.stop();
    }

    /** The sample server data, with these lines added to its general settings file. */
    protected void startServer(String sExtraSettings) throws Exception {
        // Lets a test restart with other settings without leaving the first server running.
        if (m_oServer != null) {
            m_oServer.stop();
        }
        // A fresh temporary copy for each start, so files changed by one server cannot affect the
        // next.
        File oData = Files.createTempDirectory("server-data").toFile();
        copy(new File("stubs/server-data"), oData);
        // The text is appended exactly as given.
        Files.writeString(new File(oData, "fio/MobileIDServerSettings.ini").toPath(), sExtraSettings, StandardOpenOption.APPEND);
        m_oServer = new FpsServer(oData, 0);
        // The app is pointed at whatever address the new server reports.
        m_oPrefs.putURL(m_oServer.getURL());
    }

    private static void copy(File oFrom, File oTo) throws Exception {
        // listFiles returns null when oFrom is not a directory, which makes this loop throw.
        for (File oFile : oFrom.listFiles()) {
            File oTarget = new File(oTo, oFile.getName());
            if (oFile.isDirectory()) {
                oTarget.mkdirs();
                copy(oFile, oTarget);
            } else {
                Files.copy(oFile.toPath(), oTarget.toPath());
            }
        }
    }

    protected static void waitFor(String sWhat, java.util.function.BooleanSupplier oCondition) throws Exception {
        // Fails the test after 20 seconds, naming what it waited for.
        assertTrue("timed out waiting for " + sWhat, Start.waitFor(oCondition, 20000));
    }

    /** The screen that oFrom started for a result, opened. */
    protected <T extends Activity> T next(Activity oFrom, Class<T> oClass) throws Exception {
        ShadowActivity oShadow = shadowOf(oFrom);
        // peek leaves the request queued, so back can later take it with get.
        waitFor(oClass.getSimpleName(), () -> oShadow.peekNextStartedActivityForResult() != null);
        Intent oIntent = oShadow.peekNextStartedActivityForResult().intent;
        assertEquals(oClass.getName(), oIntent.getComponent().getClassName());
        // setup runs create, start and resume with the parent's intent, so the child sees the same
        // extras.
        return Robolectric.buildActivity(oClass, oIntent).setup().get();
    }

    /** Hands oChild's result back to oFrom, once oChild has finished. */
    protected void back(Activity oFrom, Activity oChild) throws Exception {
        waitFor(oChild.getClass().getSimpleName() + " to finish", oChild::isFinishing);
        // This removes the queued request, so each next must be followed by exactly one back, in
        // the same order.
        ShadowActivity.IntentForResult oStarted = shadowOf(oFrom).getNextStartedActivityForResult();
        shadowOf(oFrom).receiveResult(oStarted.intent, shadowOf(oChild).getResultCode(), shadowOf(oChild).getResultIntent());
        // Runs work posted during onActivityResult before the test continues.
        idle();
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void type(Activity oActivity, int iId, String sText) {
        ((EditText) oActivity.findViewById(iId)).setText(sText);
    }

    protected static String dialogMessage() {
        AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", oDialog);
        // A missing message becomes the string null instead of throwing.
        return String.valueOf(shadowOf(oDialog).getMessage());
    }

    protected static String status(MainActivity oMain) {
        return ((android.widget.TextView) oMain.findViewById(R.id.txtStatusMessage)).getText().toString();
    }

    /** A first start: the serial number entered, initialization run through to the Login screen. */
    protected MainActivity startToLogin() throws Exception {
        return startWith("BC1001");
    }

    protected MainActivity startWith(String sSerialNumber) throws Exception {
        m_oMainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity oMain = m_oMainController.get();
        CheckSerialNumberActivity oSerial = next(oMain, CheckSerialNumberActivity.class);
        type(oSerial, R.id.txtSerialNumber, sSerialNumber);
        oSerial.btnOK_Click(null);
        back(oMain, oSerial);
        return oMain;
    }

    /** Login as a user with a password; returns the Login screen, finished or not. */
    protected LoginActivity login(MainActivity oMain, String sUser, String sPassword) throws Exception {
        LoginActivity oLogin = next(oMain, LoginActivity.class);
        type(oLogin, R.id.txtUsername, sUser);
        type(oLogin, R.id.txtPassword, sPassword);
        oLogin.btnLogin_Click(null);
        // Login ends either with the screen finishing or with a dialog open. The result of the
        // wait is not checked, so on timeout the screen is returned as it stands.
        Start.waitFor(() -> oLogin.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        // Only a finished screen has a result to hand back. One still open, such as after a
        // rejected password, stays open for the test to inspect.
        if (oLogin.isFinishing()) {
            back(oMain, oLogin);
        }
        return oLogin;
    }

    protected static void contextItem(MainActivity oMain, int iId, int iPosition) {
        ListView oList = oMain.findViewById(android.R.id.list);
        // Overrides getMenuInfo so MainActivity receives iPosition as if it came from the list's
        // context menu. The position is also used as the id, matching TransactionAdapter's
        // getItemId.
        oMain.onContextItemSelected(new RoboMenuItem(iId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(oList, iPosition, iPosition);
            }
        });
    }

    /** Started, initialized and logged in as demo, on the main screen. */
    protected MainActivity mainScreen() throws Exception {
        MainActivity oMain = startToLogin();
        login(oMain, "demo", "demo");
        // An enabled capture button is the sign that the main screen is ready.
        waitFor("capture enabled", () -> oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        return oMain;
    }
}
