/*
 * Builds a help menu of buttons that all use the application's regular typeface and share one
 * click handler in this activity. Most buttons send a title (the button's own label) and a string
 * resource to the HelpViewer activity as intent extras. The two purchase buttons appear only in
 * the demo build. The plea button appears only in a paid build that Google Play installed. One
 * button opens a confirmation dialog whose send choice gathers build, display and camera details
 * into a plain-text email offered through a chooser.
 */
package com.landevio.release;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Every button registers this activity as its listener, so a single onClick tells them apart by
 * comparing the clicked view against the fields below.
 */
public class HelpMenuActivity extends ActionBarActivity implements View.OnClickListener
{
	Button btnAtYourService;
	Button btnUpgradeToPaid;
   Button btnGoPaidVersion;
   Button btnTips;
   Button btnCustomTemplates;
   Button btnBackupRestore;
   Button btnNextVersion;
   Button btnPlannedTODO;
   Button btnWhatsNew;
   Button btnContact;
   Button btnPlea;
	Button btnDisclaimer;
   Button btnCredits;
   Button btnSendDeviceParameters;
   /**
    * Holds the application object, which supplies the typefaces, the isDemo flag and the package
    * manager used for the installer check.
    */
   RLApplication rl;

   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);
      boolean bGooglePlay;
      rl=(RLApplication)getApplication();

      // Detect source of installation:  only show 'Plea' buttons if Google Play
      String sGooglePlay="com.android.vending";
      String sInstaller=rl.getPackageManager().getInstallerPackageName(rl.getPackageName());
      // getInstallerPackageName returns null for side-loaded or adb installs, so the null test
      // must come before the comparison, which ignores case.
      bGooglePlay=(sInstaller!=null && sInstaller.equalsIgnoreCase(sGooglePlay))?true:false;

      // The layout must be set before any findViewById below, or those calls return null and the
      // setTypeface calls throw.
      setContentView(R.layout.activity_help_menu);
      btnAtYourService=(Button)findViewById(R.id.help_at_your_service);
      btnAtYourService.setTypeface(((RLApplication)getApplication()).faceReg);
      btnAtYourService.setOnClickListener(this);

      btnUpgradeToPaid=(Button)findViewById(R.id.help_upgrade_to_paid);
      btnGoPaidVersion=(Button)findViewById(R.id.help_purchase_paid_version);
      // In a paid build both purchase buttons are hidden and get no listener, so their onClick
      // branches can only run in the demo build.
      if (rl.isDemo)
      {
         btnUpgradeToPaid.setTypeface(((RLApplication)getApplication()).faceReg);
         btnGoPaidVersion.setTypeface(((RLApplication)getApplication()).faceReg);
         btnUpgradeToPaid.setOnClickListener(this);
         btnGoPaidVersion.setOnClickListener(this);
      }
      else
      {
         btnUpgradeToPaid.setVisibility(View.GONE);
         btnGoPaidVersion.setVisibility(View.GONE);
      }

      btnTips=(Button)findViewById(R.id.help_tips);
      btnTips.setTypeface(((RLApplication)getApplication()).faceReg);
      btnTips.setOnClickListener(this);

      btnBackupRestore=(Button)findViewById(R.id.help_backup_restore);
      btnBackupRestore.setTypeface(((RLApplication)getApplication()).faceReg);
      btnBackupRestore.setOnClickListener(this);

      btnCustomTemplates=(Button)findViewById(R.id.help_custom_templates);
      btnCustomTemplates.setTypeface(((RLApplication)getApplication()).faceReg);
      btnCustomTemplates.setOnClickListener(this);

      btnWhatsNew=(Button)findViewById(R.id.help_whats_new);
      btnWhatsNew.setTypeface(((RLApplication)getApplication()).faceReg);
      btnWhatsNew.setOnClickListener(this);

      btnNextVersion=(Button)findViewById(R.id.help_next_version);
      btnNextVersion.setTypeface(((RLApplication)getApplication()).faceReg);
      btnNextVersion.setOnClickListener(this);

      btnPlannedTODO=(Button)findViewById(R.id.help_planned_todo);
      btnPlannedTODO.setTypeface(((RLApplication)getApplication()).faceReg);
      btnPlannedTODO.setOnClickListener(this);

      btnContact=(Button)findViewById(R.id.help_contact);
      btnContact.setTypeface(((RLApplication)getApplication()).faceReg);
      btnContact.setOnClickListener(this);

      btnCredits=(Button)findViewById(R.id.help_credits);
      btnCredits.setTypeface(((RLApplication)getApplication()).faceReg);
      btnCredits.setOnClickListener(this);

      btnDisclaimer=(Button)findViewById(R.id.help_disclaimer);
      btnDisclaimer.setTypeface(((RLApplication)getApplication()).faceReg);
      btnDisclaimer.setOnClickListener(this);

      btnSendDeviceParameters=(Button)findViewById(R.id.help_send_device_parameters);
      btnSendDeviceParameters.setTypeface(((RLApplication)getApplication()).faceReg);
      btnSendDeviceParameters.setOnClickListener(this);

      btnPlea=(Button)findViewById(R.id.help_plea);
      // Both conditions must hold: a demo build hides the button, and so does a paid build whose
      // installer is null or another store.
      if (!rl.isDemo && bGooglePlay)
      {
         btnPlea.setTypeface(((RLApplication)getApplication()).faceReg);
         btnPlea.setOnClickListener(this);
      }
      else
         btnPlea.setVisibility(View.GONE);
   }

	@Override
	public void onClick(View v)
	{
		// The branches that act on their own (dialogs, market link) leave bDoIt false and t and d
		// empty, so only plain help topics reach the shared HelpViewer launch at the end.
		String d="";
		String t="";
		boolean bDoIt=false;

		if(v!=null)
		{
			if(v==btnSendDeviceParameters)
			{
				// The anonymous subclass only calls super, so the dialog behaves as a plain
				// AlertDialog built through setters instead of a Builder.
				AlertDialog ad=new AlertDialog(this)
				{
				    @Override
				    protected void onCreate(Bundle savedInstanceState)
				    {
				        super.onCreate(savedInstanceState);
				    }
				};

				ad.setIcon(R.drawable.icon);
				ad.setTitle(getString(R.string.send_device_parameters));
				ad.setMessage(Html.fromHtml(getString(R.string.send_device_parameters_text)));
				// The positive button defers the camera work to sendDeviceParameters, so the
				// camera is opened only after the user confirms.
				ad.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.send),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{
						sendDeviceParameters();
					}
				});
				// The empty listener means cancel just dismisses the dialog.
				ad.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{

					}
				});
				ad.show();
			}
			else if(v==btnAtYourService)
			{
				bDoIt=true;
            // The viewer's title is the button label itself, so changing a label in the layout
            // also changes that topic's title.
            t=((Button)v).getText().toString();
				d=getText(R.string.welcome_message).toString();
			}
			else if(v==btnUpgradeToPaid)
			{
				bDoIt=true;
            t=((Button)v).getText().toString();
				d=getText(R.string.help_upgrade_to_paid).toString();
			}
         else if(v==btnGoPaidVersion)
         {
            // This link uses a fixed package id, while the plea branch builds its link from
            // getPackageName(); the market: scheme is handled by whichever app registers it.
            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.landevio.release"));
            startActivity(intent);
         }
			else if(v==btnTips)
			{
				bDoIt=true;
            t=((Button)v).getText().toString();
				d=getString(R.string.help_tips);
			}
			else if(v==btnBackupRestore)
			{
				bDoIt=true;
            t=((Button)v).getText().toString();
				d=getString(R.string.help_backup_restore);
			}
			else if(v==btnCustomTemplates)
			{
				bDoIt=true;
            t=((Button)v).getText().toString();
            d=getString(R.string.help_custom_templates);
			}
			else if(v==btnWhatsNew)
			{
				bDoIt=true;
				t=btnWhatsNew.getText().toString();
				d=getString(R.string.help_new_version);
			}
			else if(v==btnNextVersion)
			{
				bDoIt=true;
				t=btnNextVersion.getText().toString();
				d=getString(R.string.help_next_version);
			}
			else if(v==btnPlannedTODO)
			{
				bDoIt=true;
            // Button extends TextView, so this cast reads the same label as the Button casts used
            // in the earlier branches.
            t=((TextView)v).getText().toString();
				d=getString(R.string.help_planned_todo);
			}
			else if(v==btnContact)
			{
				bDoIt=true;
            t=((TextView)v).getText().toString();
				d=getString(R.string.help_contact_developer);
			}
			else if(v==btnDisclaimer)
			{
				bDoIt=true;
            t=((TextView)v).getText().toString();
				d=getString(R.string.help_disclaimer);
			}
			else if(v==btnCredits)
			{
				bDoIt=true;
            t=((TextView)v).getText().toString();
				d=getString(R.string.help_credits);
			}
			else if(v==btnPlea)
			{
				// Unlike the help topics, this shows a dialog in place and does not set bDoIt, so
				// nothing else runs after it in this handler.
				new AlertDialog.Builder(this)
				.setTitle(R.string.help_plea_title)
				.setIcon(R.drawable.icon)
				.setMessage(Html.fromHtml(getString(R.string.help_plea)))
				.setPositiveButton(getString(R.string.go_to_market),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg,int sumthin)
					{
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())));
					}
				})
				.setNeutralButton("e-Mail My Programmer",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg,int sumthin)
					{
						Uri uri = Uri.parse("mailto:support@northwind-studio.example");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				})
				.show();
			}

			// The "title" and "text" keys must match what HelpViewer reads; the header joins a
			// fixed name with the version from Common.getVersionName.
			if(bDoIt)
			{
				Intent dialogIntent=new Intent(this,HelpViewer.class);
				dialogIntent.putExtra("header","Release Lackey (v"+Common.getVersionName(this)+")");
				dialogIntent.putExtra("title",t);
				dialogIntent.putExtra("text",d);
				startActivity(dialogIntent);
				// Called right after startActivity so the fade replaces the default transition
				// into the viewer.
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		}
	}

	@Override
	public void onBackPressed()
   {
		super.onBackPressed();
		// Called after super so the slide-down exit replaces the default animation for this
		// finishing activity.
		overridePendingTransition(0,R.anim.slide_out_down);
	}

	void sendDeviceParameters()
	{
		Log.i("LACKEY","sendDeviceParameters");

		String sSubject="Release Lackey - Device Parameters";
      // Camera.open() takes the first back-facing camera; the body below is built only when it
      // returns non-null, and otherwise a toast asks for a restart, since another holder of the
      // camera can leave it unopenable (open() then throws, and camera stays null).
      Camera camera=null;
      try { camera=Camera.open(); } catch (RuntimeException e) { }
		if(camera!=null)
      {
			// list of details to collect
			String sBody="Release Lackey v"+Common.getVersionName(this)+"\n"
							 +android.os.Build.MANUFACTURER+"/"
							 +android.os.Build.DISPLAY+"/"
							 +android.os.Build.PRODUCT+" ("+Build.VERSION.RELEASE+")\n"
							 +"\nBRAND="+android.os.Build.BRAND
							 +"  MODEL="+android.os.Build.MODEL
							 +"  DEVICE="+android.os.Build.DEVICE
							 +"\nVER.SDK_INT="+Build.VERSION.SDK_INT
							 +" ("+Build.VERSION.RELEASE+")"
							 +"\nVER.INCREMENTAL="+Build.VERSION.INCREMENTAL
							 +" .CODENAME="+Build.VERSION.CODENAME
							 ;

			// Display metrics report the pixel size, the dpi on each axis, the density scale and
			// the density bucket.
			DisplayMetrics dm=getResources().getDisplayMetrics();
			sBody+="\nDisplayMetrics.widthPixels="+dm.widthPixels
						+" .heightPixels="+dm.heightPixels
						+"\nDisplayMetrics.xdpi="+dm.xdpi
						+" .ydpi="+dm.ydpi
						+" .density="+dm.density
						+" .densityDpi="+dm.densityDpi+"\n";

			String[] aParams;
			try
			{
				// flatten() joins the parameters as key=value pairs separated by ';', so splitting
				// yields one pair per element: "a=1;b=2" becomes ["a=1","b=2"].
				aParams=camera.getParameters().flatten().split(";");
			}
			finally
			{
				// free the camera so it can be opened again later
				camera.release();
			}
			// If the try block throws, the exception propagates after the release, so aParams is always
			// assigned once execution reaches this line.
			Arrays.sort(aParams);

			// Each pair begins with its key, so the sort above orders them by key, and reports
			// from different devices list keys in the same order.
			String s="";
			// Each key=value pair is placed on its own line under the camera heading.
			for(String t: aParams)
			{
				s+=t+"\n";
			}
			sBody+="\n *Camera Parameters*\n"+s;

	      String emailTo="support@northwind-studio.example";
	      // ACTION_SEND with text/plain targets apps that accept plain text; EXTRA_EMAIL must be a
	      // String array even for a single recipient.
	      Intent emailIntent=new Intent(android.content.Intent.ACTION_SEND);
	      emailIntent.setType("text/plain");
	      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{emailTo});
	      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,sSubject);
	      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,sBody);

	      // The chooser asks the user which app sends the message, so no default mail app is
	      // assumed.
	      this.startActivity(Intent.createChooser(emailIntent,"Email Device Parameters to Northwind Studio"));
      }
      else
      {
			Toasted.Toast(this,"ERROR: Could Not Open Camera.\n\nPlease Re-Start Release Lackey and Try Again...",Toast.LENGTH_LONG,true);
      }
	}
}
