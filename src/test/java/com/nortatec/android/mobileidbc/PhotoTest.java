/*
 * Follows one Capture One with the photo option from start to finish. The association screen turns
 * on photo capture, the photo preview receives a face and a picture, and the file it writes is
 * compared with the crop FaceCropping computes for the same sizes. The capture then passes through
 * the scanner to a saved row, and View Prints must show the photo alongside the prints.
 */
package com.nortatec.android.mobileidbc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.mmm.cogent.androidsdk.bc.BlueCheck;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 12: Capture One with "capture photo" through the face photo screen to View Prints. */
public class PhotoTest extends AppHarness {
    @Test
    public void thePhotoIsCroppedToTheFaceAndFollowsTheTransaction() throws Exception {
        MainActivity oMain = mainScreen();
        oMain.btnCaptureOne_Click(null);
        AssociationActivity oAssociation = next(oMain, AssociationActivity.class);
        ((CheckBox) oAssociation.findViewById(R.id.chkCapturePhoto)).setChecked(true);
        oAssociation.btnOK_Click(null);
        back(oMain, oAssociation);
        // The photo checkbox choice is kept in preferences.
        assertEquals(true, m_oPrefs.getCaptureAssociationPhoto());

        CapturePhotoPreviewActivity oPhoto = next(oMain, CapturePhotoPreviewActivity.class);
        FaceCropping oExpected = new FaceCropping(1);
        android.hardware.Camera.Size oPreview = android.hardware.Camera.open().getParameters().getPreviewSize();
        // x takes half the preview height and y takes half the width, which places the face at the
        // preview centre, as FaceCroppingTest does.
        FaceDetector.Face oFace = FaceCroppingTest.face(oPreview.height / 2f, oPreview.width / 2f, 10);
        oPhoto.onFaces(new FaceDetector.Face[]{oFace});
        // A blank 1280x960 JPEG is handed over as the taken picture.
        Bitmap oPicture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream oJpeg = new ByteArrayOutputStream();
        oPicture.compress(Bitmap.CompressFormat.JPEG, 90, oJpeg);
        oPhoto.onPictureTaken(oJpeg.toByteArray(), null);
        // The preview activity names the written file in its own intent's jpg extra.
        String sFile = oPhoto.getIntent().getStringExtra("jpg");
        Bitmap oWritten = BitmapFactory.decodeFile(sFile);
        // A fresh FaceCropping given the same preview and capture sizes yields the expected crop
        // size.
        oExpected.setPreviewSize(oPreview.width, oPreview.height);
        oExpected.setCaptureSize(1280, 960);
        int x = oExpected.getCaptureTokenX(oFace);
        assertEquals(oExpected.getCaptureTokenWidth(oFace, x), oWritten.getWidth());
        assertEquals(oExpected.getCaptureTokenHeight(oFace, oExpected.getCaptureTokenY(oFace)), oWritten.getHeight());
        org.junit.Assert.assertTrue("cropped", oWritten.getWidth() < 1280 && oWritten.getHeight() < 960);
        back(oMain, oPhoto);

        ScannerCaptureBC oScanner = next(oMain, ScannerCaptureBC.class);
        // The relative path is resolved against the test's working directory.
        BlueCheck.place(Files.readAllBytes(new File("../shared/wsq/fp-9.wsq").toPath()), Files.readAllBytes(new File("../shared/wsq/fp-11.wsq").toPath()));
        back(oMain, oScanner);
        waitFor("the row", () -> oMain.getListView().getAdapter() != null && oMain.getListView().getAdapter().getCount() == 1);
        contextItem(oMain, R.id.action_viewprints, 0);
        // The View Prints intent is taken from the main screen and the activity is built from it
        // by hand.
        ViewPrintsActivity oPrints = Robolectric.buildActivity(ViewPrintsActivity.class, shadowOf(oMain).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) oPrints.findViewById(R.id.imgPhoto)).getDrawable());
    }
}
