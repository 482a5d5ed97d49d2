/*
 * Drives MainActivity under Robolectric through its startup paths and checks what each one leaves
 * behind. After login it checks the stored device ID and that capture is enabled. The activity
 * must finish when the Bluetooth enable request is cancelled or when the launch is not the task
 * root. The serial number screen is checked for a cancel with no number stored and for an empty
 * entry. The tests lean on helpers inherited from AppHarness, such as startToLogin, next, back and
 * waitFor.
 */
package com.nortatec.android.mobileidbc;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 3: serial number, initialization against the stand-in server, login. */
public class StartUpTest extends AppHarness {
    @Test
    public void firstStartStoresTheSerialNumberThenInitializesAndLogsIn() throws Exception {
        MainActivity oMain = startToLogin();
        assertEquals("BC1001", m_oPrefs.getDeviceId());
        login(oMain, "demo", "demo");
        assertTrue(oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        // one column per result type, Name, and Date from the device's own settings file
        assertTrue(Start.screen(oMain).contains("Columns: STATE | FEDERAL | Name | Date\n"));
    }

    @Test
    public void refusingToEnableBluetoothClosesTheApp() throws Exception {
        // Bluetooth is switched off before startToLogin, so the app's Bluetooth check finds it off
        // and asks to have it enabled.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity oMain = startToLogin();
        // The test waits for the request rather than checking at once; peek leaves it queued so
        // the next line can take it.
        waitFor("the enable request", () -> shadowOf(oMain).peekNextStartedActivityForResult() != null);
        android.content.Intent oRequest = shadowOf(oMain).getNextStartedActivityForResult().intent;
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, oRequest.getAction());
        // A RESULT_CANCELED answer plays the user refusing, and the app must then finish.
        shadowOf(oMain).receiveResult(oRequest, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(oMain.isFinishing());
    }

    @Test
    public void aLaunchNotAtTheTaskRootClosesAndIsDestroyed() {
        org.robolectric.android.controller.ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class);
        // This is set before create, because the task-root check runs in onCreate.
        shadowOf(oController.get()).setIsTaskRoot(false);
        // Android takes an activity that finishes in onCreate straight to onDestroy
        assertTrue(oController.create().get().isFinishing());
        oController.destroy();
    }

    @Test
    public void cancelWithNoSerialNumberClosesAndAnEmptyOneIsRefused() throws Exception {
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckSerialNumberActivity oSerial = next(oMain, CheckSerialNumberActivity.class);
        oSerial.btnCancel_Click(null);
        back(oMain, oSerial);
        assertTrue(oMain.isFinishing());

        // The test needs a fresh main screen, because the first one has finished.
        MainActivity oMain2 = mainScreen();
        shadowOf(oMain2).clickMenuItem(R.id.action_checkserialnumber);
        CheckSerialNumberActivity oSerial2 = next(oMain2, CheckSerialNumberActivity.class);
        assertEquals("BC1001", ((TextView) oSerial2.findViewById(R.id.txtSerialNumber)).getText().toString());
        type(oSerial2, R.id.txtSerialNumber, "");
        oSerial2.btnOK_Click(null);
        back(oMain2, oSerial2);
        // An empty number shows this message and, unlike cancel, leaves the main screen open.
        assertEquals("Serial Number cannot be empty.", dialogMessage());
        assertFalse(oMain2.isFinishing());
    }
}
