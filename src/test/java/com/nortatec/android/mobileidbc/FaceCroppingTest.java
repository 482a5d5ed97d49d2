/*
 * Checks how FaceCropping picks its target face and clips its crop. The FaceDetector.Face objects
 * are built by reflection, so no image or detector run is needed. select() sets the preview size,
 * loads the faces, clears any earlier target with initCapture and then picks a target; the tests
 * rely on that order.
 */
package com.nortatec.android.mobileidbc;

import android.media.FaceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Job 12: the rules the face crop rests on, with faces made here (preview 640x480, centre x 240, y 320). */
@RunWith(RobolectricTestRunner.class)
public class FaceCroppingTest {
    /**
     * allocateInstance creates the Face without running any constructor, then reflection writes
     * its private midpoint and eye-distance fields. PhotoTest reuses this helper.
     */
    static FaceDetector.Face face(float fX, float fY, float fEyes) throws Exception {
        Field oUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        oUnsafe.setAccessible(true);
        FaceDetector.Face oFace = (FaceDetector.Face) ((sun.misc.Unsafe) oUnsafe.get(null)).allocateInstance(FaceDetector.Face.class);
        String[] aNames = {"mMidPointX", "mMidPointY", "mEyesDist"};
        float[] aValues = {fX, fY, fEyes};
        for (int i = 0; i < 3; i++) {
            Field oField = FaceDetector.Face.class.getDeclaredField(aNames[i]);
            oField.setAccessible(true);
            oField.setFloat(oFace, aValues[i]);
        }
        return oFace;
    }

    /**
     * The array length sizes the FaceCropping, and entries may be null.
     */
    private static FaceCropping select(FaceDetector.Face... aFaces) {
        FaceCropping oCropping = new FaceCropping(aFaces.length);
        oCropping.setPreviewSize(640, 480);
        oCropping.setFaceArray(aFaces);
        oCropping.initCapture();
        oCropping.selectTarget();
        return oCropping;
    }

    @Test
    public void theFaceNearestTheCentreWinsWithinTheHalfDiagonalLowerIndexOnATie() throws Exception {
        FaceDetector.Face oCentre = face(240, 320, 40);
        // face(100,100) is about 261 pixels from the centre and the centred face is 0 pixels away,
        // so index 2 wins; the null at index 1 is passed over.
        assertSame(oCentre, select(face(100, 100, 40), null, oCentre).getTargetFace());
        assertEquals(2, select(face(100, 100, 40), null, oCentre).getTargetFaceIndex());
        // The distance from (0,0) to the centre is sqrt(240² + 320²) = 400. That is exactly half
        // the 800-pixel diagonal of 640x480, and a face at exactly that distance counts as out.
        assertNull("on the half-diagonal is out", select(face(0, 0, 40)).getTargetFace());
        // Both faces are 10 pixels from the centre, so the lower index, 0, wins the tie.
        assertEquals(0, select(face(250, 320, 40), face(230, 320, 40)).getTargetFaceIndex());
    }

    @Test
    public void aPassWithNoFaceKeepsNoTargetAfterInitCapture() throws Exception {
        FaceDetector.Face[] aFaces = {face(240, 320, 40)};
        FaceCropping oCropping = select(aFaces);
        // Emptying the array in place lets the same FaceCropping see a pass with no face.
        aFaces[0] = null;
        oCropping.selectTarget();
        assertEquals("without initCapture the old target stays", 0, oCropping.getTargetFaceIndex());
        oCropping.initCapture();
        oCropping.selectTarget();
        assertNull(oCropping.getTargetFace());
        assertEquals(-1, oCropping.getTargetFaceIndex());
    }

    @Test
    public void theCropIsClippedAtTheCaptureEdges() throws Exception {
        FaceDetector.Face oFace = face(240, 600, 50);
        FaceCropping oCropping = select(oFace);
        // The capture is twice the preview size in each direction.
        oCropping.setCaptureSize(1280, 960);
        int x = oCropping.getCaptureTokenX(oFace);
        assertEquals(960, x);
        // 960 + 320 = 1280, so the width stops at the capture's right edge.
        assertEquals(320, oCropping.getCaptureTokenWidth(oFace, x));
        FaceDetector.Face oLow = face(10, 320, 50);
        int y = oCropping.getCaptureTokenY(oLow);
        assertEquals(740, y);
        // 740 + 220 = 960, so the height stops at the capture's bottom edge.
        assertEquals(220, oCropping.getCaptureTokenHeight(oLow, y));
        // Faces near the opposite edges get an origin of 0, at the start of the capture.
        assertEquals(0, oCropping.getCaptureTokenX(face(240, 10, 50)));
        assertEquals(0, oCropping.getCaptureTokenY(face(470, 320, 50)));
    }
}
