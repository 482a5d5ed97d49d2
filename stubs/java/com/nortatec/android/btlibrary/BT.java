// Stand-in for the maker's Bluetooth helper library (com.nortatec.android.btlibrary), which can't be had:
// checks the phone's Bluetooth adapter and hands back the request to enable it while it is off.
package com.nortatec.android.btlibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class BT {
    private BluetoothAdapter m_oAdapter;
    private String m_sLastError = "";

    public int init() {
        m_oAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_oAdapter == null) {
            m_sLastError = "This device has no Bluetooth adapter.";
            return 1;
        }
        return 0;
    }

    public int verifyBlueToothEnabled(MyObj oEnabled, MyObj oEnableIntent) {
        if (m_oAdapter == null) {
            m_sLastError = "Bluetooth is not initialized.";
            return 1;
        }
        oEnabled.myboolean = m_oAdapter.isEnabled();
        oEnableIntent.myintent = oEnabled.myboolean ? null : new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        return 0;
    }

    public int deinit() {
        m_oAdapter = null;
        return 0;
    }

    public String LastError() {
        return m_sLastError;
    }
}
