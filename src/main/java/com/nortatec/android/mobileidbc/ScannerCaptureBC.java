/*
 * Captures one pair of fingerprints. startScanner builds the BlueCheckCamera and sends any
 * prerequisite screen through startActivityForResult. It can also set which two fingers to
 * capture, then registers a receiver. Each delivery is moved to the UI thread and passed to
 * onFingers. That method shows the first two fingers, writes each as WSQ and PNG, and finishes
 * with their numbers. onActivityResult restarts startScanner on success and cancels otherwise.
 * stopScanner runs on every exit: capture, cancel and destroy. It does nothing after its first run
 * because it clears m_oCamera.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.integratedbiometrics.NbisUtilities.WsqUtilities;
import com.mmm.cogent.androidsdk.bc.Finger;
import com.mmm.cogent.androidsdk.bc.FingersReceiver;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Captures one pair of fingers from the BlueCheck: sets its finger pair when ChangeScannerConfig, shows the
 * two fingers, writes them to FP1/FP2FileNameWSQ (as received) and FP1/FP2FileNameBMP (PNG), and returns
 * Captured, Finger1 and Finger2 as strings.
 */
public class ScannerCaptureBC extends Activity {
    /**
     * onActivityResult does not compare request codes, so any returned result is handled as this
     * prerequisite's.
     */
    private static final int ACTIVITY_REQUEST_CAMERA_PREREQUISIT = 1;

    private BlueCheckCamera m_oCamera;
    private TextView m_txtScannerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_capture_bc);

        m_txtScannerStatus = (TextView) findViewById(R.id.txtScannerStatus);
        startScanner();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new attempt builds a new camera and verifies again, so each further prerequisite
        // returns through here until none is left.
        if (resultCode == RESULT_OK) {
            startScanner();
        } else {
            // btnCancel_Click does not use its view, so null is accepted.
            btnCancel_Click(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScanner();
    }

    private void stopScanner() {
        if (m_oCamera != null) {
            // Clearing the field afterwards makes later calls, such as from onDestroy after a
            // cancel, skip the camera.
            m_oCamera.reset();
            m_oCamera.deInitialize();
            m_oCamera = null;
        }
    }

    private void startScanner() {
        Intent oIntent = getIntent();
        try {
            m_oCamera = new BlueCheckCamera(true);
            Intent oPrerequisite = m_oCamera.verifyPrerequisits(new AppPreferences(getApplicationContext()).getDeviceId());
            // A non-null intent means the scanner cannot start yet. Receiving begins only after
            // that screen returns RESULT_OK.
            if (oPrerequisite != null) {
                startActivityForResult(oPrerequisite, ACTIVITY_REQUEST_CAMERA_PREREQUISIT);
                return;
            }
            // Without the flag, the camera keeps its current finger configuration.
            if (oIntent.getBooleanExtra("ChangeScannerConfig", false)) {
                boolean[] bFingers = new boolean[10];
                // Finger numbers arrive as 1-based strings and map to indexes 0 to 9, so "2" sets
                // bFingers[1]. A missing or non-numeric string throws NumberFormatException. A
                // number outside 1 to 10 throws an index exception. Both land in the catch below.
                bFingers[Integer.parseInt(oIntent.getStringExtra("Finger1")) - 1] = true;
                bFingers[Integer.parseInt(oIntent.getStringExtra("Finger2")) - 1] = true;
                m_oCamera.setFingerCaptureConfig(bFingers);
            }
            m_oCamera.startReceiving(new FingersReceiver() {
                public void receiveFingers(final List<Finger> fingers) {
                    // runOnUiThread makes onFingers, which touches views, run on the UI thread
                    // whichever thread calls the receiver.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onFingers(fingers);
                        }
                    });
                }
            });
            m_txtScannerStatus.setText("BlueCheck " + m_oCamera.getFirmwareVersion() + ": place the fingers.");
        } catch (Exception e) {
            // Any failure during start is only shown as status text, and the activity stays open.
            m_txtScannerStatus.setText("Error: " + e.getMessage());
        }
    }

    private static void writeFile(byte[] data, String fileName) throws Exception {
        // try-with-resources closes the stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
        }
    }

    private void onFingers(List<Finger> fingers) {
        // Deliveries with fewer than two fingers are ignored until a later one. Deliveries
        // arriving after finish has begun are dropped.
        if (fingers.size() < 2 || isFinishing()) {
            return;
        }
        Intent oIntent = getIntent();
        Intent oResult = new Intent();
        try {
            for (int i = 0; i < 2; i++) {
                // The decoded bitmap serves both the on-screen image and the PNG file.
                Bitmap oBitmap = WsqUtilities.expand(fingers.get(i).m_anbWSQImage);
                ((ImageView) findViewById(i == 0 ? R.id.imgFinger1 : R.id.imgFinger2)).setImageBitmap(oBitmap);
                // For i = 0 and 1 this reads the FP1FileNameWSQ and FP2FileNameWSQ extras, and
                // likewise the BMP names below. The WSQ bytes are written unchanged.
                writeFile(fingers.get(i).m_anbWSQImage, oIntent.getStringExtra("FP" + (i + 1) + "FileNameWSQ"));
                try (FileOutputStream out = new FileOutputStream(oIntent.getStringExtra("FP" + (i + 1) + "FileNameBMP"))) {
                    // PNG is lossless, so the quality argument has no effect.
                    oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                oResult.putExtra("Finger" + (i + 1), String.valueOf(fingers.get(i).m_sNumber));
            }
            oResult.putExtra("Captured", "true");
        } catch (Exception e) {
            m_txtScannerStatus.setText("Error: " + e.getMessage());
            return;
        }
        // The camera is released before finishing, so onDestroy finds nothing left to stop.
        stopScanner();
        setResult(RESULT_OK, oResult);
        finish();
    }

    public void btnCancel_Click(View view) {
        stopScanner();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
