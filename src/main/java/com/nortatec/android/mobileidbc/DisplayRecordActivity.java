/*
 * Shows a stored transaction's header, then fetches each of its hit records from the server and
 * lists each record's prompt and value pairs. Hits are requested one by one with the transaction's
 * search key, numbered from 1 to its total hit count. The first failed request ends the text with
 * the server's error. The text is built on a background task and set on the TextView only in
 * onPostExecute.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSSearchResultDataReturnObj;

/**
 * A transaction and the data of each of its hit records, as the server returns them. Under "No CJIS Data"
 * only the prompts are shown, not the values.
 */
public class DisplayRecordActivity extends Activity {
    private TextView m_txtRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_record);

        m_txtRecord = (TextView) findViewById(R.id.txtRecord);
        // The whole launching intent goes to the task, which reads URL, the No CJIS Data flag and
        // the serialized Transaction from it.
        new RecordTask().execute(getIntent());
    }

    private class RecordTask extends AsyncTask<Intent, Void, String> {
        @Override
        protected String doInBackground(Intent... aIntents) {
            String sURL = aIntents[0].getStringExtra("URL");
            boolean bNoCJISData = aIntents[0].getBooleanExtra("No CJIS Data", false);
            Transaction oTransaction = (Transaction) aIntents[0].getSerializableExtra("Transaction");

            String sText = "Moniker: " + oTransaction.getMoniker() + "\nDescription: " + oTransaction.getDescription()
                    + "\nCaptured: " + DateFormat.format("M/d HH:mm", oTransaction.getDTCaptured()) + "\n";
            FPS oFPS = new FPS(sURL);
            // A hit count of 0 skips the loop and shows only the header.
            for (int iHitId = 1; iHitId <= oTransaction.getTotalHitCount(); iHitId++) {
                FPSSearchResultDataReturnObj oData = new FPSSearchResultDataReturnObj();
                oData.setReferenceId(oTransaction.getSearchKey());
                oData.setHitId(iHitId);
                // Any nonzero return counts as failure; hits already fetched stay in the text
                // ahead of the error.
                if (oFPS.SearchResultDataReturn(oData) != 0) {
                    return sText + "\nError: " + oFPS.LastError();
                }
                sText += "\nHit " + iHitId + "\n";
                for (int i = 0; i < oData.getNumDataItems(); i++) {
                    // Prompts and values are paired by index up to getNumDataItems.
                    sText += oData.getDataPrompts()[i] + ": " + (bNoCJISData ? "" : oData.getDataVals()[i]) + "\n";
                }
            }
            return sText;
        }

        @Override
        protected void onPostExecute(String sText) {
            m_txtRecord.setText(sText);
        }
    }
}
