/*
 * Wraps one private SharedPreferences file behind a typed getter and setter for each setting.
 * Every accessor goes through four private helpers that read or write a single key. Each setter
 * commits at once, so a getter called right after the put reads the new value back. String
 * settings fall back to an empty string, except Retention, which falls back to "10 Transactions".
 * Flags fall back to false.
 */
package com.nortatec.android.mobileidbc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. Strings default to "" and flags to false.
 */
public class AppPreferences {
    /**
     * File name of the preferences; changing it would make every setting start again from its
     * default.
     */
    private static final String PREFS_NAME = "MobileIDPrefs";
    private final SharedPreferences m_oPrefs;

    public AppPreferences(Context oContext) {
        // MODE_PRIVATE keeps the file to this app, and instances opened on the same name read and
        // write the same stored values.
        m_oPrefs = oContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String sKey, String sDefault) {
        return m_oPrefs.getString(sKey, sDefault);
    }

    private void putString(String sKey, String sValue) {
        // commit() writes synchronously, so the calling thread waits for the disk write before the
        // setter returns.
        m_oPrefs.edit().putString(sKey, sValue).commit();
    }

    private boolean getBoolean(String sKey) {
        // A key never written, such as on first run, reads as false.
        return m_oPrefs.getBoolean(sKey, false);
    }

    private void putBoolean(String sKey, boolean bValue) {
        m_oPrefs.edit().putBoolean(sKey, bValue).commit();
    }

    public String getURL() { return getString("URL", ""); }
    public void putURL(String sValue) { putString("URL", sValue); }

    public String getMachine() { return getString("Machine", ""); }
    public void putMachine(String sValue) { putString("Machine", sValue); }

    public String getMachineType() { return getString("MachineType", ""); }
    public void putMachineType(String sValue) { putString("MachineType", sValue); }

    public String getDeviceType() { return getString("DeviceType", ""); }
    public void putDeviceType(String sValue) { putString("DeviceType", sValue); }

    public String getDeviceId() { return getString("DeviceId", ""); }
    public void putDeviceId(String sValue) { putString("DeviceId", sValue); }

    public String getFingers() { return getString("Fingers", ""); }
    public void putFingers(String sValue) { putString("Fingers", sValue); }

    /**
     * Retention defaults to "10 Transactions" rather than an empty string; RetentionActivity
     * checks the radio button whose text equals this value.
     */
    public String getRetention() { return getString("Retention", "10 Transactions"); }
    public void putRetention(String sValue) { putString("Retention", sValue); }

    public String getLastUsername() { return getString("LastUsername", ""); }
    public void putLastUsername(String sValue) { putString("LastUsername", sValue); }

    public boolean getRegistrationChecked() { return getBoolean("RegistrationChecked"); }
    public void putRegistrationChecked(boolean bValue) { putBoolean("RegistrationChecked", bValue); }

    public boolean getResponseBeep() { return getBoolean("ResponseBeep"); }
    public void putResponseBeep(boolean bValue) { putBoolean("ResponseBeep", bValue); }

    public boolean getResponseVibrate() { return getBoolean("ResponseVibrate"); }
    public void putResponseVibrate(boolean bValue) { putBoolean("ResponseVibrate", bValue); }

    public boolean getCaptureAssociationPhoto() { return getBoolean("CaptureAssociationPhoto"); }
    public void putCaptureAssociationPhoto(boolean bValue) { putBoolean("CaptureAssociationPhoto", bValue); }
}
