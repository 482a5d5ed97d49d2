/*
 * Shows the transaction passed in the Transaction extra: each finger's two-character label from
 * Common with the image decoded from its BMP path, plus the photo when its file exists. decodeFile
 * reads the file's content whatever its extension, so the PNG data that ScannerCaptureBC writes
 * under these names decodes. An unreadable file decodes to null, which leaves that image view
 * empty.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * A transaction's two finger images with their finger labels, and its photo when it has one.
 */
public class ViewPrintsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_prints);

        Transaction oTransaction = (Transaction) getIntent().getSerializableExtra("Transaction");
        ((TextView) findViewById(R.id.txtFinger1)).setText(Common.getFingerLabelTwoCharacter(oTransaction.getFinger1()));
        ((ImageView) findViewById(R.id.imgFinger1)).setImageBitmap(BitmapFactory.decodeFile(oTransaction.getFinger1FileNameBMP()));
        ((TextView) findViewById(R.id.txtFinger2)).setText(Common.getFingerLabelTwoCharacter(oTransaction.getFinger2()));
        ((ImageView) findViewById(R.id.imgFinger2)).setImageBitmap(BitmapFactory.decodeFile(oTransaction.getFinger2FileNameBMP()));
        // isFile is false for a missing path or a directory, so the photo view keeps whatever the
        // layout gives it.
        if (new File(oTransaction.getAssociationFrontViewFileName()).isFile()) {
            ((ImageView) findViewById(R.id.imgPhoto)).setImageBitmap(BitmapFactory.decodeFile(oTransaction.getAssociationFrontViewFileName()));
        }
    }
}
