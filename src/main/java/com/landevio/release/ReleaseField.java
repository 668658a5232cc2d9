package com.landevio.release;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReleaseField {
	public String sField = "";
	public boolean bVisible = false;
	public boolean bRequired = false;
	public boolean bRequired2Sign = false;
	public String sButtonText = "";
	public String sHint = "";
	
	public ReleaseField(String sField, boolean bVisible, boolean bRequired, boolean bRequired2Sign, String sButtonText, String sHint) {
		this.sField = sField;
		this.bVisible = bVisible;
		this.bRequired = bRequired;
		this.bRequired2Sign = bRequired2Sign;
		this.sButtonText = sButtonText;
		this.sHint = sHint;
	}
	
	/**
	 * The field is visible, required and required-to-sign only when the template matches the
	 * "either" pattern for sField.
	 */
	public ReleaseField(ReleaseActivity ra, String sField, int idBtnString, boolean money) {
		Pattern p = Pattern.compile(String.format(ra.getString(R.string.regex_field_either),sField));
		Matcher m = p.matcher(ra.sTemplateText);
		boolean vis = m.find();
		this.sField = sField;
		this.bVisible = vis;
		this.bRequired = vis;
		this.bRequired2Sign = vis;
		if (vis) {
			// If the template gives a custom caption, the button text runs from the end of that
			// match up to the next "]". A caption with no "]" after it is not matched.
			Pattern p2 = Pattern.compile(String.format(ra.getString(R.string.regex_field_up_to_caption),sField));
			Matcher m2 = p2.matcher(ra.sTemplateText);
			if (m2.find()) {
				String s = ra.sTemplateText.substring(m2.end());
				Log.d("RL-Release", String.format("ReleaseField() field using custom caption: %s",s));
				this.sButtonText = s.substring(0, s.indexOf("]"));
			} else {
				this.sButtonText = ra.getString(idBtnString);
			}
			
			// append the currency symbol to money fields
			if (money && (ra.rla.sCurrency.trim().length() > 0)) {
				sButtonText += "(" + ra.rla.sCurrency + ")";
			}
		}
	}

	// leaves all fields at their defaults
	public ReleaseField(ReleaseActivity ra, String sField, String sBtnString, boolean money) {
	}
}
