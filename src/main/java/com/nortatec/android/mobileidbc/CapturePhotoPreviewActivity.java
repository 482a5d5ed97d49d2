package com.nortatec.android.mobileidbc;

import android.app.Activity;

// Finished by issue 6.
public class CapturePhotoPreviewActivity extends Activity {
}
