/*
 * Lets the user choose fingers by two-letter codes, each tied to one checkbox, such as LT for the
 * left thumb and RL for the right little finger, and returns the choice to the calling activity.
 * onCreate reads the allowed codes, the preselected codes and the min/max counts from Intent
 * extras. It enables only the allowed checkboxes, then ticks the preselected ones. When both
 * limits are 1, chkFinger_Click keeps the boxes mutually exclusive. btnOK_Click joins the ticked
 * codes into a comma-separated string, checks the count against the limits and returns it as the
 * Fingers extra with RESULT_OK.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class FingerPickerActivity extends Activity {
	private CheckBox m_chkLeftThumb;
	private CheckBox m_chkLeftIndex;
	private CheckBox m_chkLeftMiddle;
	private CheckBox m_chkLeftRing;
	private CheckBox m_chkLeftLittle;
	private CheckBox m_chkRightThumb;
	private CheckBox m_chkRightIndex;
	private CheckBox m_chkRightMiddle;
	private CheckBox m_chkRightRing;
	private CheckBox m_chkRightLittle;
	
	/**
	 * The selection count limits come from the NumFingersMin and NumFingersMax extras, with
	 * defaults 1 and 2, and are enforced only in btnOK_Click.
	 */
	private int m_iNumFingersMin = 0;
	private int m_iNumFingersMax = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_picker);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		m_chkLeftThumb = (CheckBox) findViewById(R.id.chkLeftThumb);
		m_chkLeftIndex = (CheckBox) findViewById(R.id.chkLeftIndex);
		m_chkLeftMiddle = (CheckBox) findViewById(R.id.chkLeftMiddle);
		m_chkLeftRing = (CheckBox) findViewById(R.id.chkLeftRing);
		m_chkLeftLittle = (CheckBox) findViewById(R.id.chkLeftLittle);
		m_chkRightThumb = (CheckBox) findViewById(R.id.chkRightThumb);
		m_chkRightIndex = (CheckBox) findViewById(R.id.chkRightIndex);
		m_chkRightMiddle = (CheckBox) findViewById(R.id.chkRightMiddle);
		m_chkRightRing = (CheckBox) findViewById(R.id.chkRightRing);
		m_chkRightLittle = (CheckBox) findViewById(R.id.chkRightLittle);

		Intent oIntent = getIntent();

		// Instructions, AllowedFingers and Fingers are dereferenced without null checks, so the
		// caller must supply all three. An empty Instructions string keeps the layout's own text.
		String sInstructions = oIntent.getStringExtra("Instructions");
		if (!sInstructions.isEmpty()){
			TextView txtInstructions = (TextView) findViewById(R.id.txtInstructions);
			txtInstructions.setText(sInstructions);
		}

		m_iNumFingersMin = oIntent.getIntExtra("NumFingersMin", 1);
		m_iNumFingersMax = oIntent.getIntExtra("NumFingersMax", 2);
		
		String sAllowedFingers = oIntent.getStringExtra("AllowedFingers");

		String sFingers = oIntent.getStringExtra("Fingers");
		
		// Every box is disabled first so that only codes named in AllowedFingers end up
		// selectable. This has to run before the Fingers loop, which checks isEnabled.
		m_chkLeftThumb.setEnabled(false);
		m_chkLeftIndex.setEnabled(false);
		m_chkLeftMiddle.setEnabled(false);
		m_chkLeftRing.setEnabled(false);
		m_chkLeftLittle.setEnabled(false);
		m_chkRightThumb.setEnabled(false);
		m_chkRightIndex.setEnabled(false);
		m_chkRightMiddle.setEnabled(false);
		m_chkRightRing.setEnabled(false);
		m_chkRightLittle.setEnabled(false);

		// Codes are split on commas and trimmed, so "LT, RI" works. Matching is case-sensitive,
		// and unknown or repeated codes are ignored.
		String[] aAllowedFingers = sAllowedFingers.split(",");
		int i;
		for (i = 0; i < aAllowedFingers.length; i++) {
			String sAllowedFinger = aAllowedFingers[i].trim();
			switch (sAllowedFinger) {
				case ("LT"):
					m_chkLeftThumb.setEnabled(true);
					break;
					
				case ("LI"):
					m_chkLeftIndex.setEnabled(true);
					break;
					
				case ("LM"):
					m_chkLeftMiddle.setEnabled(true);
					break;
					
				case ("LR"):
					m_chkLeftRing.setEnabled(true);
					break;
					
				case ("LL"):
					m_chkLeftLittle.setEnabled(true);
					break;
					
				case ("RT"):
					m_chkRightThumb.setEnabled(true);
					break;
					
				case ("RI"):
					m_chkRightIndex.setEnabled(true);
					break;
					
				case ("RM"):
					m_chkRightMiddle.setEnabled(true);
					break;
					
				case ("RR"):
					m_chkRightRing.setEnabled(true);
					break;
					
				case ("RL"):
					m_chkRightLittle.setEnabled(true);
					break;
					
				default:
					break;
			}
		}
		
		// Preselection only ticks enabled boxes, so a code in Fingers that is not also in
		// AllowedFingers is dropped without notice.
		String[] aFingers = sFingers.split(",");
		for (i = 0; i < aFingers.length; i++) {
			String sFinger = aFingers[i].trim();
			switch (sFinger) {
				case ("LT"):
					if (m_chkLeftThumb.isEnabled()) {
						m_chkLeftThumb.setChecked(true);
					}
					break;
					
				case ("LI"):
					if (m_chkLeftIndex.isEnabled()) {
						m_chkLeftIndex.setChecked(true);
					}
					break;
					
				case ("LM"):
					if (m_chkLeftMiddle.isEnabled()) {
						m_chkLeftMiddle.setChecked(true);
					}
					break;
					
				case ("LR"):
					if (m_chkLeftRing.isEnabled()) {
						m_chkLeftRing.setChecked(true);
					}
					break;
					
				case ("LL"):
					if (m_chkLeftLittle.isEnabled()) {
						m_chkLeftLittle.setChecked(true);
					}
					break;
					
				case ("RT"):
					if (m_chkRightThumb.isEnabled()) {
						m_chkRightThumb.setChecked(true);
					}
					break;
					
				case ("RI"):
					if (m_chkRightIndex.isEnabled()) {
						m_chkRightIndex.setChecked(true);
					}
					break;
					
				case ("RM"):
					if (m_chkRightMiddle.isEnabled()) {
						m_chkRightMiddle.setChecked(true);
					}
					break;
					
				case ("RR"):
					if (m_chkRightRing.isEnabled()) {
						m_chkRightRing.setChecked(true);
					}
					break;
					
				case ("RL"):
					if (m_chkRightLittle.isEnabled()) {
						m_chkRightLittle.setChecked(true);
					}
					break;
					
				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		switch (item.getItemId()) {
			// The action-bar Up button goes to the parent activity declared for this one rather
			// than just finishing.
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				bReturn = true;
				break;
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}
		return (bReturn);
	}

	/**
	 * Acts only when exactly one finger must be chosen. Every box except the clicked view is
	 * cleared, giving radio-button behaviour. The clicked box keeps whatever state the click gave
	 * it, so clicking a ticked box leaves no box ticked. With any other limits the method does
	 * nothing.
	 */
	public void chkFinger_Click(View view) {
		if (m_iNumFingersMin == 1 && m_iNumFingersMax == 1) {
			if (view != m_chkLeftThumb) {
				m_chkLeftThumb.setChecked(false);
			}
			if (view != m_chkLeftIndex) {
				m_chkLeftIndex.setChecked(false);
			}
			if (view != m_chkLeftMiddle) {
				m_chkLeftMiddle.setChecked(false);
			}
			if (view != m_chkLeftRing) {
				m_chkLeftRing.setChecked(false);
			}
			if (view != m_chkLeftLittle) {
				m_chkLeftLittle.setChecked(false);
			}
			if (view != m_chkRightThumb) {
				m_chkRightThumb.setChecked(false);
			}
			if (view != m_chkRightIndex) {
				m_chkRightIndex.setChecked(false);
			}
			if (view != m_chkRightMiddle) {
				m_chkRightMiddle.setChecked(false);
			}
			if (view != m_chkRightRing) {
				m_chkRightRing.setChecked(false);
			}
			if (view != m_chkRightLittle) {
				m_chkRightLittle.setChecked(false);
			}
		}
	}
	
	// This method will be called when the CANCEL button is pressed
	public void btnCancel_Click(View view){
		// The result Intent is empty, so the caller gets no Fingers extra on cancel.
		Intent oIntent = new Intent();
		setResult(RESULT_CANCELED, oIntent);
		finish();	// Close this activity and return to the caller
	}

	// This method will be called when the OK button is pressed
	public void btnOK_Click(View view){
		// iNumFingers counts the selection and also decides whether a comma goes before the next
		// code.
		int iNumFingers = 0;
		String sFingers = "";
		
		// Codes are appended in a fixed order, from left thumb to right little, not in click
		// order. For example, ticking RT and then LI yields "LI,RT" with a count of 2.
		if (m_chkLeftThumb.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "LT";
			iNumFingers += 1;
		}
		if (m_chkLeftIndex.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "LI";
			iNumFingers += 1;
		}
		if (m_chkLeftMiddle.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "LM";
			iNumFingers += 1;
		}
		if (m_chkLeftRing.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "LR";
			iNumFingers += 1;
		}
		if (m_chkLeftLittle.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "LL";
			iNumFingers += 1;
		}
		if (m_chkRightThumb.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "RT";
			iNumFingers += 1;
		}
		if (m_chkRightIndex.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "RI";
			iNumFingers += 1;
		}
		if (m_chkRightMiddle.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "RM";
			iNumFingers += 1;
		}
		if (m_chkRightRing.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "RR";
			iNumFingers += 1;
		}
		if (m_chkRightLittle.isChecked()) {
			if (iNumFingers > 0) {sFingers += ",";}
			sFingers += "RL";
			iNumFingers += 1;
		}
		
		// If the count is outside the limits, an alert is shown and the activity stays open so the
		// user can adjust. With no box ticked the string is empty and fails any minimum above 0.
		if (iNumFingers < m_iNumFingersMin) {
			Alert.showInfo(this, this.getResources().getString(R.string.app_name), "You must select at least " + m_iNumFingersMin + " finger(s).");
		}
		else if (iNumFingers > m_iNumFingersMax) {
			Alert.showInfo(this, this.getResources().getString(R.string.app_name), "You may select no more than " + m_iNumFingersMax + " finger(s).");
		}
		else {	// Meets finger count for min and max values
			Intent oIntent = new Intent();
			// The returned string has the same format as the Fingers extra read in onCreate, so it
			// can be passed back in as the preselection.
			oIntent.putExtra("Fingers", sFingers);
			setResult(RESULT_OK, oIntent);
			finish();	// Close this activity and return to the caller
		}
	}

}
