/*
 * Maps face detections from a camera preview frame onto a capture image and picks one face to crop
 * around. The caller sets the preview, capture and display sizes and supplies the detected Face
 * array, then calls selectTarget to choose the face nearest the preview centre. The capture-token
 * getters turn a face's midpoint and eye distance into a crop origin and size in capture pixels.
 * The interest and token getters give box edges for a ratio the caller passes in. Preview axes are
 * paired crosswise with the display and capture axes throughout.
 */
package com.nortatec.android.mobileidbc;

import android.graphics.PointF;
import android.media.FaceDetector.Face;
import android.util.Log;

public class FaceCropping {
    private static final String TAG = "cmFaceDetect";
    /**
     * All sizes start at 0, so the ratio getters divide by zero in float arithmetic, giving
     * Infinity or NaN, until setPreviewSize has run.
     */
    private int preview_width = 0;
    private int preview_height = 0;
    private int capture_width = 0;
    private int capture_height = 0;
    private int display_width = 0;
    private int display_height = 0;
    /**
     * -1 and null mean no face is chosen, and only initCapture returns to that state, because
     * selectTarget keeps the old target when it finds no face.
     */
    private int targetFaceIndex = -1;
    private Face targetFace = null;
    private Face[] mFaces;
    private PointF mMidpoint = new PointF();

    FaceCropping(int maxfaces) {
        mFaces = new Face[maxfaces];
    }

    public void initCapture()
    {
        targetFaceIndex = -1;
        targetFace = null;
    }

    public void setPreviewSize(int width, int height)
    {
        preview_width = width;
        preview_height = height;
    }

    public void setCaptureSize(int width, int height)
    {
        capture_width = width;
        capture_height = height;
    }

    public void setDisplaySize(int width, int height)
    {
        display_width = width;
        display_height = height;
    }

    /**
     * Display width is divided by preview height, and display height by preview width below, so
     * preview x lines up with the display's vertical axis.
     */
    public float getDisplayToPreviewXratio() {
        return (display_width * 1.0f) / preview_height;
    }

    public float getDisplayToPreviewYratio() {
        return (display_height * 1.0f) / preview_width;
    }

	public float getCaptureToPreviewXratio() {
        return (capture_height * 1.0f) / preview_height;
	}
	
	public float getCaptureToPreviewYratio() {
        return (capture_width * 1.0f) / preview_width;
	}

    /**
     * Left edge of the crop in capture pixels, taken from the midpoint's y. Example: eye distance
     * 20 and ratio 2 give a width of 160, midpoint y 100 scales to 200, and 200 - 0.6*160 = 104. A
     * negative result is logged and clamped to 0.
     */
    public int getCaptureTokenX(Face face) {
        int result = 0;
        float ratio = getCaptureToPreviewXratio();
        if (face == null) {
            result = 0;
        } else {
            PointF pMidPoint = new PointF();
            face.getMidPoint(pMidPoint);
            float x = getTargetWidth(face.eyesDistance(), ratio);
            float point = pMidPoint.y * ratio;
            result = Math.round(point - (x * 0.6f));
            if (result < 0) {
                Log.e(TAG, "getCaptureTokenX: result less then 0 " + Integer.toString(result));
                result = 0;
            }
        }
        return result;
    }

    public int getCaptureTokenY(Face face) {
        int result = 0;
        float ratio = getCaptureToPreviewYratio();
        if (face == null) {
            result = 0;
        } else {
            PointF pMidPoint = new PointF();
            face.getMidPoint(pMidPoint);
            float x = getTargetWidth(face.eyesDistance(), ratio);
            // Preview x is mirrored against preview height before scaling, so height 480 and
            // midpoint x 300 give 180 before the ratio is applied.
            float point = (preview_height - pMidPoint.x) * ratio;
            result = Math.round(point - (x / 2.0f));
            if (result < 0) {
                Log.e(TAG, "getCaptureTokenY: result less then 0 " + Integer.toString(result));
                result = 0;
            }
        }
        return result;
    }

    /**
     * x is the origin from getCaptureTokenX, and the width is cut back so that x + width does not
     * pass capture_width.
     */
    public int getCaptureTokenWidth(Face face, int x) {
        int result = 0;
        float ratio = getCaptureToPreviewXratio();
        if (face == null) {
            result = 0;
        } else {
            result = (int)(getTargetWidth(face.eyesDistance(), ratio));
            if ((x + result) > capture_width) {
                result = (capture_width - x);
            }
        }
        return result;
    }

    public int getCaptureTokenHeight(Face face, int y) {
        int result = 0;
        float ratio = getCaptureToPreviewYratio();
        if (face == null) {
            result = 0;
        } else {
            // The crop is 1.3 times as tall as the shared width, then cut back so that y + height
            // does not pass capture_height.
            result = (int)(1.3 * getTargetWidth(face.eyesDistance(), ratio));
            if ((y + result) > capture_height) {
                result = (capture_height - y);
            }
        }
        return result;
    }

    /**
     * Both coordinates come from height alone, as (0.5h, 0.6h), so point and width do not affect
     * the result.
     */
    public PointF getCaptureTokenTranslatedPoint(PointF point, float width, float height) {
        PointF translated = new PointF();
        translated.x = height * .5f;
        translated.y = height * .6f;
        return translated;
    }

    public float getCaptureTokenTranslatedDistance(float width, float height) {
        return height * .25f;
    }

    public void setFaceArray(Face[] array) {
        mFaces = array;
    }

    public int getTargetFaceIndex() {
        return targetFaceIndex;
    }

    public Face getTargetFace() {
        return targetFace;
    }

    public void selectTarget() {
        Log.v(TAG, "selectTarget");
        int bestFaceIndex = -1;
        // Starts at the squared distance from the centre to a corner, using integer halves, so
        // only a face strictly closer than that can win. On a tie the earlier index is kept.
        float bestDist = ((preview_width / 2) * (preview_width / 2)) + ((preview_height / 2) * (preview_height / 2));
        for (int i = 0; i < mFaces.length; i++) {
            if (mFaces[i] != null) {
                mFaces[i].getMidPoint(mMidpoint);
                if ( mMidpoint != null ) {
                    // Midpoint x is compared with half the preview height and y with half the
                    // width, matching the crosswise axes of the ratio getters.
                    float xdelta = Math.abs(mMidpoint.x - (preview_height / 2));
                    float ydelta = Math.abs(mMidpoint.y - (preview_width / 2));
                    float dist = (xdelta * xdelta) + (ydelta * ydelta);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestFaceIndex = i;
                    }
                }
            }
        }
        if ( bestFaceIndex != -1) {
            targetFace = mFaces[bestFaceIndex];
            targetFaceIndex = bestFaceIndex;
        }
    }

    /**
     * Shared crop width is 4 eye distances scaled by the ratio, so 20 * 4 * 2 = 160.
     */
    private float getTargetWidth(float eyesDist, float ratio) {
        return eyesDist * 4 * ratio; 
    }

    /**
     * Interest box edges extend 35% of the width to each side, 40% above and 50% below the
     * midpoint, so a width of 100 gives a box 70 wide and 90 tall.
     */
    public float getInterestLeft(PointF midPoint, float eyesDist, float ratio) {
        float w = getTargetWidth(eyesDist, ratio);
        float left = midPoint.x * ratio;
        left -= (w * 0.35f);    // 35%
        return left;
    }

    public float getInterestRight(PointF midPoint, float eyesDist, float ratio)
    {
        float w = getTargetWidth(eyesDist, ratio);
        float right = midPoint.x * ratio;
        right += (w * 0.35f);   // 35%
        return right;
    }

    public float getInterestTop(PointF midPoint, float eyesDist, float ratio)
    {
        float w = getTargetWidth(eyesDist, ratio);
        float top = midPoint.y * ratio;
        top -= (w * 0.4f);  // 40%
        return top;
    }

    public float getInterestBottom(PointF midPoint, float eyesDist, float ratio)
    {
        float w = getTargetWidth(eyesDist, ratio);
        float bot = midPoint.y * ratio;
        bot += (w * 0.5f);  // 50%
        return bot;
    }

    /**
     * Token box edges extend 50% to each side, 60% above and 75% below, so a width of 100 gives a
     * box 100 wide and 135 tall.
     */
    public float getTokenLeft(PointF midPoint, float eyesDist, float ratio) 
    {
        float w = getTargetWidth(eyesDist, ratio);
        float left = midPoint.x * ratio;
        left -= (w * 0.5f);    // 50%    
        return left;
    }

    public float getTokenRight(PointF midPoint, float eyesDist, float ratio)
    {
        float w = getTargetWidth(eyesDist, ratio);
        float right = midPoint.x * ratio;
        right += (w * 0.5f);   // 50%
        return right;
    }

    public float getTokenTop(PointF midPoint, float eyesDist, float ratio)
    {
        float w = getTargetWidth(eyesDist, ratio);
        float top = midPoint.y * ratio;
        top -= (w * 0.6f);  // 60%
        return top;
    }

    public float getTokenBottom(PointF midPoint, float eyesDist, float ratio) 
    {
        float w = getTargetWidth(eyesDist, ratio);
        float bot = midPoint.y * ratio;
        bot += (w * 0.75f);  // 75%
        return bot;
    }

    /**
     * This is a non-static inner class, so creating one needs a FaceCropping instance.
     */
    public class TargetRectangle {
        public Float mLeft;
        public Float mRight;
        public Float mTop;
    	public Float mBottom;

        public TargetRectangle() {
        	this.mLeft = 0.0f;
        	this.mRight = 0.0f;
        	this.mTop = 0.0f;
        	this.mBottom = 0.0f;
        }
    }

}
