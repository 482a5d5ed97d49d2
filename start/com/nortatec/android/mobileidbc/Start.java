// The start: runs the app in its host, Robolectric, doing the host's part and no more. It starts the stand-in
// FPS/FIO server (stubs/server) on a free loopback port with the given data folder, points the URL setting at it,
// switches the phone's Bluetooth on, launches MainActivity, lets its tasks run, and prints what the screen shows.
// Usage (README): mvn -q test-compile exec:exec
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mmm.cogent.androidsdk.bc.BlueCheck;
import com.nortatec.fpsserver.FpsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.data", args[0]);
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** Lets the main looper and the app's background tasks run until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier oCondition, long lMillis) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + lMillis;
        while (System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (oCondition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The phone's part: Bluetooth on, and a BlueCheck in range. */
    public static void hostSetup(String sSerialNumber) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlueCheck.switchOn(sSerialNumber);
    }

    private static String texts(View oView) {
        if (oView instanceof TextView) {
            return ((TextView) oView).getText().toString();
        }
        String sText = "";
        if (oView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) {
                String sChild = texts(((ViewGroup) oView).getChildAt(i));
                sText += sChild.isEmpty() ? "" : (sText.isEmpty() ? "" : " | ") + sChild;
            }
        }
        return sText;
    }

    /** What the screen shows: the status line, the column headers, the list rows, an open dialog, a started screen. */
    public static String screen(Activity oActivity) {
        String sScreen = "Status: " + ((TextView) oActivity.findViewById(R.id.txtStatusMessage)).getText() + "\n"
                + "Columns: " + texts(oActivity.findViewById(R.id.layoutColHeader)) + "\n";
        ListAdapter oAdapter = ((android.widget.ListView) oActivity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; oAdapter != null && i < oAdapter.getCount(); i++) {
            sScreen += "Row " + (i + 1) + ": " + texts(oAdapter.getView(i, null, null)) + "\n";
        }
        Dialog oDialog = ShadowDialog.getLatestDialog();
        if (oDialog != null && oDialog.isShowing()) {
            sScreen += "Dialog: " + texts(oDialog.getWindow().getDecorView()) + "\n";
        }
        Intent oStarted = shadowOf(oActivity).peekNextStartedActivity();
        if (oStarted != null) {
            sScreen += "Started: " + (oStarted.getComponent() != null ? oStarted.getComponent().getShortClassName() : oStarted.getAction()) + "\n";
        }
        return sScreen;
    }

    @Test
    public void run() throws Exception {
        FpsServer oServer = new FpsServer(new File(System.getProperty("start.data")), 0);
        try {
            new AppPreferences(RuntimeEnvironment.getApplication()).putURL(oServer.getURL());
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> false, 3000);
            System.out.println(screen(oMain));
        } finally {
            oServer.stop();
        }
    }
}
