/*
 * Attaches autofocus to a button, so that a click or a call to startFocus asks the camera given to
 * setCamera to autofocus.
 */
package com.nortatec.android.mobileidbc;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class Focus {
    private static final String TAG = "FacePreview";
    private Camera mCamera = null;
    private Button bFocus = null;

    Focus(Button button) {
        bFocus = button;
        bFocus.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                focusButtonPress();
            }
        });
    }

    /**
     * Can be replaced at any time, and passing null makes later presses do nothing.
     */
    public void setCamera(Camera c)
    {
        mCamera = c;
    }

    public void startFocus()
    {
        focusButtonPress();
    }

    private void focusButtonPress() 
    {
        // Presses that come before setCamera, or with no button, are ignored.
        if ((bFocus != null) && (mCamera != null)) {
            try {
                // Any exception from autoFocus is logged and swallowed, so a failed focus request
                // does not reach the caller.
                mCamera.autoFocus(callback());
            } catch (Exception e) {
                Log.e(TAG, "auto focus exception " + e.getMessage().toString());
            }
        }
    }

    private Camera.AutoFocusCallback callback()
    {
        Log.v(TAG, "Autofocus Callback");
        if (bFocus == null) {
            return null;
        }
        return null;
    }
}
