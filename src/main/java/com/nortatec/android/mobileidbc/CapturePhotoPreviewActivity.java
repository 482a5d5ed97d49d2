/*
 * Runs a live camera preview and searches each preview frame for faces. A green frame is drawn
 * over the face that FaceCropping picks. When the picture is taken, it is cropped around that face
 * and written as JPEG to the path in the "jpg" extra. The camera is opened in onResume and
 * released in onPause, while the surface arrives separately through the holder callbacks. Preview
 * therefore starts from whichever of onResume or surfaceCreated finds the other already present.
 * FaceCropping is shared state: the preview and surface sizes feed its ratios, each frame replaces
 * its face array and target, and the target left at shutter time decides the crop.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * The face photo: a camera preview with the Focus button, the face nearest the centre framed on screen, and
 * the picture cropped to that face's token box (the whole picture when no face is targeted), written as
 * JPEG to the "jpg" file.
 */
public class CapturePhotoPreviewActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.PictureCallback {
    private static final String TAG = "FacePreview";
    /**
     * FaceDetector reports at most this many faces per frame, and FaceCropping is built for the
     * same count.
     */
    private static final int MAX_FACES = 5;

    private Camera m_oCamera;
    private Focus m_oFocus;
    private SurfaceHolder m_oHolder;
    private View m_viewFace;
    private final FaceCropping m_oFaceCropping = new FaceCropping(MAX_FACES);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_photo_preview);

        ((SurfaceView) findViewById(R.id.svPreview)).getHolder().addCallback(this);
        m_oFocus = new Focus((Button) findViewById(R.id.btnFocus));
        m_viewFace = findViewById(R.id.viewFace);
        GradientDrawable oFrame = new GradientDrawable();
        // A 4-pixel green outline with no fill, so the view shows as a frame over the preview.
        oFrame.setStroke(4, Color.GREEN);
        m_viewFace.setBackground(oFrame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            m_oCamera = Camera.open();
            // The preview is shown turned 90 degrees; onPreviewFrame turns each bitmap by the same
            // angle so face positions match what the user sees.
            m_oCamera.setDisplayOrientation(90);
            Camera.Size oSize = m_oCamera.getParameters().getPreviewSize();
            // The raw preview size is handed over before any frame arrives, so FaceCropping can
            // relate preview coordinates to display and capture coordinates.
            m_oFaceCropping.setPreviewSize(oSize.width, oSize.height);
            m_oFocus.setCamera(m_oCamera);
            // When the surface already exists, as on return from a pause, preview starts here; on
            // first launch the holder is still null and surfaceCreated starts it instead.
            if (m_oHolder != null) {
                startPreview();
            }
        } catch (Exception e) {
            // Any failure while opening or setting up is only shown to the user; the activity
            // stays open, and btnCapture_Click does nothing while m_oCamera is null.
            Alert.showInfo(this, getResources().getString(R.string.app_name), "Camera error: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_oCamera != null) {
            // Focus is detached and the frame callback cleared before stopping, so neither touches
            // the camera after release; nulling m_oCamera makes capture a no-op until onResume.
            m_oFocus.setCamera(null);
            m_oCamera.setPreviewCallback(null);
            m_oCamera.stopPreview();
            m_oCamera.release();
            m_oCamera = null;
        }
    }

    /**
     * Needs both m_oCamera and m_oHolder set; the frame callback is attached before startPreview
     * so the first frame already goes to face detection.
     */
    private void startPreview() throws Exception {
        m_oCamera.setPreviewDisplay(m_oHolder);
        m_oCamera.setPreviewCallback(this);
        m_oCamera.startPreview();
        m_oFocus.startFocus();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        m_oHolder = holder;
        try {
            if (m_oCamera != null) {
                startPreview();
            }
        } catch (Exception e) {
            Log.e(TAG, "preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The surface size in pixels is the display side of the ratios onFaces uses to map preview
        // coordinates onto the screen.
        m_oFaceCropping.setDisplaySize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder stops onResume from starting preview on a surface that no longer
        // exists.
        m_oHolder = null;
    }

    // the frame turned upright, searched for faces
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            Camera.Size oSize = camera.getParameters().getPreviewSize();
            ByteArrayOutputStream oJpeg = new ByteArrayOutputStream();
            // Preview frames arrive as NV21, so they are compressed to JPEG at quality 80 and
            // decoded back to get a Bitmap.
            new YuvImage(data, ImageFormat.NV21, oSize.width, oSize.height, null).compressToJpeg(new Rect(0, 0, oSize.width, oSize.height), 80, oJpeg);
            Bitmap oFrame = BitmapFactory.decodeByteArray(oJpeg.toByteArray(), 0, oJpeg.size());
            Matrix oRotate = new Matrix();
            oRotate.postRotate(90);
            // FaceDetector works on RGB_565 bitmaps, hence the copy after the turn; a 640x480
            // preview becomes a 480x640 upright bitmap.
            Bitmap oUpright = Bitmap.createBitmap(oFrame, 0, 0, oFrame.getWidth(), oFrame.getHeight(), oRotate, true).copy(Bitmap.Config.RGB_565, false);
            FaceDetector.Face[] aFaces = new FaceDetector.Face[MAX_FACES];
            // Array slots past the last face found stay null.
            new FaceDetector(oUpright.getWidth(), oUpright.getHeight(), MAX_FACES).findFaces(oUpright, aFaces);
            onFaces(aFaces);
        } catch (Exception e) {
            Log.e(TAG, "face detection: " + e.getMessage());
        }
    }

    // targets the face nearest the centre and frames it at the display ratios
    void onFaces(FaceDetector.Face[] aFaces) {
        m_oFaceCropping.setFaceArray(aFaces);
        m_oFaceCropping.initCapture();
        m_oFaceCropping.selectTarget();
        FaceDetector.Face oFace = m_oFaceCropping.getTargetFace();
        // With no target, the frame view is hidden but keeps its last layout until a face is found
        // again.
        if (oFace == null) {
            m_viewFace.setVisibility(View.INVISIBLE);
            return;
        }
        PointF oMid = new PointF();
        oFace.getMidPoint(oMid);
        float fXratio = m_oFaceCropping.getDisplayToPreviewXratio();
        float fYratio = m_oFaceCropping.getDisplayToPreviewYratio();
        int iLeft = Math.round(m_oFaceCropping.getInterestLeft(oMid, oFace.eyesDistance(), fXratio));
        int iTop = Math.round(m_oFaceCropping.getInterestTop(oMid, oFace.eyesDistance(), fYratio));
        // Width and height are taken as rounded right minus rounded left and rounded bottom minus
        // rounded top, so the box edges fall on the same pixels as the margins.
        FrameLayout.LayoutParams oParams = new FrameLayout.LayoutParams(
                Math.round(m_oFaceCropping.getInterestRight(oMid, oFace.eyesDistance(), fXratio)) - iLeft,
                Math.round(m_oFaceCropping.getInterestBottom(oMid, oFace.eyesDistance(), fYratio)) - iTop);
        oParams.leftMargin = iLeft;
        oParams.topMargin = iTop;
        m_viewFace.setLayoutParams(oParams);
        m_viewFace.setVisibility(View.VISIBLE);
    }

    public void btnCapture_Click(View view) {
        if (m_oCamera != null) {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            m_oCamera.takePicture(null, null, this);
        }
    }

    // crops the picture to the target's token box at the capture ratios and writes it
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // A null or undecodable picture stops here with no result set.
        Bitmap oPicture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (oPicture == null) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "No picture was taken.");
            return;
        }
        // The full picture's size is set before any token box is asked for, so the box is computed
        // at the capture ratios rather than the preview ones.
        m_oFaceCropping.setCaptureSize(oPicture.getWidth(), oPicture.getHeight());
        FaceDetector.Face oFace = m_oFaceCropping.getTargetFace();
        if (oFace != null) {
            int x = m_oFaceCropping.getCaptureTokenX(oFace);
            int y = m_oFaceCropping.getCaptureTokenY(oFace);
            int iWidth = m_oFaceCropping.getCaptureTokenWidth(oFace, x);
            int iHeight = m_oFaceCropping.getCaptureTokenHeight(oFace, y);
            // A zero or negative size gives no usable box, and the whole picture is kept.
            if (iWidth > 0 && iHeight > 0) {
                oPicture = Bitmap.createBitmap(oPicture, x, y, iWidth, iHeight);
            }
        }
        // try-with-resources closes the file on success and on error; a missing "jpg" extra makes
        // FileOutputStream throw, which is reported like any write error.
        try (FileOutputStream oOut = new FileOutputStream(getIntent().getStringExtra("jpg"))) {
            oPicture.compress(Bitmap.CompressFormat.JPEG, 90, oOut);
        } catch (Exception e) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "Error writing the photo: " + e.getMessage());
            return;
        }
        // RESULT_OK is set only after the file is written.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
