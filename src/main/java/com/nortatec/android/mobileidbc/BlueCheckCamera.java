package com.nortatec.android.mobileidbc;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.mmm.cogent.androidsdk.bc.BlueCheck;
import com.mmm.cogent.androidsdk.bc.FingersReceiver;

/**
 * The BlueCheck scanner as the app uses it: Bluetooth first, then the connection to the scanner with the
 * device's serial number, its finger pattern (boolean[10], finger number - 1) and the fingers it sends.
 */
public class BlueCheckCamera {
    private final boolean m_bBC2;
    private BlueCheck m_oScanner;

    public BlueCheckCamera(boolean bBC2) {
        m_bBC2 = bBC2;
    }

    // returns the request to enable Bluetooth while it is off, else connects and returns null
    public Intent verifyPrerequisits(String sSerialNumber) throws Exception {
        BluetoothAdapter oAdapter = BluetoothAdapter.getDefaultAdapter();
        if (oAdapter == null) {
            throw new Exception("This device has no Bluetooth.");
        }
        if (!oAdapter.isEnabled()) {
            return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        }
        if (!isConnected()) {
            m_oScanner = BlueCheck.connect(sSerialNumber, m_bBC2);
        }
        return null;
    }

    public boolean isConnected() {
        return m_oScanner != null && m_oScanner.isConnected();
    }

    public String getFirmwareVersion() {
        return m_oScanner.getFirmwareVersion();
    }

    public void startReceiving(FingersReceiver oReceiver) {
        m_oScanner.startReceiving(oReceiver);
    }

    public void setFingerCaptureConfig(boolean[] bFingers) {
        m_oScanner.setFingerPattern(bFingers);
    }

    public boolean[] getFingerCaptureConfig() {
        return m_oScanner.getFingerPattern();
    }

    public void reset() {
        if (m_oScanner != null) {
            m_oScanner.stopReceiving();
        }
    }

    public void deInitialize() {
        if (m_oScanner != null) {
            m_oScanner.disconnect();
            m_oScanner = null;
        }
    }
}
