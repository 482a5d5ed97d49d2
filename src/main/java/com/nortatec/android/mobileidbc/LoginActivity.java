/*
 * Builds a sign-in form shaped by the caller's extras and sends the login through a background
 * task. When a user finger is required, the picker's result drives scanUserFinger. It connects the
 * BlueCheck, narrows its capture pattern to that one finger and keeps the WSQ image of the first
 * capture. stopScanner then restores the saved pattern and disconnects, whether the scan ended,
 * failed or the activity was destroyed. A successful login also stores the username as the last
 * one used.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mmm.cogent.androidsdk.bc.Finger;
import com.mmm.cogent.androidsdk.bc.FingersReceiver;
import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSLoginObj;

import java.util.List;

/**
 * Signs the user in on the FPS server: username, password unless "No Password", the device id, and the
 * user's own finger under "Require User Finger". TRAIN and DWPCHANGEURL go back to MainActivity unchecked.
 * Returns Username, NewDeviceId and DeviceId, and the server's PasswordExpired, PasswordExpireWarning and
 * Warning with their messages.
 */
public class LoginActivity extends Activity {
    /**
     * The request codes separate the finger picker's result from the Bluetooth enable prompt's;
     * both lead back to scanUserFinger.
     */
    private static final int ACTIVITY_FINGERPICKER = 1;
    private static final int ACTIVITY_REQUEST_CAMERA_PREREQUISIT = 2;

    private EditText m_txtUsername;
    private EditText m_txtPassword;
    private EditText m_txtDeviceId;
    private TextView m_lblUserFinger;
    private AppPreferences m_oAppPreferences;
    private BlueCheckCamera m_oCamera;
    private boolean[] m_bScannerFingers; // the scanner's own finger pair, given back once the user finger is in
    /**
     * Two-letter finger label from the picker, such as "RI"; empty until the picker returns.
     */
    private String m_sUserFinger = "";
    /**
     * Non-null only once a scan has been received; btnLogin_Click requires it when
     * RequireUserFinger is set and sends it with the login.
     */
    private byte[] m_oUserFingerWSQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Read for the last username and the BlueCheck device id, written after a successful
        // login.
        m_oAppPreferences = new AppPreferences(getApplicationContext());
        m_txtUsername = (EditText) findViewById(R.id.txtUsername);
        m_txtPassword = (EditText) findViewById(R.id.txtPassword);
        m_txtDeviceId = (EditText) findViewById(R.id.txtDeviceId);
        m_lblUserFinger = (TextView) findViewById(R.id.lblUserFinger);

        Intent oIntent = getIntent();
        m_txtDeviceId.setText(oIntent.getStringExtra("DeviceId"));
        if (oIntent.getBooleanExtra("RememberLastUsername", false)) {
            m_txtUsername.setText(m_oAppPreferences.getLastUsername());
        }
        if (oIntent.getBooleanExtra("NoPassword", false)) {
            m_txtPassword.setVisibility(View.GONE);
        }
        // Without RequireUserFinger the finger button and label are hidden, so no scan can start
        // and the login goes without a finger.
        if (!oIntent.getBooleanExtra("RequireUserFinger", false)) {
            findViewById(R.id.btnUserFinger).setVisibility(View.GONE);
            m_lblUserFinger.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the scanner here restores its finger pattern if a scan was still pending.
        stopScanner();
    }

    public void btnUserFinger_Click(View view) {
        Intent oIntent = new Intent(this, FingerPickerActivity.class);
        oIntent.putExtra("Instructions", "Select your finger:");
        // A minimum and maximum of 1 ask the picker for exactly one finger; the current choice is
        // passed to preselect it.
        oIntent.putExtra("NumFingersMin", 1);
        oIntent.putExtra("NumFingersMax", 1);
        oIntent.putExtra("Fingers", m_sUserFinger);
        oIntent.putExtra("AllowedFingers", getIntent().getStringExtra("UserAllowedFingers"));
        startActivityForResult(oIntent, ACTIVITY_FINGERPICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel from either the picker or the Bluetooth prompt does nothing, so no scan starts.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == ACTIVITY_FINGERPICKER) {
            m_sUserFinger = data.getStringExtra("Fingers");
        }
        // Both a picked finger and Bluetooth being turned on arrive here, so after enabling
        // Bluetooth the scan retries with the finger already chosen.
        scanUserFinger();
    }

    // the scanner set to the one finger; its first capture is the user's finger; then it is set back to its pair
    private void scanUserFinger() {
        try {
            // Any earlier scanner is stopped first so its pattern is restored before the new
            // connection reads it; clearing the old image makes the login wait for the new scan.
            stopScanner();
            m_oUserFingerWSQ = null;
            m_oCamera = new BlueCheckCamera(true);
            // A non-null intent means Bluetooth is off: the user is asked to turn it on and
            // onActivityResult calls this method again.
            Intent oIntent = m_oCamera.verifyPrerequisits(m_oAppPreferences.getDeviceId());
            if (oIntent != null) {
                startActivityForResult(oIntent, ACTIVITY_REQUEST_CAMERA_PREREQUISIT);
                return;
            }
            boolean[] bFingers = new boolean[10];
            // The label becomes an index: "RI" is finger 2, so bFingers[1] is set and the other
            // nine stay false.
            bFingers[Common.getFingerNumberByLabelTwoCharacter(m_sUserFinger) - 1] = true;
            // The scanner's current pattern is saved before it is overwritten so stopScanner can
            // put it back.
            m_bScannerFingers = m_oCamera.getFingerCaptureConfig();
            m_oCamera.setFingerCaptureConfig(bFingers);
            m_lblUserFinger.setText("Place " + m_sUserFinger + " on the BlueCheck.");
            m_oCamera.startReceiving(new FingersReceiver() {
                // The work is posted to the UI thread, where the views change and stopScanner runs
                // in order with the click handlers.
                public void receiveFingers(final List<Finger> fingers) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Only the first finger in the list is kept; with a one-finger pattern
                            // that is the user's.
                            m_oUserFingerWSQ = fingers.get(0).m_anbWSQImage;
                            m_lblUserFinger.setText("Finger scanned: " + m_sUserFinger);
                            // Stopping after the first capture restores the pattern and
                            // disconnects, so a second placement is not read.
                            stopScanner();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Cleanup on failure also restores the saved pattern if it had already been changed.
            stopScanner();
            Alert.showInfo(this, "ERROR", e.getMessage());
        }
    }

    private void stopScanner() {
        if (m_oCamera != null) {
            // Order matters: receiving stops, the saved pattern is written back while still
            // connected, and only then is the scanner disconnected.
            m_oCamera.reset();
            if (m_bScannerFingers != null) {
                m_oCamera.setFingerCaptureConfig(m_bScannerFingers);
                m_bScannerFingers = null;
            }
            m_oCamera.deInitialize();
            m_oCamera = null;
        }
    }

    public void btnLogin_Click(View view) {
        String sUsername = m_txtUsername.getText().toString().trim();
        Intent oIntent = getIntent();
        // The check uses the trimmed name and ignores case; these names also skip the finger
        // requirement below.
        if (sUsername.isEmpty() || sUsername.equalsIgnoreCase("TRAIN") || sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
            Intent oResult = new Intent();
            oResult.putExtra("Username", sUsername);
            setResult(RESULT_OK, oResult);
            finish();
            return;
        }
        if (oIntent.getBooleanExtra("RequireUserFinger", false) && m_oUserFingerWSQ == null) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "Scan your finger first.");
            return;
        }
        FPSLoginObj oLoginObj = new FPSLoginObj();
        oLoginObj.setUserName(sUsername);
        // The password is sent untrimmed; with NoPassword the hidden field sends whatever it
        // holds.
        oLoginObj.setPassword(m_txtPassword.getText().toString());
        oLoginObj.setMachine(oIntent.getStringExtra("Machine"));
        oLoginObj.setMachineType(oIntent.getStringExtra("MachineType"));
        oLoginObj.setDeviceId(m_txtDeviceId.getText().toString().trim());
        oLoginObj.setDeviceType(oIntent.getStringExtra("DeviceType"));
        // The finger image and its number go only when a scan was received, and enrolment is
        // allowed only if the caller passed AllowUserFingerEnroll.
        if (m_oUserFingerWSQ != null) {
            oLoginObj.setFinger(m_oUserFingerWSQ);
            oLoginObj.setFingerPosition(Common.getFingerNumberByLabelTwoCharacter(m_sUserFinger));
            oLoginObj.setAllowFingerEnroll(oIntent.getBooleanExtra("AllowUserFingerEnroll", false));
        }
        new LoginTask().execute(oLoginObj);
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private class LoginTask extends AsyncTask<FPSLoginObj, Void, String> {
        /**
         * Kept so onPostExecute can read the reply fields left on the same object after Login.
         */
        private FPSLoginObj m_oLoginObj;

        @Override
        protected String doInBackground(FPSLoginObj... aObjs) {
            m_oLoginObj = aObjs[0];
            FPS oFPS = new FPS(getIntent().getStringExtra("URL"));
            // A nonzero return is failure, with LastError as the message; null tells onPostExecute
            // the login succeeded.
            return oFPS.Login(m_oLoginObj) != 0 ? oFPS.LastError() : null;
        }

        @Override
        protected void onPostExecute(String sError) {
            if (sError != null) {
                Alert.showInfo(LoginActivity.this, getResources().getString(R.string.app_name), "Login failed: " + sError);
                return;
            }
            // Username and device id are read again from the fields at completion rather than from
            // the login object.
            String sUsername = m_txtUsername.getText().toString().trim();
            String sDeviceId = m_txtDeviceId.getText().toString().trim();
            m_oAppPreferences.putLastUsername(sUsername);

            Intent oResult = new Intent();
            oResult.putExtra("Username", sUsername);
            // True when the trimmed field differs from the DeviceId passed in; with that extra
            // missing the comparison is against null, so any id counts as new.
            oResult.putExtra("NewDeviceId", !sDeviceId.equals(getIntent().getStringExtra("DeviceId")));
            oResult.putExtra("DeviceId", sDeviceId);
            oResult.putExtra("PasswordExpired", m_oLoginObj.getPasswordExpired());
            oResult.putExtra("PasswordExpiredMsg", m_oLoginObj.getPasswordExpiredMsg());
            oResult.putExtra("PasswordExpireWarning", m_oLoginObj.getPasswordExpireWarning());
            oResult.putExtra("PasswordExpireWarningMsg", m_oLoginObj.getPasswordExpireWarningMsg());
            oResult.putExtra("Warning", m_oLoginObj.getWarning());
            oResult.putExtra("WarningMsg", m_oLoginObj.getWarningMsg());
            setResult(RESULT_OK, oResult);
            finish();
        }
    }
}
