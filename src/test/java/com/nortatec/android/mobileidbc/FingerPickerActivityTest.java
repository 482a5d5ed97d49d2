/*
 * Opens FingerPickerActivity with the same intent extras its callers pass: instructions, minimum
 * and maximum counts, current fingers and allowed fingers. The tests check what it enables,
 * preselects, refuses and returns. Validation runs in btnOK_Click. When the checked count is out
 * of range it shows an alert and stays open; once the count fits it finishes with RESULT_OK and a
 * Fingers extra.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the finger picker as MainActivity and LoginActivity open it. */
@RunWith(RobolectricTestRunner.class)
public class FingerPickerActivityTest {
    /**
     * Builds the activity through setup(), so onCreate has read the extras before the test looks
     * at the boxes.
     */
    private static FingerPickerActivity open(int iMin, int iMax, String sFingers, String sAllowed) {
        Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), FingerPickerActivity.class);
        oIntent.putExtra("Instructions", "Pick:");
        oIntent.putExtra("NumFingersMin", iMin);
        oIntent.putExtra("NumFingersMax", iMax);
        oIntent.putExtra("Fingers", sFingers);
        oIntent.putExtra("AllowedFingers", sAllowed);
        return Robolectric.buildActivity(FingerPickerActivity.class, oIntent).setup().get();
    }

    private static CheckBox box(Activity oActivity, int iId) {
        return oActivity.findViewById(iId);
    }

    @Test
    public void allowedFingersPreselectionCountsAndOrder() {
        // The allowed list includes a leading space (" RI") and an unknown code (XX). LM is among
        // the current fingers but is not allowed.
        FingerPickerActivity oPicker = open(2, 2, "RI,LM", "RT, RI,LT,XX");
        assertTrue(box(oPicker, R.id.chkRightIndex).isEnabled());
        assertTrue(box(oPicker, R.id.chkLeftThumb).isEnabled());
        // LM is not allowed, so its box is disabled.
        assertFalse(box(oPicker, R.id.chkLeftMiddle).isEnabled());
        assertTrue(box(oPicker, R.id.chkRightIndex).isChecked());
        assertFalse("not allowed, so not preselected", box(oPicker, R.id.chkLeftMiddle).isChecked());

        // One finger is checked against a minimum of 2, so the first alert appears.
        oPicker.btnOK_Click(null);
        assertEquals("You must select at least 2 finger(s).", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // RI, LT and RT are now checked: three against a maximum of 2.
        box(oPicker, R.id.chkLeftThumb).performClick();
        box(oPicker, R.id.chkRightThumb).performClick();
        oPicker.btnOK_Click(null);
        assertEquals("You may select no more than 2 finger(s).", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(oPicker.isFinishing());

        // Unchecking RT leaves two fingers, which is within range.
        box(oPicker, R.id.chkRightThumb).performClick();
        oPicker.btnOK_Click(null);
        assertTrue(oPicker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(oPicker).getResultCode());
        // The result is LT,RI, not the click order of RI followed by LT.
        assertEquals("LT,RI", shadowOf(oPicker).getResultIntent().getStringExtra("Fingers"));
    }

    @Test
    public void singleChoiceWhenOneFingerAndCancel() {
        FingerPickerActivity oPicker = open(1, 1, "RI", "RI,LI");
        // With a maximum of 1, clicking another finger moves the single check rather than adding a
        // second one.
        box(oPicker, R.id.chkLeftIndex).performClick();
        assertFalse(box(oPicker, R.id.chkRightIndex).isChecked());
        assertTrue(box(oPicker, R.id.chkLeftIndex).isChecked());

        oPicker.btnCancel_Click(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oPicker).getResultCode());
        // Cancel returns a result intent that carries no Fingers extra.
        assertFalse(shadowOf(oPicker).getResultIntent().hasExtra("Fingers"));

        // Builds a fresh activity, because the first one has finished.
        FingerPickerActivity oUp = open(1, 1, "RI", "RI,LI");
        // Up goes through the support library's NavUtils to the parent, MainActivity
        assertTrue(oUp.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), oUp.getParentActivityIntent().getComponent().getClassName());
    }
}
