/*
 * Lets the user choose one review status and edit a comment for a Transaction, then hands the
 * changed Transaction back. onCreate builds one radio button for each entry of two parallel intent
 * arrays: the status values and their descriptions. It checks the button whose value equals the
 * transaction's current status. btnOK_Click turns the checked button's id back into that value,
 * stores it and the comment, and returns the transaction. Cancel returns RESULT_CANCELED with no
 * transaction.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The review of a hit: one of the review statuses and a comment. Transaction, ReviewStatusVals,
 * ReviewStatusDescriptions and NumReviewStatusValues in; the Transaction with ReviewStatusVal and
 * ReviewComment out.
 */
public class ReviewActivity extends Activity {
    private Transaction m_oTransaction;
    /**
     * Parallel to the descriptions: index i holds the value of the button whose id is i + 1.
     */
    private int[] m_iReviewStatusVals;
    private RadioGroup m_rgReviewStatus;
    private EditText m_txtReviewComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        Intent oIntent = getIntent();
        m_oTransaction = (Transaction) oIntent.getSerializableExtra("Transaction");
        m_iReviewStatusVals = oIntent.getIntArrayExtra("ReviewStatusVals");
        String[] sDescriptions = oIntent.getStringArrayExtra("ReviewStatusDescriptions");
        // The loop runs this many times, so both arrays must hold at least this many entries. A
        // missing extra gives 0 and no buttons.
        int iNumValues = oIntent.getIntExtra("NumReviewStatusValues", 0);

        m_rgReviewStatus = (RadioGroup) findViewById(R.id.rgReviewStatus);
        for (int i = 0; i < iNumValues; i++) {
            RadioButton oButton = new RadioButton(this);
            // Ids start at 1 because getCheckedRadioButtonId returns -1 when nothing is checked.
            // Id minus one is therefore the array index: the third button, id 3, maps to
            // m_iReviewStatusVals[2].
            oButton.setId(i + 1);
            oButton.setText(sDescriptions[i]);
            m_rgReviewStatus.addView(oButton);
            // When no value matches, for example a transaction still at its initial status, no
            // button is checked and OK asks for a choice.
            if (m_iReviewStatusVals[i] == m_oTransaction.getReviewStatusVal()) {
                m_rgReviewStatus.check(i + 1);
            }
        }
        m_txtReviewComment = (EditText) findViewById(R.id.txtReviewComment);
        m_txtReviewComment.setText(m_oTransaction.getReviewComment());
    }

    public void btnOK_Click(View view) {
        int iChecked = m_rgReviewStatus.getCheckedRadioButtonId();
        if (iChecked < 1) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "Select a review status.");
            return;
        }
        // Reverses the id offset set in onCreate.
        m_oTransaction.setReviewStatusVal(m_iReviewStatusVals[iChecked - 1]);
        m_oTransaction.setReviewComment(m_txtReviewComment.getText().toString());
        Intent oIntent = new Intent();
        oIntent.putExtra("Transaction", m_oTransaction);
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
