/*
 * Drives the signing step of a release: the user picks a signer (person or guardian, witness,
 * representative), views the document, ticks acknowledgement checkboxes and draws a signature, and
 * each result is written to the release row through ra.rla.dbh. onCreateView wires the buttons,
 * sizes the drawing pad and picks a starting signer, then hands off to setSignaturePad.
 * setSignaturePad is the hub: it reads the current release cursor to set captions, checkbox
 * states, the signer name and watermark, and either shows the stored signature image or readies a
 * blank SignatureView. Most database writes are followed by re-reading ra.rla.cursorRelease so
 * later reads see them. Witness name and address edits come back through onFinishDialogX from a
 * DialogXFragment.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-pad state lives in sBaseField, sSignerName and sWatermark; setSignaturePad rewrites all
 * three whenever the signer changes, and the click handlers then rely on them as the current
 * signer.
 */
public class ReleaseSignaturesFragment extends Fragment implements OnClickListener {
	static final String LOG_TAG = "RL-Signatures";
	
	/**
	 * Set from getActivity in onCreateView; all database access and shared flags (boolAdult,
	 * boolFinalized, sCurrentSignaturePad) go through it.
	 */
	ReleaseActivity ra;
	
	public Button btnSaveSig = null;
	Button btnViewDocument = null, btnWitness =null;
	TextView tvWitness = null;
	CheckBox cbSigCheckBox1 = null, cbSigCheckBox2 = null ;
	TextView tvSig1 = null, tvSig2 = null;  // for use when the checkbox are setInvisible/setGone
	Button btnClearSig = null, btnShowPerson = null, btnShowWitness = null, btnShowRepresentative = null ;
	ImageView ivSignature;
	SignatureView sv = null;

	/**
	 * sBaseField holds the signer type ("person", "guardian", "witness" or "representative") and
	 * doubles as the column prefix, as in sBaseField+"_has_read" and "signature_"+sBaseField;
	 * sWatermark is the caption handed to the signature view and used in the re-sign dialog title.
	 */
	String     sWatermark = "",                                  				sBaseField = "";
	private String sSignerName = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a ReleaseActivity or this cast throws, and the release cursor must
		// already sit on a row, since the subtitle is read from it straight away.
		this.ra = (ReleaseActivity)getActivity();
		ra.getSupportActionBar().setSubtitle(ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("release_subject_text"))+": "+ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("person")));

		View v = inflater.inflate(R.layout.fragment_release_signatures, container, false);
		
		btnViewDocument = (Button) v.findViewById(R.id.btnViewDocument);
		btnViewDocument.setTypeface(ra.rla.faceBold);
		btnViewDocument.setOnClickListener(this);		
		if(ra.rla.boolDisplayLarge) btnViewDocument.setTextSize(22);
		
	    btnSaveSig = (Button) v.findViewById(R.id.btnSaveSignature);  
	    btnSaveSig.setOnClickListener(this);
	    	btnSaveSig.setTypeface(ra.rla.faceBold);
	    btnClearSig = (Button) v.findViewById(R.id.btnClearSignature);
		btnClearSig.setOnClickListener(this);
			btnClearSig.setTypeface(ra.rla.faceBold);
		btnShowPerson = (Button) v.findViewById(R.id.btnShowPerson);
		btnShowPerson.setOnClickListener(this);
			btnShowPerson.setTypeface(ra.rla.faceBold);
		    // A minor's release labels this button with the guardian string; an adult's uses the
		    // release's subject text.
		    btnShowPerson.setText(!ra.boolAdult?getString(R.string.guardian):ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("release_subject_text")));
		btnShowWitness = (Button) v.findViewById(R.id.btnShowWitness);
		btnShowWitness.setOnClickListener(this);
			btnShowWitness.setTypeface(ra.rla.faceBold);
		btnShowRepresentative = (Button) v.findViewById(R.id.btnShowRepresentative);
			btnShowRepresentative.setOnClickListener(this);
			btnShowRepresentative.setTypeface(ra.rla.faceBold);
			btnShowRepresentative.setText(ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("representative_button_text")));

//	Need to fiddle button margins on larger displays
	    MarginLayoutParams mlp = null;
	    if(!ra.rla.boolDisplaySmall) {
		    // On screens that are not small, one set of margin params is shared by all three
		    // selector buttons. On small screens mlp stays null and the buttons keep their own
		    // params.
		    mlp = (MarginLayoutParams)btnShowPerson.getLayoutParams();
		    // These margins are set in raw pixels, not scaled by display density.
		    mlp.topMargin = 8 ; mlp.leftMargin = 2 ; mlp.bottomMargin = 8 ; mlp.rightMargin = 2 ;			
	    }

// Hide the <person> button if neither a person nor a guardian signature is required
	    btnShowPerson.setVisibility(ra.boolPersonSignatureRequired || ra.boolGuardianSignatureRequired ?View.VISIBLE:View.GONE);
	    // The one person button serves both the person and guardian pads, so it shows when either
	    // signature is required.
	    if(mlp!=null) btnShowPerson.setLayoutParams(mlp);
		btnShowRepresentative.setVisibility(ra.boolRepresentativeSignatureRequired?View.VISIBLE:View.GONE);
		    if(mlp!=null) btnShowRepresentative.setLayoutParams(mlp);
		btnShowWitness.setVisibility(ra.boolWitnessRequired?View.VISIBLE:View.GONE);
		    if(mlp!=null) btnShowWitness.setLayoutParams(mlp);

		cbSigCheckBox1 = (CheckBox) v.findViewById(R.id.cbSigCheckBox1);
			cbSigCheckBox2 = (CheckBox) v.findViewById(R.id.cbSigCheckBox2);
		tvSig1 = (TextView) v.findViewById(R.id.tvSig1);
			tvSig2 = (TextView) v.findViewById(R.id.tvSig2); 
			// With checkboxes in use they take the clicks and the plain text views are hidden;
			// otherwise the checkboxes are hidden and setSignaturePad puts the captions into
			// tvSig1 and tvSig2 instead.
			if(!ra.rla.bHideDocumentCheckboxes) {
		    	cbSigCheckBox1.setOnClickListener(this);
		    	cbSigCheckBox2.setOnClickListener(this);
		    	tvSig1.setVisibility(View.GONE);
				tvSig2.setVisibility(View.GONE);
			}				
		    else {
	    		cbSigCheckBox1.setVisibility(View.GONE);
	    		cbSigCheckBox2.setVisibility(View.GONE);		    	
	    	}
		
		btnWitness     = (Button) v.findViewById(R.id.btnWitness);
			btnWitness.setOnClickListener(this);
			btnWitness.setTypeface(ra.rla.faceBold);
	    tvWitness = (TextView) v.findViewById(R.id.tvWitness); 
	    	tvWitness.setText(ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("witness")));
	    	
	    btnViewDocument.setText("View "+ra.sDocumentType);
		
		ivSignature = (ImageView) v.findViewById(R.id.ivSignature);
		sv = (SignatureView) v.findViewById(R.id.svSignature);
		sv.setRelease(ra);
		

		        
	    // Size the signature pad according to the display
		DisplayMetrics metrics = getResources().getDisplayMetrics();		
	    int width  = metrics.widthPixels;
	    int heightPixels = metrics.heightPixels;

	    ViewGroup.LayoutParams lpSV = sv.getLayoutParams();

	    // The pad keeps a 640 by 240 density-scaled ratio. With fDensity 2.0, wDesired is 1280; on
	    // a 1080 pixel wide screen the pad gets width 1080 and height 240*2.0*1080/1280 = 405,
	    // otherwise it is 1280 by 480.
	    int wDesired = (int) (640*ra.rla.fDensity) ;
	    if(width < wDesired) {
	    	lpSV.width  = width;
	    	lpSV.height = (int)(240*ra.rla.fDensity * width/wDesired) ;
	    } else {
	    	lpSV.width  = wDesired;
	    	lpSV.height = (int) (240*ra.rla.fDensity);
	    }
	    
	    sv.setLayoutParams(lpSV);   
	// Keep the ImageView the same size as the SignatureView
	    ivSignature.setLayoutParams(lpSV);    

		// A starting pad is chosen only when the host has none yet, so a recreated view reopens
		// the pad last used; when nothing else is required it falls back to "representative".
		if(ra.sCurrentSignaturePad.length()==0) {		
			if     (ra.boolPersonSignatureRequired)        ra.sCurrentSignaturePad = "person";
			else if(ra.boolGuardianSignatureRequired)      ra.sCurrentSignaturePad = "guardian";
			else if(ra.boolWitnessRequired)                ra.sCurrentSignaturePad = "witness";
			else                                           ra.sCurrentSignaturePad = "representative";  
		}
		setSignaturePad( ra.sCurrentSignaturePad);
		
		// Runs after setSignaturePad so the witness button reflects the finalized flag on the
		// host.
		disEnableButtons();
		setHasOptionsMenu(true);
		return v;
	}

	
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the help item is handled here, by opening HelpViewer with title and text extras;
		// other items go to the superclass.
		boolean bRetval = true;
		switch(item.getItemId()) {	
		case R.id.menu_help:
			Intent dialogIntent = new Intent(ra, HelpViewer.class);
	      	  dialogIntent.putExtra("title", getString(R.string.help_signature_tab_title));
	      	  dialogIntent.putExtra("text", getString(R.string.help_signature_tab));
	      	  startActivity(dialogIntent);
			break;
			
		default:
	    	bRetval = super.onOptionsItemSelected(item);
    		break;
		}
		return(bRetval);	
	}
	

	@Override
	public void onClick(View v) {
		// Every click, checkbox or button, gives haptic feedback first.
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		if(v instanceof CheckBox) {
			// Checkbox 1 stores 1 or 0 in the current signer's _has_read column.
			if(v==cbSigCheckBox1)              ra.rla.dbh.putInteger("releases", sBaseField+"_has_read", ra.rla.iRelease_Id, cbSigCheckBox1.isChecked()?1:0);
			else if(v==cbSigCheckBox2) {
				// Checkbox 2 means over-18 for a person and legal guardian for a guardian; on
				// witness or representative pads it writes nothing. String.matches is a
				// whole-string regex match here, so "person" matches only that exact value.
				if(sBaseField.matches("person"))        ra.rla.dbh.putInteger("releases", "person_over_18", ra.rla.iRelease_Id, cbSigCheckBox2.isChecked()?1:0);
				else if(sBaseField.matches("guardian")) ra.rla.dbh.putInteger("releases", "guardian_has_legal", ra.rla.iRelease_Id, cbSigCheckBox2.isChecked()?1:0);
		    }
			// Re-read so setSignaturePad and the save checks see the new flag values.
			ra.rla.cursorRelease = ra.rla.dbh.getReleaseCursor(ra.rla.iRelease_Id);
		}
		else if(v==btnShowPerson)               setSignaturePad(ra.boolAdult?"person":"guardian");
		else if(v==btnShowWitness)              setSignaturePad("witness");
		else if(v==btnShowRepresentative)       setSignaturePad("representative");
		else if(v==btnSaveSig) {
			// Checks run in order: unticked visible checkbox 1, then, for person or guardian,
			// unticked visible checkbox 2, both keeping the "please read" message; only if both
			// pass is an empty pad reported. With checkboxes hidden only the pad check applies.
			boolean boolDoIt = true;
			String sMessage = getString(R.string.please_read_and_respond);
		    if(!ra.rla.bHideDocumentCheckboxes && cbSigCheckBox1.getVisibility()==View.VISIBLE && !cbSigCheckBox1.isChecked())  		                             						                                              boolDoIt = false;
		    else if(!ra.rla.bHideDocumentCheckboxes && (sBaseField.matches("person") || sBaseField.matches("guardian")) && cbSigCheckBox2.getVisibility()==View.VISIBLE && !cbSigCheckBox2.isChecked()) boolDoIt = false;
		    else if(!sv.bSaveable) { sMessage = getString(R.string.no_signature_detected); boolDoIt = false; }
		    if(boolDoIt) {
		    	// After saving, the cursor is re-read and the same pad is reloaded, which swaps
		    	// the drawing view for the stored image and hides the save button.
		    	sv.saveSig();
		    	ra.rla.cursorRelease = ra.rla.dbh.getReleaseCursor(ra.rla.iRelease_Id);
		        setSignaturePad(sBaseField);  
		    } else Common.SimpleAlertDialog(getActivity(),R.string.cannot_save_signature, sMessage, true);
		}
		else if(v==btnClearSig) {
			// When a stored signature is showing, clearing it needs a confirmation; otherwise only
			// the drawing pad is reset and nothing is written.
			if     (ivSignature.getVisibility() == View.VISIBLE) { 
				ra.boolFinalized = ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("status")).matches("C");
				String sMsg = "Re-Sign?";
				// An anonymous subclass is used because AlertDialog's Context constructor is
				// protected.
				AlertDialog ad = new AlertDialog(getActivity()){
					@Override
					protected void onCreate(Bundle savedInstanceState) {
				        super.onCreate(savedInstanceState);
					}
				};
				ad.setIcon(R.drawable.icon );
				ad.setTitle(sWatermark+" "+getString(R.string.signature));
				ad.setMessage(sMsg );
				ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
				        public void onClick(DialogInterface dialog, int whichButton) {
							clearSig();
				        }
				    }
				);
				// "No" does nothing; the dialog simply closes and the stored signature stays.
				ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
				        public void onClick(DialogInterface dialog, int which) {
				        }
					}
				);
				ad.show();
			}
			else sv.setsSignerTypeANDinit(sSignerName,sBaseField,sWatermark);
		}
		else if(v==btnViewDocument) {
	    	// Opening the document marks the current signer as having read it and ticks checkbox
	    	// 1, even when the checkboxes are hidden.
	    	ra.viewDocument();		
		    ra.rla.dbh.putInteger("releases", sBaseField+"_has_read", ra.rla.iRelease_Id, 1);
		    cbSigCheckBox1.setChecked(true);
		}
		
	     else if(v==btnWitness) {
		  	{
				// The witness dialog is prefilled with the current witness, or with the default
				// witness when none is set; its result returns to onFinishDialogX with which set
				// to DIALOG_WITNESS.
				Bundle args = new Bundle();
				args.putString("fragment", "signature");
			    args.putInt("which", ReleaseActivity.DIALOG_WITNESS);
			    args.putString("text", tvWitness.getText().length()==0?ra.rla.sDefaultWitness:tvWitness.getText().toString());
			    args.putString("caption", getString(R.string.witness)+" "+getString(R.string.name));
			    args.putString("inputType", "name");
			    args.putString("selector_button", getString(R.string.contacts));
			    final DialogXFragment editNameDialog = new DialogXFragment();
			    editNameDialog.setArguments(args);
			    editNameDialog.show(ra.getSupportFragmentManager(), "dialogx");
		  	}
		}
	}
	
	private void clearSig() {
		ivSignature.setVisibility(View.INVISIBLE);
		// Writing null removes the stored image for the current pad, and the cursor is re-read so
		// that later checks of the row (name lock, PDF check, setSignaturePad) see it gone.
		ra.rla.dbh.putSignature("signature_"+sBaseField, null, ra.rla.iRelease_Id);					
		ra.rla.cursorRelease = ra.rla.dbh.getReleaseCursor(ra.rla.iRelease_Id);
		// The pad is reset with the current signer so a new signature can be drawn straight away.
		sv.setsSignerTypeANDinit(sSignerName,sBaseField,sWatermark);
		btnSaveSig.setVisibility(View.VISIBLE);						
		// Checkboxes are unlocked again, since setSignaturePad locks them only while a signature
		// is stored.
		disEnableCheckboxes(true);		
		
	}

	/**
	 * Receives results from DialogXFragment; the which value picks whether text is a witness name
	 * or a witness address.
	 */
	public void onFinishDialogX(Bundle args) {
		String theNewValue = args.getString("text");
		switch(args.getInt("which"))	{
		 case ReleaseActivity.DIALOG_WITNESS:
			  boolean boolWitnessChanged;
			  // Compared before setText so the old name is still available to compare against.
			  boolWitnessChanged = !theNewValue.equals(tvWitness.getText().toString());
			  tvWitness.setText(theNewValue);
			  Common.addPrevious("witness", theNewValue, getActivity());
			  ra.rla.dbh.putString(ra, "releases", "witness", ra.rla.iRelease_Id, theNewValue);
			  sSignerName = theNewValue;
			  // Choosing the default witness copies that witness's stored address, email and phone
			  // and returns without clearing an existing signature.
			  if(theNewValue.equals(ra.rla.sDefaultWitness)) {
				  ra.rla.dbh.putString(ra, "releases", "witness_address", ra.rla.iRelease_Id, ra.rla.sDefaultWitnessAddress);
				  ra.rla.dbh.putString(ra, "releases", "witness_email", ra.rla.iRelease_Id, ra.rla.sDefaultWitnessEmail);
				  ra.rla.dbh.putString(ra, "releases", "witness_phone", ra.rla.iRelease_Id, ra.rla.sDefaultWitnessPhone);
				  setSignaturePad("witness");  
				  break;
			  } else if (boolWitnessChanged) clearSig();
			  // An address can come back with the name, for example from a contact pick; email and
			  // phone are written only when present, and no address prompt follows.
			  theNewValue = args.getString("address");
			  if(theNewValue != null){
				  ra.rla.dbh.putString(ra, "releases", "witness_address", ra.rla.iRelease_Id, theNewValue);
				  theNewValue = args.getString("email");
				  if(theNewValue != null) ra.rla.dbh.putString(ra, "releases", "witness_email", ra.rla.iRelease_Id, theNewValue);
				  theNewValue  = args.getString("phone");
				  if(theNewValue != null) ra.rla.dbh.putString(ra, "releases", "witness_phone", ra.rla.iRelease_Id, theNewValue);
				  setSignaturePad("witness");
				  break;
			  }
			  // No address came with the name, so ask for it
			  Bundle bundle = new Bundle();
			  bundle.putString("fragment","signature");					
			  bundle.putInt("which", ReleaseActivity.DIALOG_WITNESS_ADDRESS);
			  // Prefilled with the witness address stored in the current cursor row.
			  bundle.putString("text", ra.rla.dbh.getStringField("witness_address", ra.rla.cursorRelease));
			  bundle.putString("caption",getString(R.string.witness)+" "+getString(R.string.address));
			  bundle.putString("inputType", "address");
			  final DialogXFragment editNameDialog = new DialogXFragment();
			  editNameDialog.setArguments(bundle);
			  editNameDialog.show(ra.getSupportFragmentManager(), "dialogx");    	
			  break;
			  
		  case ReleaseActivity.DIALOG_WITNESS_ADDRESS:  // Only reached if no address came with the witness name above
			  // The text returned by the address dialog is the address itself.
			  ra.rla.dbh.putString(ra, "releases", "witness_address", ra.rla.iRelease_Id, theNewValue);
			  setSignaturePad("witness");
			  break;
			    
		 default:
			 break;
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		
		// If the witness entry was cancelled while no witness name exists, the view returns to the
		// person or guardian pad instead of staying on an unnamed witness pad.
		if(resultCode != Activity.RESULT_OK) {
			if(requestCode==ReleaseActivity.DIALOG_WITNESS && tvWitness.getText().length()==0) 
				setSignaturePad(ra.boolAdult?"person":"guardian");
		}
		// The cursor is re-read after every result, whatever the outcome.
		ra.rla.cursorRelease= ra.rla.dbh.getReleaseCursor(ra.rla.iRelease_Id); 

	}
	
    void disEnableButtons() {
        // The null check lets this run before onCreateView has looked up the button.
        if(btnWitness != null) {
	    	btnWitness.setEnabled(!ra.boolFinalized);
	    	btnWitness.setFocusable(!ra.boolFinalized);  
        }
    }


    void disEnableCheckboxes(boolean bEnabled) {
		// Does nothing when checkboxes are hidden, since they are then gone from the layout.
		if(!ra.rla.bHideDocumentCheckboxes) {
			cbSigCheckBox1.setEnabled(bEnabled);
			cbSigCheckBox2.setEnabled(bEnabled);
		}
    }
    

	/**
	 * Each call reconfigures the whole tab for one signer type and stores that type on the host,
	 * so the pad shown and sCurrentSignaturePad always agree.
	 */
	void setSignaturePad(String sSignatureType) {
		Log.i(LOG_TAG, "setSignaturePad("+sSignatureType+")  .isAfterLast()="+ra.rla.cursorRelease.isAfterLast()+"  .getCount()="+ra.rla.cursorRelease.getCount());
		
		ra.sCurrentSignaturePad = sSignatureType;
   		sBaseField = sSignatureType ;
   		// A first signer name read from the column named after the type; each branch below
   		// replaces it with its own source.
   		sSignerName = ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex(sBaseField));
   		
   		// The selected signer's button is disabled so it cannot be reselected; person and guardian
   		// share one button.
   		btnShowPerson.setEnabled(      !sSignatureType.matches("person") && !sSignatureType.matches("guardian")); 
   		btnShowWitness.setEnabled(     !sSignatureType.matches("witness")); 
   		btnShowRepresentative.setEnabled( !sSignatureType.matches("representative")); 
   		btnWitness.setVisibility(  sSignatureType.matches("witness")?View.VISIBLE:View.GONE);
   		tvWitness.setVisibility(   sSignatureType.matches("witness")?View.VISIBLE:View.GONE);

   		btnShowPerson.setSelected(false);
   		btnShowWitness.setSelected(false); 
   		btnShowRepresentative.setSelected(false); 
   		
   		if(sSignatureType.matches("person") || sSignatureType.matches("guardian")) {
    		btnShowPerson.setSelected(true); 
    		// Captions are trimmed; an empty caption or "NONE" hides the row, while a caption
    		// wrapped in square brackets leaves the row's visibility as the previous pad left it.
    		String sCaption = ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex(sBaseField+"_cb_1_text")).trim();
    		if(sCaption.length()==0 || sCaption.contentEquals("NONE")) { 
    			cbSigCheckBox1.setVisibility(View.GONE);
        		tvSig1.setVisibility(View.GONE);
    		}
    		else if(sCaption.startsWith("[") && sCaption.endsWith("]")) ;
    		else {
    		  if(!ra.rla.bHideDocumentCheckboxes) {
	    			cbSigCheckBox1.setText(Html.fromHtml(ra.mergeTemplateFields(sCaption, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
	    			cbSigCheckBox1.setChecked(ra.rla.cursorRelease.getInt(ra.rla.cursorRelease.getColumnIndex(sBaseField+"_has_read"))==1);
				    cbSigCheckBox1.setVisibility(View.VISIBLE);
    		  } else {
    			  tvSig1.setText(Html.fromHtml(ra.mergeTemplateFields(sCaption, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
    			  tvSig1.setVisibility(View.VISIBLE);    			  
    		  }
    		}
   
    		// Unlike the first caption, this one is not trimmed before the empty and "NONE"
    		// checks.
    		sCaption = ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex(sBaseField+"_cb_2_text"));
    		if(sCaption.length()==0 || sCaption.contentEquals("NONE")) { 
    			cbSigCheckBox2.setVisibility(View.GONE);
        		tvSig2.setVisibility(View.GONE);
    		}
    		else if(sCaption.startsWith("[") && sCaption.endsWith("]")) ;    			
    		else {
   		      if(!ra.rla.bHideDocumentCheckboxes) {
	    			cbSigCheckBox2.setText(Html.fromHtml(ra.mergeTemplateFields(sCaption, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
	    			// Which column feeds the tick is chosen by boolAdult rather than by
	    			// sBaseField.
	    			cbSigCheckBox2.setChecked(ra.rla.cursorRelease.getInt(ra.rla.cursorRelease.getColumnIndex(ra.boolAdult?"person_over_18":"guardian_has_legal"))==1);
 				    cbSigCheckBox2.setVisibility(View.VISIBLE);
      		  } else  {
      			  tvSig2.setText(Html.fromHtml(ra.mergeTemplateFields(sCaption, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
     			  tvSig2.setVisibility(View.VISIBLE);     				  
      		  }
    		}
    			
    		// An adult's watermark is the person button's label, which onCreateView set from the
    		// release subject text.
    		if(ra.boolAdult) {
		    	sWatermark = btnShowPerson.getText().toString();
		    	sSignerName = ra.rla.dbh.getStringField("person", ra.rla.cursorRelease);
    		}
    		else {
    			sWatermark=getString(R.string.guardian);
    			sSignerName = ra.rla.dbh.getStringField("guardian", ra.rla.cursorRelease);
    		}

    	}
		else if(sSignatureType.matches("witness")) {
			btnShowWitness.setSelected(true); 
    		// The witness pad has only the first checkbox; the second is always hidden below.
    		String sCaption = ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("witness_cb_1_text"));
    		if(sCaption.isEmpty() || sCaption.contentEquals("NONE")) { 
    			cbSigCheckBox1.setVisibility(View.GONE);
    			tvSig1.setVisibility(View.GONE);
    		} else {
    			if(!ra.rla.bHideDocumentCheckboxes) {
	    			cbSigCheckBox1.setText(Html.fromHtml(ra.mergeTemplateFields(sCaption, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
		    		cbSigCheckBox1.setChecked(ra.rla.cursorRelease.getInt(ra.rla.cursorRelease.getColumnIndex("witness_has_read"))==1);
		    		cbSigCheckBox1.setVisibility(View.VISIBLE);
    			} else {
    				tvSig1.setText(Html.fromHtml(ra.mergeTemplateFields(sCaption, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
    				tvSig1.setVisibility(View.VISIBLE);
    			}
    		}
   
    		cbSigCheckBox2.setVisibility(View.GONE);
    		tvSig2.setVisibility(View.GONE);
    			
    		sSignerName = tvWitness.getText().toString();
    		sWatermark = getString(R.string.witness);
    		
		    // With no witness name yet, the name dialog opens at once via the same handler as the
		    // witness button.
		    if(tvWitness.getText().length()==0)  {
		    	  Log.i(LOG_TAG,"setSignaturePad("+sSignatureType+") launching onClick(btnWitness)");
		    	  onClick(btnWitness);
		    }
			
		}
    	else if(sSignatureType.matches("representative")) {
    		btnShowRepresentative.setSelected(true); 
    		
    		String sRepresentative_cb_1_text = ra.rla.cursorRelease.getString(ra.rla.cursorRelease.getColumnIndex("representative_cb_1_text"));
    		Log.i(LOG_TAG,"setSignaturePad() representative_cb_1_text="+sRepresentative_cb_1_text);
    		if(sRepresentative_cb_1_text.isEmpty() || sRepresentative_cb_1_text.contentEquals("NONE")) { 
    			cbSigCheckBox1.setVisibility(View.GONE);
    			tvSig1.setVisibility(View.GONE);
    			cbSigCheckBox2.setVisibility(View.GONE);
    			tvSig2.setVisibility(View.GONE);
    		} else {
	    		if(!ra.rla.bHideDocumentCheckboxes) {
	    			cbSigCheckBox1.setText(Html.fromHtml(ra.mergeTemplateFields(sRepresentative_cb_1_text, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
	    			cbSigCheckBox1.setChecked(ra.rla.cursorRelease.getInt(ra.rla.cursorRelease.getColumnIndex("representative_has_read"))==1);
	    			cbSigCheckBox1.setVisibility(View.VISIBLE);
	    		} else {
	    			tvSig1.setText(Html.fromHtml(ra.mergeTemplateFields(sRepresentative_cb_1_text, "VIEW", ra.rla.dbh, ra.rla.cursorRelease)));
	    			tvSig1.setVisibility(View.VISIBLE);	    			
	    		}
	    			cbSigCheckBox2.setVisibility(View.GONE);
	    			tvSig2.setVisibility(View.GONE);
    		}
    		// The representative's name and title come from the host activity, not from the
    		// cursor.
    		sSignerName = ra.sRepresentativeName ;
    		sWatermark = ra.sRepresentativeTitle;
    	}
    	
 		int iCol = ra.rla.cursorRelease.getColumnIndex("signature_"+sBaseField);
		// A signature counts as present when its signature_ column is not null.
		boolean boolIsSigned = !(ra.rla.cursorRelease.isNull(iCol));
		if(!ra.rla.bHideDocumentCheckboxes) {
			// Both checkboxes lock once the release is finalized or this signer has a stored
			// signature, so acknowledgements cannot change under a signature.
			cbSigCheckBox1.setEnabled(!ra.boolFinalized && ! boolIsSigned);
			cbSigCheckBox2.setEnabled( ra.boolFinalized ||   boolIsSigned?false:true );
		}
		
		if(iCol < 0) { Log.e(LOG_TAG, "ERROR: r.cursorReleases.getColumnIndex(signature_"+sBaseField+") returned iCol="+iCol);  
		} 
		else if(boolIsSigned) { 
			// A stored signature is shown as an image in place of the drawing pad, and saving is
			// hidden until it is cleared.
			ivSignature.setImageBitmap(ra.rla.dbh.getBitmap(0,getResources(), "signature_"+sBaseField, ra.rla.cursorRelease));
	    	ivSignature.setVisibility(View.VISIBLE);
		   	sv.setVisibility(View.INVISIBLE);
		   	btnSaveSig.setVisibility(View.INVISIBLE);
		}
		else {
	    	ivSignature.setVisibility(View.INVISIBLE);
	    	btnSaveSig.setVisibility(View.VISIBLE);
	    	// Unsigned pads start blank, labelled with the signer name, type and watermark worked
	    	// out above.
	    	sv.setsSignerTypeANDinit(sSignerName,sBaseField,sWatermark);
		}
		
		// Clearing is hidden entirely on finalized releases.
		btnClearSig.setVisibility(ra.boolFinalized?View.INVISIBLE:View.VISIBLE);
        
} // setSignaturePad


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the reference to the signature view when the fragment is destroyed.
		sv = null;
	}
}
