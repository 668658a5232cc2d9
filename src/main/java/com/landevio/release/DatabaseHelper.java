/*
 * Stores releases, their extra photos and templates in one SQLite database, along with the file
 * and bitmap helpers built around it. The constructor sets static paths from the context's data
 * folder, and the static backup and restore methods rely on those paths, so a helper must be
 * constructed before any of them runs. createNewRelease builds a draft row from a template and,
 * optionally, from an existing release, and the put methods then update columns of rows matched by
 * release_id. Photos are written through putPhoto and read back through getBitmap, which swaps
 * bundled images in for empty or marked blobs.
 */
package com.landevio.release;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	/**
	 * Used both as the SQLiteOpenHelper name and as the file name under "<data folder>/databases/"
	 * when the backup and restore methods copy the database file directly.
	 */
	public static final String DB_NAME = "release_lackey.db";
	public static final String LOG_TAG = "RL-DBH";
	/**
	 * onUpgrade branches on this value: stored versions below 5 are dropped and recreated, and
	 * newVersion 6 runs the ALTER migration, so raising it needs a matching branch there.
	 */
	private static final int DB_VERSION = 6;
	/**
	 * These three are static and overwritten by every constructor call and by
	 * restorePreferencesFromBackup. They hold paths in the app's own data folder, which comes from
	 * the context, e.g. "<data folder>/shared_prefs/".
	 */
	public static String sAPP_DATA_PATH;
	public static String sSHARED_PREFS_PATH_ACTUAL;
	public static String sSHARED_PREFS_NAME_ACTUAL;
	
	/**
	 * Relative to the external storage root. The database backup, the preferences backup and the
	 * copied header-image folder all live under it.
	 */
	public static final String BACKUP_PATH = "/ReleaseLackey/backup";
	/**
	 * pdfFile joins these two with the id, e.g. release 7 gives "ReleaseLackey/rl_7.pdf" under
	 * external storage.
	 */
	public static final String LACKEY_OUTPUT_PATH = "ReleaseLackey/";
	public static final String LACKEY_PDF_NAME = "rl_";
	/**
	 * The slashes at both ends let it be appended directly to the data folder path and to
	 * BACKUP_PATH.
	 */
	public static final String HEADER_IMAGES = "/header_images/";
	
	public static final String DATE_PATTERN_NICEDATE = "EE, MMM d, h:mm a";
	public static final String DATEPATTERN_NICEDATE2 = "EE, MMM d, yyyy";
	/**
	 * createNewRelease uses this format for the default date_start shown to the user, not the
	 * storage pattern.
	 */
	public static final String DATE_PATTERN_DISPLAY = "MMM d, yyyy";
	/**
	 * createNewRelease writes date_started with this pattern through android's DateFormat, and
	 * getNiceDate parses it back with SimpleDateFormat, so both places must keep the same pattern.
	 */
	public static final String DATE_PATTERN_STORAGE = "yyyy-MM-dd kk:mm:ss";
	
	/**
	 * Fixed file name of the preferences backup. The live file name comes from the package name,
	 * so backup and restore copy between two names that can differ.
	 */
	public static final String SHARED_PREFS_NAME = "com.landevio.release_preferences.xml";
	
	/**
	 * Byte limit for a photo or thumbnail blob in putPhoto. A larger array is replaced by the
	 * "ERROR" marker bytes instead of being stored.
	 */
	final int MAX_BLOB = (2000000);

    /**
     * Set only through setActivity and null until then. onUpgrade's toast and preference write and
     * the updateTable alert dialogs read it, so it must be set before the first open that can
     * trigger an upgrade.
     */
    Activity activity;
    /**
     * Holds the context of the most recently constructed helper. createNewRelease, onUpgrade and
     * restorePreferencesFromBackup read it through static code, so they depend on a constructor
     * having run.
     */
    static Context contextDBH;
    
    /**
     * Besides opening the database, this sets the static data and shared-preference paths from the
     * context's data folder and package name.
     */
    public DatabaseHelper(Context context) 
    {
    	// SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade only runs on the first
    	// getReadableDatabase or getWritableDatabase call, not here.
    	super(context, DB_NAME, null, DB_VERSION);
    	contextDBH = context;
    	sAPP_DATA_PATH = contextDBH.getApplicationInfo().dataDir;
        sSHARED_PREFS_PATH_ACTUAL = DatabaseHelper.sAPP_DATA_PATH+"/shared_prefs/";        
        sSHARED_PREFS_NAME_ACTUAL = contextDBH.getPackageName()+"_preferences.xml"; 	   
        Log.i(LOG_TAG, "DatabaseHelper(context) " + contextDBH.getPackageName());
    }
    
// Photo Handling Methods
    static Bitmap rotateBMP(float fRotateDegrees, Bitmap bitmap)
    {    
	    Log.i(LOG_TAG, "rotateBMP("+fRotateDegrees+") before="+bitmap.getWidth()+"/"+bitmap.getHeight());
    	// postRotate turns the whole image about its origin and createBitmap with filtering
    	// returns a new bitmap fitted to the rotated bounds. For 90 or 270 degrees the sides swap,
    	// e.g. 400x300 becomes 300x400.
    	Matrix matrix = new Matrix();
    	matrix.postRotate(fRotateDegrees);
     	Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);  
    	Log.i(LOG_TAG, "rotateBMP() after="+rotatedBitmap.getWidth()+"/"+rotatedBitmap.getHeight());
     	return rotatedBitmap;
    }
    
    /**
     * Takes height before width. Each axis is scaled on its own, so aspect is not kept: 200x100
     * resized to newHeight 50 and newWidth 50 uses scaleWidth 0.25 and scaleHeight 0.5.
     */
    static Bitmap resizeBitmap(Bitmap bm, int newHeight, int newWidth)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Filtering is off here, so the scaled pixels are sampled without smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        
        return resizedBitmap;
    }

    public static Bitmap drawModifiedImage(Bitmap bitmap) 
    {
        // Drawing goes straight onto the given bitmap, which must be mutable, since a Canvas
        // cannot wrap an immutable bitmap. The same object is returned.
        Canvas bigCanvas = new Canvas(bitmap);

        // The overlay strip is always 20 pixels high and as wide as the image, whatever the
        // image's height.
        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), 20, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // Clearing to transparent first means only the gradient shows where the strip is later
        // drawn over the image.
        c.drawColor(Color.TRANSPARENT);

        // Fades from opaque white to fully transparent white
        LinearGradient grad = new LinearGradient((bitmap.getWidth()/2), 0, (bitmap.getWidth()/2), 20,
                      Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setShader(grad);
        // The rectangle covers the whole strip, and CLAMP holds the end colours past the
        // gradient's 0 to 20 range.
        c.drawRect(0, 0, bitmap.getWidth(), 20, p);

        bigCanvas.drawBitmap(bitmap, 0, 0, null);
        // Placing the strip at the origin lays the fade over the top edge of the image.
        bigCanvas.drawBitmap(b, 0, 0, null);

        return bitmap;
    }

    
    public static boolean backupDatabase(String version) 
    {
    	// Becomes true once the database file is copied. An IOException from the later
    	// header-image copy is caught below but leaves it true, so true does not prove the images
    	// were saved.
    	boolean boolOK = false; 
    	try 
    	{
    		File sd = Environment.getExternalStorageDirectory();
    		
    		// When the external storage root cannot be written, nothing is copied and false is
    		// returned without a message.
    		if (sd.canWrite()) 
    		{
    			File currentDB = new File(sAPP_DATA_PATH+"/databases/"+DB_NAME);
    	    	File exportDBDir = new File(sd, BACKUP_PATH);
    			// The backup folder is created before FileOutputStream, which cannot create
    			// missing parent folders.
    			if (!exportDBDir.exists()) exportDBDir.mkdirs();
    	    	// The version string is prefixed to the file name, e.g. "v5_" gives
    	    	// "v5_release_lackey.db"; an empty string gives the plain name that
    	    	// restoreDatabase reads.
    	    	File backupDB = new File(exportDBDir, version+DB_NAME);
    	    
   	    		FileChannel src = new FileInputStream(currentDB).getChannel();
   	    		FileChannel dst = new FileOutputStream(backupDB).getChannel();
   	    		// transferFrom copies the whole source size from position 0, so the backup holds
   	    		// the file as it was at that moment.
   	    		dst.transferFrom(src, 0, src.size());
   	    		src.close();
   	    		dst.close();
   	    		boolOK = true;
   	    		File folderPrevious = new File(sAPP_DATA_PATH + HEADER_IMAGES);
   	    		File folderPreviousBackup = new File(sd, BACKUP_PATH + HEADER_IMAGES);
   	    		// If the header-image folder does not exist, copyDirectory treats it as a file and
   	    		// opening it throws FileNotFoundException, which is logged while the result stays
   	    		// true.
   	    		copyDirectory(folderPrevious, folderPreviousBackup);
    		}
	    } 
	    catch (FileNotFoundException e) 
	    {
	    	Log.i(LOG_TAG, "backupDatabase() File Not Found: "+ e.getMessage(), e);
	    } 
	    catch (IOException e) 
	    {
	    	Log.i(LOG_TAG, "backupDatabase() IO Exception: "+ e.getMessage(), e);
	    }
    	
    	return boolOK;
    }

    /**
     * Copy file or folder to directories
     * @param sourceLocation: Source directory that will be copied
     * @param targetLocation: Target directory where the files will be copied
     * @throws IOException
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException 
    {
    	// A directory is mirrored by recursing into every child. Anything else is copied as a
    	// file, overwriting an existing target of the same name.
    	if (sourceLocation.isDirectory()) 
    	{
    		if (!targetLocation.exists()) 
    		{
    			// mkdirs also creates missing parents, so a deep target path works in one step.
    			targetLocation.mkdirs();
    		}

    		String[] children = sourceLocation.list();
    		for (String aChildren : children) 
    		{
    			// This call is recursive
    			copyDirectory(new File(sourceLocation, aChildren),
    					new File(targetLocation, aChildren));
    		}
    	}
    	else 
    	{
    		// copy the file
    		InputStream in = new FileInputStream(sourceLocation);
    		OutputStream out = new FileOutputStream(targetLocation);
    		// Copy the bits from in stream to out stream
    		byte[] buf = new byte[1024];
    		int len;
    		// read returns -1 at end of stream, so the loop stops there, and each write sends only
    		// the len bytes just read.
    		while ((len = in.read(buf)) > 0) 
    		{
    			out.write(buf, 0, len);
    		}
    		in.close();
    		out.close();
    	}
    }
    
    public static boolean restoreDatabase() 
    {
    	boolean boolOK = false; 
    	// No writability check is made here; the copy simply fails with an exception if the backup
    	// cannot be read.
    	Log.i(LOG_TAG, "restoreDatabase()");
    	try 
    	{
			File currentDB = new File(sAPP_DATA_PATH+"/databases/"+DB_NAME);
    		File SD_CARD_DIR = Environment.getExternalStorageDirectory();
            File backupDBDir = new File(SD_CARD_DIR, BACKUP_PATH);
    		// Reads the unprefixed file name, so copies made by backupDatabase with a version
    		// prefix, such as the one onUpgrade makes, are not read here.
    		File backupDB = new File(backupDBDir, DB_NAME);
    		FileChannel src = new FileInputStream(backupDB).getChannel();
    		// FileOutputStream truncates the live database file before the backup bytes are
    		// written over it.
    		FileChannel dst = new FileOutputStream(currentDB).getChannel();
    		dst.transferFrom(src, 0, src.size());
    		src.close();
    		dst.close();
    		boolOK = true;
   	    	File folderPreviousBackup = new File(SD_CARD_DIR, BACKUP_PATH + HEADER_IMAGES);
    	    File folderPrevious = new File(sAPP_DATA_PATH + HEADER_IMAGES);
   	    	// Header images are restored only after the database copy succeeds. An error there is
   	    	// logged, but the result is already true.
   	    	copyDirectory(folderPreviousBackup, folderPrevious);
	    } 
	    catch (FileNotFoundException e) 
	    {
	    	Log.i(LOG_TAG, "restoreDatabase() File Not Found: "+ e.getMessage(), e);
	    } 
	    catch (IOException e) 
	    {
	    	Log.i(LOG_TAG, "restoreDatabase() IO Exception: "+ e.getMessage(), e);
	    }
    	return boolOK;
    }

    public static boolean backupPreferences(Activity activity)
    {
    	// True only after the preferences file has been fully copied. A missing live preferences
    	// file is only logged, while any other exception also shows a toast.
    	boolean boolOK = false;
        Log.i(LOG_TAG, "BackupPreferences()");

        try
        {
    		File sd = Environment.getExternalStorageDirectory();
    		
    		if (sd.canWrite())
    		{
    			// Built from the static paths set by the constructor, so the live file is "<data
    			// folder>/shared_prefs/<package>_preferences.xml".
    			File currentPreference = new File(DatabaseHelper.sSHARED_PREFS_PATH_ACTUAL + DatabaseHelper.sSHARED_PREFS_NAME_ACTUAL);
    	    	File backupPreferenceDir = new File(Environment.getExternalStorageDirectory(), BACKUP_PATH);
    			if (!backupPreferenceDir.exists()) backupPreferenceDir.mkdirs();
    	    	File backupPreference = new File(backupPreferenceDir, SHARED_PREFS_NAME);
    	    	FileChannel src = new FileInputStream(currentPreference).getChannel();
   	    		FileChannel dst = new FileOutputStream(backupPreference).getChannel();
   	    		dst.transferFrom(src, 0, src.size());
   	    		src.close();
   	    		dst.close();    	    	
   	    		boolOK = true;
    		}
    		else
    		{
    		    // Unlike backupDatabase, an unwritable external storage root is reported to the
    		    // user here.
    		    Toasted.Toast(activity, activity.getString(R.string.backup_of_preferences_failed), Toast.LENGTH_LONG, true);
    		}
        } 
        catch (FileNotFoundException ex)
        {
       		Log.i(LOG_TAG, "backupPreferences() FileNotFoundException: "+ ex.toString(), ex);
        } 
        catch (Exception e) 
        {
    		Toasted.Toast(activity, "backupPreferences() Exception: " + e.toString(), Toast.LENGTH_LONG, true);
       		Log.i(LOG_TAG, "backupPreferences() Exception: "+ e.toString(), e);
        } 

        return boolOK;
    }

    
    /**
     * Resets the static paths first: the data folder from the helper's context, the preferences
     * file name from sPackageName.
     * Then it copies the backup over the live preferences file.
     */
    public static boolean restorePreferencesFromBackup(String sPackageName)
    {
    	sAPP_DATA_PATH = contextDBH.getApplicationInfo().dataDir;
        sSHARED_PREFS_PATH_ACTUAL = DatabaseHelper.sAPP_DATA_PATH+"/shared_prefs/";        
        sSHARED_PREFS_NAME_ACTUAL = sPackageName+"_preferences.xml"; 
    	boolean boolOK = false;
        Log.i(LOG_TAG, "DBH.restorePreferencesFromBackup()");
    	// The step marker is written into both catch messages, so the log shows how far the
    	// restore got, e.g. "3" means the backup file could not be opened.
    	String sDoing = "1";
        try
        {
    		File backupPreferenceDir = new File(Environment.getExternalStorageDirectory(), BACKUP_PATH);
    		sDoing = "2"; 
    		File backupPreferenceFile = new File(backupPreferenceDir, SHARED_PREFS_NAME);
    		sDoing = "3"; 
    		// The source is opened before the live file, so a missing backup throws at step 3 and
    		// the current preferences file is never truncated.
    		FileChannel src = new FileInputStream(backupPreferenceFile).getChannel();
    		sDoing = "4"; 
    		sDoing = "5"; 
    		File sharedPreferenceDir = new File(sSHARED_PREFS_PATH_ACTUAL);
    		// The shared_prefs folder may not exist yet on a fresh install, and FileOutputStream
    		// needs the folder to be present.
    		if (!sharedPreferenceDir.exists()) 
    		{
    			sDoing = "5a";
    			sharedPreferenceDir.mkdirs();
    		}
    		sDoing = "6"; 
    		File currentPreference = new File(sharedPreferenceDir, sSHARED_PREFS_NAME_ACTUAL);
    		sDoing = "7"; 
    		// Opening the live file truncates it, so a failure during the transfer that follows
    		// can leave it partly written.
    		FileChannel dst = new FileOutputStream(currentPreference).getChannel();
    		sDoing = "8"; 
    		dst.transferFrom(src, 0, src.size());
    		sDoing = "9"; 
    		src.close();
    		dst.close();
    		boolOK = true;
        } 
        catch (FileNotFoundException ex)
        {
       		Log.i(LOG_TAG, "DBH.restorePreferencesFromBackup("+sDoing+") FileNotFoundException: " + ex.getMessage());
        } 
        catch (Exception e) 
        {
       		Log.i(LOG_TAG, "DBH.restorePreferencesFromBackup("+sDoing+") Exception: "+ e.getMessage());
        }
        return boolOK;
    }

    public static float rotationForImage(Context context, Uri imageUri) 
    {
    	// Stays 0 for schemes other than content and file, for a content query with no row, and
    	// for a failed EXIF read.
    	float fRotationDegrees = 0.0f; 
    	 
    	if (imageUri.getScheme().equals("content")) 
    	{
    		String[] projection = { Images.ImageColumns.ORIENTATION };
    		Cursor c = context.getContentResolver().query(imageUri, projection, null, null, null);
    		// Reads the MediaStore orientation column, which already holds degrees, from the first
    		// row only. The cursor is closed either way.
    		if (c != null && c.moveToFirst())
    			fRotationDegrees = c.getInt(0);
    		if (c != null)
    			c.close();
    	} 
    	else if (imageUri.getScheme().equals("file")) 
    	{
    		try 
			{ 
    			// A missing orientation tag defaults to ORIENTATION_NORMAL, which maps to 0
    			// degrees.
    			int rotation =(int) exifOrientationToDegrees(new ExifInterface(imageUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
    			fRotationDegrees = rotation;
    		}
    		catch (IOException e)
    		{
    			Log.e(LOG_TAG, "Error checking exif", e); 
    		}
    	}
      	return fRotationDegrees;
    }

    private static float exifOrientationToDegrees(int exifOrientation) 
    {
    	// Only the three pure rotation codes map to degrees. Mirrored or transposed codes, and
    	// normal, all give 0.
    	if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
    		return 90;
    	else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
    		return 180;
    	else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
    		return 270;
    	else
    		return 0;
    }

    static byte[] addWaterMark(byte[] blob, String sWatermark, int position)
    {
       	// decodeByteArray returns an immutable bitmap, and a Canvas can only draw on a mutable
       	// one, hence the copy below.
       	Bitmap b = BitmapFactory.decodeByteArray(blob, 0, blob.length);
    	Bitmap bm = b.copy(b.getConfig(), true);
    	Canvas c = new Canvas(bm);
    	// The height is divided as an integer before it becomes a float, e.g. height 605 gives 50,
    	// a stroke of 2.5 and a margin of 12.5.
    	float fTextSize = bm.getHeight()/12;
    	float fStrokeSize = fTextSize/20;
    	float fMargin = fTextSize/4;
    	Log.i(LOG_TAG, String.format("addWaterMark() textSize=%s  %s", fTextSize, sWatermark));
    	Paint paint = new Paint (Paint.DITHER_FLAG);
    	paint.setAntiAlias(true);
    	paint.setTextSkewX(-0.25f);
    	paint.setTextSize(fTextSize);
    	Rect boundX = new Rect();
    	// Bounds are measured at the final size and skew, so the right alignment below matches the
    	// drawn text.
    	paint.getTextBounds(sWatermark, 0, sWatermark.length(), boundX);
    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(Color.WHITE);
    	// x puts the text's right edge fMargin inside the right border, and y puts the baseline
    	// fMargin above the bottom.
    	float x = bm.getWidth() - (boundX.width()) - fMargin;
    	float y = bm.getHeight() - fMargin;
    	// The same text is drawn twice, first as a white fill and then as a black outline, so it
    	// stays readable on both light and dark images.
    	c.drawText(sWatermark, x, y, paint);
      	paint.setStyle(Paint.Style.STROKE);
      	paint.setColor(Color.BLACK);
      	paint.setStrokeWidth(fStrokeSize);
      	c.drawText(sWatermark, x, y, paint);
      	ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
      	// Position 0, the release's main photo, is saved as PNG, where the quality argument is
      	// ignored; other positions are saved as JPEG at quality 80.
      	bm.compress(position==0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, position==0 ? 0 : 80, bos);  	
		return bos.toByteArray();
    }

    static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) 
    {
    	// The smaller ratio fits both sides inside a maxImageSize square and keeps the aspect
    	// ratio: 1280x960 with 320 gives ratio 0.25 and 320x240, while 160x120 is enlarged by 2 to
    	// the same size.
    	float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
    	int width = Math.round(ratio * realImage.getWidth());
    	int height = Math.round(ratio * realImage.getHeight());

    	Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
    	return newBitmap;
    }

    public void setActivity(Activity activity)
    {
    	// Must be called before any path that reads the activity field, including the first
    	// database open, because onUpgrade uses it.
    	this.activity = activity;
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	// Every table uses IF NOT EXISTS, so onUpgrade can call this after altering tables without
    	// failing on tables already present.
    	Log.i(LOG_TAG, "DBH.onCreate()...");
		String s = "CREATE TABLE IF NOT EXISTS releases (";
		// release_id is the number the app uses to find a release; createNewRelease assigns it,
		// separately from the autoincrement _id.
		s += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
										// Header:
		s += "release_id INTEGER, "; 	// unique release ID
		// createNewRelease always inserts "D", and getStatusCount and getReleases filter on this
		// exact text.
		s += "status TEXT, ";           // D=Draft
		s += "date_started TEXT, ";  	// date release was started.
		s += "date_completed TEXT, ";	// date release status was marked as "Completed"
		s += "release_title TEXT, ";	// Common Title
		s += "release_text TEXT, ";  	// Common Text
		s += "release_description TEXT, "; // Common Description;
		s += "release_footer TEXT, "; 	// Common Footer Text
		s += "release_page_x INTEGER, ";	// Common title X position;
		s += "release_page_y INTEGER, ";	// Common Y position;
		s += "release_font_size INTEGER, ";	// Common Font Size;
		s += "pdf_page_size INTEGER, ";
		s += "max_supplemental_photos INTEGER, ";	
		s += "pdf_page_2_caption TEXT, ";
		s += "pdf_page_3_caption TEXT, ";
		s += "pdf_page_4_caption TEXT, ";
		s += "pdf_header_image TEXT, ";
		s += "pdf_footer_image TEXT, ";

		s += "release_tab_text TEXT, ";
		s += "release_subject_text TEXT, ";         
		s += "release_activity_text TEXT, ";        
		s += "representative_title TEXT,";	// Representative Title: Witness, Guardian, Parent, CEO....
		s += "representative_button_text TEXT,";	// Representative on-button Title: Witness, Guardian, Parent, CEO....
		
										// Details:
		s += "activity TEXT, ";         // General Activity
		s += "hide_activity INTEGER, ";
		s += "location TEXT, ";         // Location
		s += "hide_location INTEGER, ";
		s += "county TEXT, ";			// County
		s += "date_start TEXT, ";       // Start Date
		s += "date_end TEXT, ";         // End Date
		s += "date_2 TEXT, ";           // Extra Date
		s += "date_3 TEXT, ";           // Extra Date
		s += "date_4 TEXT, ";           // Extra Date
		s += "company_1 TEXT, ";      	// Company Name
		s += "company_2 TEXT, ";      	// Company Name
		s += "items TEXT, ";
		s += "studio TEXT, ";           // studio, publisher
		s += "studio_address TEXT, ";   // address of studio, other license holder
		s += "pet_name TEXT, ";         // pet name
		s += "pet_description TEXT, ";  // pet description
		s += "territory TEXT, "; 		// Territory Release
		s += "percentage TEXT, "; 		// Percentage Release
		s += "minimum_payment TEXT, "; 	// Minimum Payment
		s += "image_description TEXT, "; // Description of Image
		
										// Financial:
		s += "amount TEXT, ";			// Amount Paid
		s += "owed TEXT, ";				// Amount Owed
		s += "date_due TEXT, ";			// Date Due
		s += "terms TEXT, ";			// Payment Terms
		s += "payment TEXT, ";			// Payment Details
		s += "consideration TEXT, ";	// Consideration
		s += "purpose TEXT, ";			// Purpose
		
		
		s += "client TEXT, ";         	// Client Name
		s += "client_project TEXT, ";   // Client Project
		s += "description TEXT, ";		// Description
		s += "notes TEXT, ";			// Notes
		s += "currency TEXT, ";        // Currency Label

		
										//Person:
		s += "adult_minor TEXT, ";        // "Adult" or "Minor" radio choices
		s += "hide_person INTEGER, ";
		s += "person TEXT, ";           // Person Name
 		s += "person_contactid TEXT, "; // CONTACTS: Person Contact_ID
		s += "person_birth TEXT, ";   	// Person Birth Date
		s += "person_has_read INTEGER, ";       // Person has read and understands Checkbox
		s += "person_cb_1_text TEXT, ";
		s += "person_over_18 INTEGER,";        // Person is 18 years or older Checkbox
		s += "person_cb_2_text TEXT, ";
		s += "person_datesigned TEXT, ";    // Date Signed
		s += "person_email TEXT, ";     // Person email address
		s += "person_phone TEXT, ";     // Person phone number
		s += "person_address TEXT, ";   // Person Address
		s += "person_gps_signed TEXT, ";   // GPS Coordinates taken when person_signature is signed

		s += "emergency_contactinfo TEXT, ";
		s += "emergency_contactid TEXT, ";	// CONTACTS: Emergency Contact_ID

										//Guardian:
		s += "guardian TEXT, ";     	// Guardian Name
		s += "guardian_contactid TEXT, ";	// CONTACTS: Guardian Contact_ID
		s += "guardian_has_read INTEGER, ";     // Guardian has read and understands Checkbox
		s += "guardian_cb_1_text TEXT, ";
		s += "guardian_has_legal INTEGER, ";    // Guardian has the legal right Checkbox
		s += "guardian_cb_2_text TEXT, ";
		s += "guardian_datesigned TEXT, "; // Date Signed
		s += "guardian_email TEXT, ";   // Guardian email address
		s += "guardian_phone TEXT, ";   // Guardian phone number
		s += "guardian_address TEXT, "; // Guardian Address
		s += "guardian_gps_signed TEXT, ";   // GPS Coordinates taken when Guardian Signature is signed

		s += "guardian_2 TEXT, ";     	// Guardian 2 Name
		s += "guardian_2_has_read INTEGER, ";   	// Guardian 2 has read and understands Checkbox
		s += "guardian_2_has_legal INTEGER, ";   // Guardian 2 has the legal right Checkbox
		s += "guardian_2_datesigned TEXT, ";     // Date Signed
		s += "guardian_2_email TEXT, ";     	// Guardian 2 email address
		s += "guardian_2_phone TEXT, ";     	// Guardian 2 phone number
		s += "guardian_2_address TEXT, ";  		// Guardian 2 Address
		s += "guardian_2_gps_signed TEXT, ";   // GPS Coordinates taken when Guardian Signature is signed

										// Witness:
		s += "hide_witness INTEGER, ";
		s += "witness TEXT, "; 			// Witness Name
		s += "witness_contactid TEXT, "; // CONTACTS: Witness Contact_ID
		s += "witness_has_read INTEGER, ";      // Witness has read and understands Checkbox
		s += "witness_cb_1_text TEXT, ";
		s += "witness_datesigned TEXT, "; // Date Signed
		s += "witness_email TEXT, ";   // Witness email address
		s += "witness_phone TEXT, ";   // Witness phone number
		s += "witness_address TEXT, "; // Witness Address
		
										// Authorized Representative:
		s += "representative TEXT, ";	// Representative Name
		s += "representative_contactid TEXT, ";	// CONTACTS: Representative Contact_ID
		s += "representative_has_read INTEGER, ";
		s += "representative_cb_1_text TEXT, ";
		s += "representative_datesigned TEXT, ";   // Representative date signed
										//Signatures:
		s += "signature_person BLOB, ";
		s += "signature_guardian BLOB, ";
		s += "signature_guardian_2 BLOB, ";
		s += "signature_witness BLOB,";
		s += "signature_representative BLOB, ";
		
		s += "require_photo INTEGER, ";
		
		// The main photo, index 0 in putPhoto, and its thumbnail live in the release row itself;
		// other positions go to the photos table.
		s += "photo BLOB, ";
		s += "thumbnail BLOB, ";

		s += "pdf BLOB, ";
		
		s += "locked INTEGER, ";

		// The last column carries the closing parenthesis and semicolon, so any column added later
		// must go before it.
		s += "android_id TEXT);";    	
		
		db.execSQL(s);
    
    	// No unique key covers release_id with position, so putPhoto queries for an existing row
    	// before it chooses between update and insert.
    	s = "CREATE TABLE IF NOT EXISTS photos (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
    	s += "release_id INTEGER, ";
    	s += "position INTEGER, ";
    	s += "caption TEXT, ";
    	s += "description TEXT, ";
    	s += "photo BLOB, ";
    	s += "thumbnail BLOB);";
    	db.execSQL(s);

    	// createNewRelease copies most of these columns into a new release; the t_ prefix maps to
    	// release_ names, e.g. t_title to release_title.
    	db.execSQL("CREATE TABLE IF NOT EXISTS templates (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
    			"template_id INTEGER, "+
    			"last_edit_date TEXT, "+
    			"locked INTEGER, "+     // Lackey: Is template undeletable? (0,1)
    			"status INTEGER, "+     // Lackey: Is template standard or favorite? (0,1)
    			"hidden INTEGER, "+     // Lackey: Is template disabled (removed from list), 0=no, 1=yes
    			"t_source TEXT, "+      // Lackey: Don't use: for internal use only
    			"t_tab_text TEXT, "+
    			"t_subject_text TEXT, "+
    			"t_activity_text TEXT, "+
    			"hide_activity INTEGER, "+
    			"hide_location INTEGER, "+
    			"hide_witness INTEGER, "+
    			"hide_person INTEGER, "+
    			"t_title TEXT, "+
    			"t_text TEXT, "+
    			"t_description TEXT, "+
    			"t_adult_minor TEXT, "+
    			"t_footer TEXT, "+
    			"pdf_header_image TEXT, "+
    			"pdf_footer_image TEXT, "+
    			"pdf_page_size INTEGER, "+
    			"t_page_x INTEGER, "+
    			"t_page_y INTEGER, "+
    			"pdf_page_orientation INTEGER, "+
    			"max_supplemental_photos INTEGER, "+
    			"pdf_page_2_caption TEXT, "+
    			"pdf_page_3_caption TEXT, "+
    			"pdf_page_4_caption TEXT, "+
    			"require_photo INTEGER, "+
    			"photo_1_caption TEXT, "+
    			"photo_2_caption TEXT, "+
    			"photo_3_caption TEXT, "+
    			"photo_4_caption TEXT, "+
    			"t_font_size INTEGER, "+
    			"representative_title TEXT, "+        	// Representative's Title: Witness, Guardian, Parent, CEO ...
    			"representative_button_text TEXT,"+ 		// Representative's on-button Text: Witness, Guardian, Parent, CEO ...
    			"default_purpose TEXT, "+
    			"default_consideration TEXT,"+
    			"range_of_dates INTEGER,"+
    			"person_cb_1_text TEXT, "+
    			"person_cb_2_text TEXT, "+
    			"guardian_cb_1_text TEXT, "+
    			"guardian_cb_2_text TEXT, "+
    			"witness_cb_1_text TEXT, "+
    			"representative_cb_1_text TEXT"+
    			");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Log.i(LOG_TAG, "DBH.onUpgrade() oldVersion = " + oldVersion + " newVersion = "+newVersion);
		String sErr = "";
        // Data older than version 5 is not migrated: both tables are dropped without a backup, and
        // the onCreate call at the end recreates them empty. The photos table is left in place.
        if (oldVersion < 5)
        {
        	Log.w(LOG_TAG, "DBH.onUpgrade() oldVersion = " + oldVersion + " TOO OLD... RECREATING database...");

            try
            {
            	db.execSQL("DROP TABLE IF EXISTS templates");
            } 
            catch (SQLException e)
            {
            	sErr += "Refresh TemplatesActivity table failed.\n";
            	e.printStackTrace();
            } 
            try
            {
            	db.execSQL("DROP TABLE IF EXISTS releases");
            } 
            catch (SQLException e)
            {
            	sErr += "Refresh Release table failed.\n";
            	e.printStackTrace();
            } 
        }
        else if (newVersion == 6)
        {
        	Log.i(LOG_TAG, "DBH.onUpgrade() Updating Document database from v"+oldVersion+" to v6...");

        	// The stored version goes into the backup's file name, e.g. "v5_release_lackey.db", so
        	// this copy does not replace an unprefixed backup.
        	backupDatabase("v" + oldVersion + "_");

        	// Reads the activity field, which setActivity must have set before the database was
        	// first opened.
        	Toasted.Toast(activity, "Updating Document Database...", Toast.LENGTH_LONG, false);

        	// The ALTERs are grouped in separate try blocks. When one fails, e.g. because a column
        	// already exists, the rest of its block is skipped but later blocks still run.
        	try
            {
            	db.execSQL("ALTER TABLE releases ADD person_contactid TEXT");
            	db.execSQL("ALTER TABLE releases ADD emergency_contactid TEXT");
            	db.execSQL("ALTER TABLE releases ADD guardian_contactid TEXT");
            	db.execSQL("ALTER TABLE releases ADD witness_contactid TEXT");
            	db.execSQL("ALTER TABLE releases ADD representative_contactid TEXT");
            }
            catch (SQLException e)
            {
           		Log.w(LOG_TAG, "WARNING (IGNORING): ALTER TABLE releases..."+ e.getMessage());
            }
            try
            {
            	db.execSQL("ALTER TABLE templates ADD pdf_page_size INTEGER");
            	db.execSQL("ALTER TABLE templates ADD pdf_page_2_caption TEXT");
            	db.execSQL("ALTER TABLE templates ADD pdf_page_3_caption TEXT");
            	db.execSQL("ALTER TABLE templates ADD pdf_page_4_caption TEXT");
            	db.execSQL("ALTER TABLE templates ADD max_supplemental_photos INTEGER");
            	Log.i(LOG_TAG, "Added to templates: pdf_page_size, and 3 others");
            }
            catch (SQLException e)
            {
           		Log.w(LOG_TAG, "WARNING (IGNORING): ALTER TABLE templates..."+ e.getMessage());
            }
            try
            {
            	db.execSQL("ALTER TABLE releases ADD pdf_page_size INTEGER");
            	Log.i(LOG_TAG, "Added to releases: pdf_page_size!!!");
            }
            catch (SQLException e)
            {
           		Log.w(LOG_TAG, "WARNING (IGNORING): ALTER TABLE releases..."+ e.getMessage());
            }
            try
            {
            	// SQLite accepts a column with no type; it is simply created without a declared
            	// affinity.
            	db.execSQL("ALTER TABLE releases ADD max_supplemental_photos");
            }
            catch (SQLException e)
            {
           		Log.w(LOG_TAG, "WARNING (IGNORING): ALTER TABLE releases..."+ e.getMessage());
            }
            try
            {
            	db.execSQL("ALTER TABLE releases ADD pdf_page_2_caption");
            	db.execSQL("ALTER TABLE releases ADD pdf_page_3_caption");
            	db.execSQL("ALTER TABLE releases ADD pdf_page_4_caption");
            }
            catch (SQLException e)
            {
           		Log.w(LOG_TAG, "WARNING (IGNORING): ALTER TABLE releases..."+ e.getMessage());
            }
            // A failure in any ALTER here also skips every updateTable step below in the same
            // block, and it is recorded in sErr.
            try
            {
            	db.execSQL("ALTER TABLE releases ADD date_2 TEXT");
            	db.execSQL("ALTER TABLE releases ADD date_3 TEXT");
            	db.execSQL("ALTER TABLE releases ADD date_4 TEXT");
            	db.execSQL("ALTER TABLE releases ADD company_1 TEXT");
            	db.execSQL("ALTER TABLE releases ADD company_2 TEXT");
            	db.execSQL("ALTER TABLE releases ADD items TEXT");
            	db.execSQL("ALTER TABLE releases ADD studio TEXT");
            	db.execSQL("ALTER TABLE releases ADD studio_address TEXT");
            	db.execSQL("ALTER TABLE releases ADD pet_name TEXT");
            	db.execSQL("ALTER TABLE releases ADD pet_description TEXT");
            	db.execSQL("ALTER TABLE releases ADD territory TEXT");
            	db.execSQL("ALTER TABLE releases ADD percentage TEXT");
            	db.execSQL("ALTER TABLE releases ADD minimum_payment TEXT");
            	db.execSQL("ALTER TABLE releases ADD image_description TEXT");
            	db.execSQL("ALTER TABLE releases ADD hide_activity INTEGER");
            	db.execSQL("ALTER TABLE releases ADD hide_location INTEGER");
            	db.execSQL("ALTER TABLE releases ADD hide_witness INTEGER");
            	db.execSQL("ALTER TABLE releases ADD hide_person INTEGER");
            	db.execSQL("ALTER TABLE releases ADD pdf_header_image TEXT");
            	db.execSQL("ALTER TABLE releases ADD pdf_footer_image TEXT");
            	db.execSQL("ALTER TABLE releases ADD currency TEXT");
            	db.execSQL("ALTER TABLE releases ADD require_photo INTEGER");
            	
            	db.execSQL("ALTER TABLE templates ADD hide_activity INTEGER");
            	db.execSQL("ALTER TABLE templates ADD hide_location INTEGER");
            	db.execSQL("ALTER TABLE templates ADD hide_witness INTEGER");
            	db.execSQL("ALTER TABLE templates ADD hide_person INTEGER");
            	db.execSQL("ALTER TABLE templates ADD pdf_header_image TEXT");
            	db.execSQL("ALTER TABLE templates ADD pdf_footer_image TEXT");
            	db.execSQL("ALTER TABLE templates ADD require_photo INTEGER");
            			
            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contextDBH);

            	// The hide flags are set from the old markers inside release_activity_text before
            	// that text is cleared, because clearing it first would leave nothing to match.
            	updateTable(db, "releases", "hide_activity", "release_activity_text LIKE '%Hide%'", 1);
            	updateTable(db, "releases", "hide_location", "release_activity_text LIKE '%Location Btn%'", 1);
              	updateTable(db, "releases", "release_activity_text", "release_activity_text LIKE '%Hide%'", "");

               	// A checkbox text of exactly NONE, matched case-insensitively by LIKE, marked a
               	// hidden section. The flag is set before the text is blanked.
               	updateTable(db, "releases", "hide_witness", "witness_cb_1_text LIKE 'NONE'", 1);
              	updateTable(db, "releases", "witness_cb_1_text", "witness_cb_1_text LIKE 'NONE'", "");
                updateTable(db, "releases", "representative_cb_1_text", "representative_cb_1_text LIKE 'NONE'", "");
                
            	updateTable(db, "releases", "hide_person", "person_cb_1_text LIKE 'NONE'", 1);
              	updateTable(db, "releases", "person_cb_1_text", "person_cb_1_text LIKE 'NONE'", "");
              	updateTable(db, "releases", "person_cb_2_text", "person_cb_2_text LIKE 'NONE'", "");
            	// A null where clause updates every row, so all releases get an empty currency.
            	updateTable(db, "releases", "currency", null, "");

            	updateTable(db, "templates", "hide_activity", "t_activity_text LIKE '%Hide%'", 1);
            	updateTable(db, "templates", "hide_location", "t_activity_text LIKE '%Location Btn%'", 1);
              	// Templates whose activity text held the old marker get the plain label "Activity"
              	// rather than an empty string.
              	updateTable(db, "templates", "t_activity_text", "t_activity_text LIKE '%Hide%'", "Activity");
              	
              	updateTable(db, "templates", "hide_witness", "witness_cb_1_text LIKE 'NONE'", 1);
              	updateTable(db, "templates", "witness_cb_1_text", "witness_cb_1_text LIKE 'NONE'", "");
                updateTable(db, "templates", "representative_cb_1_text", "representative_cb_1_text LIKE 'NONE'", "");
                
               	updateTable(db, "templates", "hide_person", "person_cb_1_text LIKE 'NONE'", 1);
              	updateTable(db, "templates", "person_cb_1_text", "person_cb_1_text LIKE 'NONE'", "");
              	updateTable(db, "templates", "person_cb_2_text", "person_cb_2_text LIKE 'NONE'", "");
			}
            catch (SQLException e)
            {
            	sErr += "ALTER TABLE\n";
            	Log.e(LOG_TAG, "ERROR: ALTER TABLE releases..." + e.getMessage(), e);
            }
            // commit writes the flag synchronously to the default preferences before the upgrade
            // finishes.
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            ed.putBoolean("refresh_templates", true);
            ed.commit();
        }
    	// Runs after either branch and creates any table missing by then, such as the two tables
    	// dropped above.
    	onCreate(db);
    }
    

    /**
     * Counts the releases whose status equals sStatus exactly. Any error gives 0.
     */
    public  int getStatusCount(String sStatus)
    {
		String sSQL = "";
		Cursor cursor;
    	int iCount = 0;
    	try
    	{
	    	// The status is passed as a bound argument, so it is matched literally.
	    	sSQL = "SELECT _id FROM releases WHERE status=?";
	    	cursor = getReadableDatabase().rawQuery(sSQL, new String[] { sStatus });
			iCount = cursor.getCount();
			cursor.close();
    	}
    	catch (Exception e)
    	{
    		Log.i(LOG_TAG, "getStatusCount() Exception: "+ e.toString(), e);
    	}
 		return iCount;    	
    }
    
	/**
	 * Values are layered: blank defaults first, then the row of the templates table whose _id
	 * matches, then, for an id above -1, the release with that release_id. The result is inserted
	 * as a new draft, and its new release_id is returned.
	 */
	public int createNewRelease(int iTemplate_Id, int iRelease_Id_2_Duplicate, String sAdultMinor) 
	{
		String sPerson="";
		String sActivity="";
		String sLocation="";
		String sDateStart="";
		String sDateEnd="";
		String sPurpose="";
		String sConsideration="";
		String sNotes="";
		String sReleaseTitle="";
		String sReleaseDescription="";
		String sReleaseText="";
		String sReleaseTabText="";
		String sReleaseSubjectText="";
		String sReleaseActivityText="";
		String sReleaseFooter="";
		String sRepresentativeTitle="";
		String sRepresentativeButtonText="";
		String sPersonHasReadText="";
		String sPersonOver18Text="";
		String sGuardianHasReadText="";
		String sGuardianHasLegalText="";
		String sWitnessHasReadText="";
		String sRepresentativeIsLegal="";
		String sPDFHeaderImage = "";
		String sPDFFooterImage = "";
		int iRequirePhoto = 0;
		int iHideActivity=0;
		int iHideLocation=0;
		int iHideWitness=0;
		int iHidePerson=0;
		int iReleasePageX=0;
		int iReleasePageY=0;
		int iFontSize=0;
		int iPageSize=0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextDBH);
		// The representative starts from preferences, falling back to "* Not Defined *", and is
		// replaced when a release is duplicated.
		String sRepresentative = prefs.getString("representative", "* Not Defined *");
		String sCurrency = prefs.getString("currency", "$");
		// The template is found by its row _id, while TemplateExists searches template_id.
		String sql="SELECT * FROM templates WHERE _id="+iTemplate_Id;
		Cursor cursorTemplates = getWritableDatabase().rawQuery(sql, null);
        Log.d(LOG_TAG, "createNewRelease() cursorTemplates.getCount()=" + cursorTemplates.getCount());
		// With no matching template the blanks above are kept, and the insert still happens.
		if (cursorTemplates.moveToFirst())
		{
			sReleaseTitle = cursorTemplates.getString(cursorTemplates.getColumnIndex("t_title"));
    		sReleaseDescription = cursorTemplates.getString(cursorTemplates.getColumnIndex("t_description"));
    		sReleaseText = cursorTemplates.getString(cursorTemplates.getColumnIndex("t_text"));
    		sReleaseTabText = cursorTemplates.getString(cursorTemplates.getColumnIndex("t_tab_text"));
    		sReleaseSubjectText = cursorTemplates.getString(cursorTemplates.getColumnIndex("t_subject_text"));
    		sReleaseActivityText = cursorTemplates.getString(cursorTemplates.getColumnIndex("t_activity_text"));
    		sPurpose = cursorTemplates.getString(cursorTemplates.getColumnIndex("default_purpose"));
    		sConsideration = cursorTemplates.getString(cursorTemplates.getColumnIndex("default_consideration"));
    		iReleasePageX = cursorTemplates.getInt(cursorTemplates.getColumnIndex("t_page_x"));
    		iReleasePageY = cursorTemplates.getInt(cursorTemplates.getColumnIndex("t_page_y"));
    		iFontSize = cursorTemplates.getInt(cursorTemplates.getColumnIndex("t_font_size"));
    		sReleaseFooter = cursorTemplates.getString(cursorTemplates.getColumnIndex("t_footer"));
    		iPageSize = cursorTemplates.getInt(cursorTemplates.getColumnIndex("pdf_page_size"));
    		sRepresentativeTitle = cursorTemplates.getString(cursorTemplates.getColumnIndex("representative_title"));
    		sRepresentativeButtonText = cursorTemplates.getString(cursorTemplates.getColumnIndex("representative_button_text"));
    		sPersonHasReadText = cursorTemplates.getString(cursorTemplates.getColumnIndex("person_cb_1_text"));
    		sPersonOver18Text = cursorTemplates.getString(cursorTemplates.getColumnIndex("person_cb_2_text"));
    		sGuardianHasReadText = cursorTemplates.getString(cursorTemplates.getColumnIndex("guardian_cb_1_text"));
    		sGuardianHasLegalText = cursorTemplates.getString(cursorTemplates.getColumnIndex("guardian_cb_2_text"));
    		sWitnessHasReadText = cursorTemplates.getString(cursorTemplates.getColumnIndex("witness_cb_1_text"));
    		sRepresentativeIsLegal = cursorTemplates.getString(cursorTemplates.getColumnIndex("representative_cb_1_text"));
    		sPDFHeaderImage = cursorTemplates.getString(cursorTemplates.getColumnIndex("pdf_header_image"));
    		sPDFFooterImage = cursorTemplates.getString(cursorTemplates.getColumnIndex("pdf_footer_image"));

    		iHideActivity = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_activity"));
    		iHideLocation = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_location"));
    		iHidePerson = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_person"));
    		iHideWitness = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_witness"));
    		iRequirePhoto = cursorTemplates.getInt(cursorTemplates.getColumnIndex("require_photo"));
		}
		cursorTemplates.close();
    	// Any value above -1 is treated as a release to copy, so 0 is a valid id here; pass -1 for
    	// none.
    	if (iRelease_Id_2_Duplicate > -1)
    	{
			sql="SELECT * FROM releases WHERE release_id="+iRelease_Id_2_Duplicate;
			cursorTemplates = getReadableDatabase().rawQuery(sql, null);
			// If no release has that id, the template values stay. Otherwise the duplicate also
			// replaces the adult_minor argument.
			if (cursorTemplates.moveToFirst())
			{
			sPerson = cursorTemplates.getString(cursorTemplates.getColumnIndex("person"));
			sActivity = cursorTemplates.getString(cursorTemplates.getColumnIndex("activity"));
			sLocation = cursorTemplates.getString(cursorTemplates.getColumnIndex("location"));
			sDateStart = cursorTemplates.getString(cursorTemplates.getColumnIndex("date_start"));
			sDateEnd = cursorTemplates.getString(cursorTemplates.getColumnIndex("date_end"));
			sPurpose = cursorTemplates.getString(cursorTemplates.getColumnIndex("purpose"));
			sConsideration = cursorTemplates.getString(cursorTemplates.getColumnIndex("consideration"));
			sNotes = cursorTemplates.getString(cursorTemplates.getColumnIndex("notes"));
			sRepresentative = cursorTemplates.getString(cursorTemplates.getColumnIndex("representative"));
			sReleaseTitle = cursorTemplates.getString(cursorTemplates.getColumnIndex("release_title"));
    		sReleaseDescription = cursorTemplates.getString(cursorTemplates.getColumnIndex("release_description"));
    		sReleaseText = cursorTemplates.getString(cursorTemplates.getColumnIndex("release_text"));
    		sReleaseFooter = cursorTemplates.getString(cursorTemplates.getColumnIndex("release_footer"));
    		sReleaseTabText = cursorTemplates.getString(cursorTemplates.getColumnIndex("release_tab_text"));
    		sReleaseSubjectText = cursorTemplates.getString(cursorTemplates.getColumnIndex("release_subject_text"));
    		sReleaseActivityText = cursorTemplates.getString(cursorTemplates.getColumnIndex("release_activity_text"));
    		iReleasePageX = cursorTemplates.getInt(cursorTemplates.getColumnIndex("release_page_x"));
    		iReleasePageY = cursorTemplates.getInt(cursorTemplates.getColumnIndex("release_page_y"));
    		iFontSize = cursorTemplates.getInt(cursorTemplates.getColumnIndex("release_font_size"));
    		iPageSize = cursorTemplates.getInt(cursorTemplates.getColumnIndex("pdf_page_size"));
    		sAdultMinor = cursorTemplates.getString(cursorTemplates.getColumnIndex("adult_minor"));
    		sRepresentativeTitle = cursorTemplates.getString(cursorTemplates.getColumnIndex("representative_title"));
    		sRepresentativeButtonText = cursorTemplates.getString(cursorTemplates.getColumnIndex("representative_button_text"));
    		sPersonHasReadText = cursorTemplates.getString(cursorTemplates.getColumnIndex("person_cb_1_text"));
    		sPersonOver18Text = cursorTemplates.getString(cursorTemplates.getColumnIndex("person_cb_2_text"));
    		sGuardianHasReadText = cursorTemplates.getString(cursorTemplates.getColumnIndex("guardian_cb_1_text"));
    		sGuardianHasLegalText = cursorTemplates.getString(cursorTemplates.getColumnIndex("guardian_cb_2_text"));
    		sWitnessHasReadText = cursorTemplates.getString(cursorTemplates.getColumnIndex("witness_cb_1_text"));
    		sRepresentativeIsLegal = cursorTemplates.getString(cursorTemplates.getColumnIndex("representative_cb_1_text"));
    		sPDFHeaderImage = cursorTemplates.getString(cursorTemplates.getColumnIndex("pdf_header_image"));
    		sPDFFooterImage = cursorTemplates.getString(cursorTemplates.getColumnIndex("pdf_footer_image"));
    		
    		iHideActivity = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_activity"));
    		iHideLocation = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_location"));
    		iHidePerson = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_person"));
    		iHideWitness = cursorTemplates.getInt(cursorTemplates.getColumnIndex("hide_witness"));
    		iRequirePhoto = cursorTemplates.getInt(cursorTemplates.getColumnIndex("require_photo"));
			}

    		cursorTemplates.close();
    	}
		// The list is sorted ascending, so the last row is the highest id: ids 1, 2 and 5 give 6,
		// and an empty table gives 1.
		cursorTemplates = getReadableDatabase().rawQuery("SELECT release_id FROM releases ORDER BY release_id", null);
		int iRelease_Id;
		if (cursorTemplates.moveToLast())
		{
			iRelease_Id = cursorTemplates.getInt(cursorTemplates.getColumnIndex("release_id")) + 1;
		}
		else
			iRelease_Id = 1;
		cursorTemplates.close();
		
		ContentValues cv = new ContentValues();
		cv.put("release_id", iRelease_Id);
		// date_started uses the storage pattern so getNiceDate can parse it later.
		String sDate = (String) android.text.format.DateFormat.format(DATE_PATTERN_STORAGE, new Date());
		cv.put("date_started", sDate);
		// This default start date uses the display format. The check below replaces it when a duplicated
		// release has a start date.
		sDate = (String) android.text.format.DateFormat.format(DATE_PATTERN_DISPLAY, new Date());
		cv.put("date_start", sDate);
		cv.put("status", "D");
                                                       
		// These fields are set only when they are non-empty, so an empty copy leaves the column
		// null, or keeps the display-format date_start set above.
		if (sPerson != null && sPerson.length() > 0) cv.put("person", sPerson);
		if (sActivity != null && sActivity.length() > 0) cv.put("activity", sActivity);
		if (sLocation != null && sLocation.length() > 0) cv.put("location", sLocation);
		if (sDateStart != null && sDateStart.length() > 0) cv.put("date_start", sDateStart);
		if (sDateEnd != null && sDateEnd.length() > 0) cv.put("date_end", sDateEnd);
		// Unlike the guarded fields, these are put as they are, so a null read from a template or
		// release column is stored as null.
		cv.put("purpose", sPurpose);
		cv.put("consideration", sConsideration);

		cv.put("person_cb_1_text", sPersonHasReadText);
		cv.put("person_cb_2_text", sPersonOver18Text);
		cv.put("guardian_cb_1_text", sGuardianHasReadText);
		cv.put("guardian_cb_2_text", sGuardianHasLegalText);
		cv.put("witness_cb_1_text", sWitnessHasReadText);
		cv.put("representative_cb_1_text", sRepresentativeIsLegal);
		
		cv.put("notes", sNotes);
		cv.put("currency", sCurrency);
		cv.put("require_photo", iRequirePhoto);

		cv.put("release_title", sReleaseTitle);
		cv.put("release_description", sReleaseDescription);
		cv.put("release_text", sReleaseText);
		if (sReleaseFooter != null && sReleaseFooter.length() > 0) cv.put("release_footer", sReleaseFooter);
		cv.put("release_tab_text", sReleaseTabText);
		cv.put("release_subject_text", sReleaseSubjectText);
		cv.put("release_activity_text", sReleaseActivityText);
		cv.put("representative_title", sRepresentativeTitle);
		cv.put("representative_button_text", sRepresentativeButtonText);
		cv.put("release_page_x", iReleasePageX);
		cv.put("release_page_y", iReleasePageY);
		cv.put("release_font_size", iFontSize);
		cv.put("pdf_page_size", iPageSize);
		cv.put("adult_minor", sAdultMinor);

		if (sRepresentative != null && sRepresentative.length() > 0) cv.put("representative", sRepresentative);

		cv.put("pdf_header_image", sPDFHeaderImage);
		cv.put("pdf_footer_image", sPDFFooterImage);

		cv.put("hide_activity", iHideActivity);
		cv.put("hide_location", iHideLocation);
		cv.put("hide_person", iHidePerson);
		cv.put("hide_witness", iHideWitness);
		// The device's ANDROID_ID is stored with each release, and "NotAvailable" is stored when
		// the platform returns null.
		String android_id = Settings.Secure.getString(contextDBH.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (android_id == null) android_id = "NotAvailable";
		cv.put("android_id", android_id);
		getWritableDatabase().insert("releases", null, cv);
		return iRelease_Id;
	}

    public Cursor getReleases(String status, String order) 
    {
    	String sDoing = "getWritableDatabase()"; 
    	// Only the columns a list needs are selected; the full photo blob is left out, and the
    	// thumbnail is included.
    	String sFields = "_id,release_id,status,date_started,person,activity,location,thumbnail,release_tab_text,release_subject_text";
    	Cursor cursor = null;
    	try 
    	{
    		// An empty status selects every release. The order text is appended unquoted after
    		// ORDER BY, so it must be a valid sort expression such as "release_id DESC".
    		if (status.length() == 0)
    		{	
    			cursor = getWritableDatabase().rawQuery("SELECT "+sFields+" FROM releases ORDER BY " + order, null);
    		}
    		else
    		{
    			cursor = getWritableDatabase().rawQuery("SELECT "+sFields+" FROM releases WHERE status = ? ORDER BY " + order, new String[] { status });
    		}
    		sDoing = "if (cursor == null)";
    		if (cursor == null)
    			Log.e(LOG_TAG, "getReleases(" + status + ") ERROR: CURSOR IS NULL!");
    		else if (cursor.getCount() > 0)
    		{
    			sDoing = "cursor.moveToFirst()";
    			// The cursor comes back already positioned on its first row when not empty. The
    			// caller owns it and must close it.
    			cursor.moveToFirst();
    		}
    	} 
    	catch (Exception e) 
    	{
    		Log.e(LOG_TAG, "getReleases(" + status + ") " + sDoing + " ERROR: Accessing Releases table..." + e.getMessage());
    		e.printStackTrace();
    	}
   		return cursor;
    }

    public Cursor getPhotoCursor(int iRelease_Id, int position) 
    {
    	String sDoing = "getWritableDatabase().rawQuery()"; 
    	Cursor ret;
    	try 
    	{
    		// A position above 0 selects that one slot, and -2 keeps only rows that have a photo;
    		// 0 and -1 return every photo row of the release. For example, (12, 3) queries
    		// release_id=12 AND position=3.
    		ret = getWritableDatabase().rawQuery("SELECT * FROM photos WHERE release_id="+iRelease_Id+
    				(position>0 ? (" AND position="+position):"")+
    				(position==-2 ? " AND photo IS NOT NULL":"")+
    				" ORDER BY position", null);
    		sDoing = "ret.moveToFirst()"; 
    		if (ret == null)
    			Log.w(LOG_TAG, "getPhotoCursor("+position+") cursor==null");
    		else if (ret.getCount() == 0)
    			Log.w(LOG_TAG, "getPhotoCursor("+position+") NO PHOTO");
    		else if (!ret.moveToFirst())
    			Log.e(LOG_TAG, "ERROR: getPhotoCursor("+position+") doing moveToFirst()  "+"  getCount()="+ret.getCount());
   		} 
    	catch (Exception e) 
    	{
       		Log.e(LOG_TAG, "getPhotoCursor("+iRelease_Id +", "+ position+") " + sDoing + " ERROR: Accessing Releases database..."+ e.getMessage(), e);
       		// Any exception gives null, so callers such as putPhoto must check for null before
       		// using the cursor.
       		ret = null;
    	}
		return ret;
    }

    public Cursor getReleaseCursor(int iRelease_Id) 
    {
    	String sDoing = "getWritableDatabase().rawQuery()"; 
    	Cursor ret;
    	try 
    	{
    		ret = getWritableDatabase().rawQuery("SELECT * FROM releases WHERE release_id="+iRelease_Id, null);
    		sDoing = "ret.moveToFirst()"; 
    		// With no matching row, the failure is logged but the empty cursor is still returned
    		// rather than null.
    		if (!ret.moveToFirst())
    			Log.e(LOG_TAG, "ERROR: getReleaseCursor("+iRelease_Id+") doing moveToFirst()"+"  getCount()="+ret.getCount());
   		} 
    	catch (Exception e) 
    	{
       		Log.e(LOG_TAG, "getReleaseCursor("+iRelease_Id +") " + sDoing + " ERROR: Accessing Releases database..."+ e.getMessage(), e);
       		ret = null;
    	}
		return ret;
    }

    public int getIntField(String fld, Cursor cursor)
    {
    	// getColumnIndex returns -1 for an unknown column name, and the read then throws.
    	return cursor.getInt(cursor.getColumnIndex(fld));
    }

    public String getStringField(String fld, Cursor cursor)
    {
    	String s = cursor.getString(cursor.getColumnIndex(fld));
    	// A null column becomes "", so callers can call string methods without checking for null.
    	if (s == null) s = "";
    	return s;
    }
    
    public String getNiceDate(String fld, Cursor c) 
    {
        String ret = "";

   		SimpleDateFormat curFormater = new SimpleDateFormat(DATE_PATTERN_STORAGE);
		try 
		{
			// The stored value is parsed with the storage pattern and reformatted for display. A
			// null or unparsable value leaves the result "", with the exception only printed.
			Date dateObj = curFormater.parse(c.getString(c.getColumnIndex(fld)));
			SimpleDateFormat postFormater = new SimpleDateFormat(DATE_PATTERN_NICEDATE);
			ret = postFormater.format(dateObj);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return ret;
    }
    
    /**
     * Takes the database from onUpgrade, because calling getWritableDatabase while onUpgrade is
     * running throws. A null where clause updates every row of the table.
     */
    private void updateTable(SQLiteDatabase db, String table, String fld, String where, int value)
    {
		ContentValues cv = new ContentValues();
		cv.put(fld, value);
		try
		{
			db.update(table, cv, where, null);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "DATABASE ERROR: Writing field: "+fld+"   " + e.getMessage(), e);
			// The alert uses the activity field, which setActivity must have set.
			Common.SimpleAlertDialog(activity, R.string.fatal_database_error, "Writing field: "+fld+"<br/><br/>Please Contact Developer!", true);
		}
    }
	
    private void updateTable(SQLiteDatabase db, String table, String fld, String where, String value)
    {
		ContentValues cv = new ContentValues();
		cv.put(fld, value);
		try
		{
			db.update(table, cv, where, null);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "DATABASE ERROR: Writing field: "+fld+"   " + e.getMessage(), e);
			Common.SimpleAlertDialog(activity, R.string.fatal_database_error, "Writing field: "+fld+"<br/><br/>Please Contact Developer!", true);
		}
    }
	
    /**
     * Every row with this release_id is updated, so in the photos table one call changes all
     * positions of that release.
     */
    public void putString(Activity activity, String table, String fld, int iRelease_Id, String value)
    {
		ContentValues cv = new ContentValues();
		cv.put(fld, value);
		try
		{
			// Unlike the private updateTable, the error alert here uses the activity passed in,
			// not the field.
			getWritableDatabase().update(table, cv, "release_id="+iRelease_Id, null);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "DATABASE ERROR: Writing field: "+fld+"   " + e.getMessage(), e);
			Common.SimpleAlertDialog(activity, R.string.fatal_database_error, "Writing field: "+fld+"<br/><br/>Please Contact Developer!", true);
		}
   }
	
	public void putInteger(String table, String fld, int iRelease_Id, int value) 
	{
		ContentValues cv = new ContentValues();
		cv.put(fld, value);
		// No exception is caught here, so a bad table or column name reaches the caller.
		getWritableDatabase().update(table, cv, "release_id="+iRelease_Id, null);
	}

	public void putCV(String table, ContentValues cv, int iRelease_Id) 
	{
		getWritableDatabase().update(table, cv, "release_id="+iRelease_Id, null); 
	}

	public void putSignature(String fld, byte[] blob, int iRelease_Id) 
	{
		Log.i(LOG_TAG, "putSignature("+fld+") blob.length="+(blob==null ? "?" : blob.length));
		ContentValues cv = new ContentValues();
		// A null blob clears the signature column, and the log prints "?" for its length.
		cv.put(fld, blob);
		getWritableDatabase().update("releases", cv, "release_id="+iRelease_Id, null); 
	}

	public void putPhoto(byte[] photo, byte[] thumbnail, int iRelease_Id, int iPhotoIndex) throws Exception
	{	
		ContentValues cv = new ContentValues();
		String sErr = "";
		// A null photo is put as null, which clears the stored photo on update.
		if (photo != null)
		{
			Log.i(LOG_TAG, "putPhoto() photo size="+photo.length);
			// TEST for size //...
			if (photo.length > MAX_BLOB)
			{
				Log.e(LOG_TAG, "Error: Picture Too Big! "+photo.length);
				sErr = "Error: Picture Too Big!" + photo.length;
				cv.put("photo", "ERROR".getBytes());
			}
			else
				cv.put("photo", photo);
		}
		else
		{
			Log.i(LOG_TAG, "putPhoto() photo is null");
			cv.put("photo", photo);
		}
		if (thumbnail != null)
		{
			Log.i(LOG_TAG, "putPhoto() thumbnail size="+thumbnail.length);
			if (thumbnail.length > MAX_BLOB)
			{
				sErr = "Error: Thumbnail Too Big! "+thumbnail.length;
				Log.i(LOG_TAG, "Error: Thumbnail Too Big!" + thumbnail.length);
				cv.put("thumbnail", "ERROR".getBytes());
			}
			else
				cv.put("thumbnail", thumbnail);
		}
		else if (photo != null)
		{
			Log.w(LOG_TAG, "putPhoto() using PHOTO as THUMBNAIL photo size="+photo.length);
			Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0, (photo.length));
			// The 320 limit fits the thumbnail inside 320 pixels on its longer side, e.g. a
			// 1280x960 photo gives 320x240.
			Bitmap bitmap = scaleDown(bmp, 320.0f, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		 	bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);  	
		 	cv.put("thumbnail", bos.toByteArray());
		 	bmp.recycle();
		 	bitmap.recycle();
		}

		Log.i(LOG_TAG, "putPhoto() iPhotoIndex == "+iPhotoIndex);
		// Index 0 writes into the release row itself, and any other index is an update or insert
		// in the photos table keyed by release_id and position.
		if (iPhotoIndex == 0)
			getWritableDatabase().update("releases", cv, "release_id="+iRelease_Id, null);
		else 
		{
			Cursor cursorPhotos = getPhotoCursor(iRelease_Id, iPhotoIndex);
			if (cursorPhotos != null && cursorPhotos.moveToFirst())
			{
				Log.i(LOG_TAG, "putPhoto() cursorPhotos != null DOING UPDATE...");
				getWritableDatabase().update("photos", cv, "release_id="+iRelease_Id+" and position="+iPhotoIndex, null);
			}
			else
			{
				Log.i(LOG_TAG, "putPhoto() cursorPhotos == null or !moveToFirst() DOING INSERT...");
				// An insert needs the key columns that an update finds through its where clause.
				cv.put("release_id", iRelease_Id);
				cv.put("position", iPhotoIndex);
				getWritableDatabase().insert("photos", null, cv);
			}
			if (cursorPhotos != null)
				cursorPhotos.close();
		}
		// throw an Exception, if we had one... Not necessarily Fatal, as some of the photo may be saved.
		if (sErr.length() > 0)  throw (new RuntimeException(sErr));
	}

	void refPhotoFromContacts(Activity activity, int iRelease_Id, final String contactId) 
    {
    	Log.i(LOG_TAG, "refPhotoFromContacts()...");
		try 
		{
			// A non-numeric contact id throws NumberFormatException, which is ignored, so nothing
			// is stored. Both images carry the photo_from_file watermark and become photo index 0.
			byte [] displayPhoto = openContactsDisplayPhoto(activity, Long.parseLong(contactId), activity.getString(R.string.photo_from_file));
			byte [] thumbNail = openContactsPhoto(activity, Long.parseLong(contactId), activity.getString(R.string.photo_from_file));
    		putPhoto(displayPhoto, thumbNail, iRelease_Id, /* photo_index= */ 0);
		} 
		catch (NumberFormatException e) 
		{
		}
		catch (Exception e) 
		{
   			// Errors from putPhoto, such as an oversized blob, are only logged, even though part
   			// of the photo may already be saved.
   			Log.i(LOG_TAG, "refPhotoFromContacts() putPhoto Error: "+ e.getLocalizedMessage());
		}
    }
    
	private byte[] openContactsPhoto(Activity activity, long contactId, String sWatermark)
	{
        Log.i(LOG_TAG, "openContactsPhoto()");
	    // This asks the contact's Photo sub-directory for the small photo blob used here as the
	    // thumbnail.
	    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
	        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

	    Cursor cursor = activity.getContentResolver().query(photoUri,new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
	    if (cursor == null) return null;
	    try
	    {
	        if (cursor.moveToFirst())
	        {
	            byte[] data = cursor.getBlob(0);
	            // A null blob means the contact has no thumbnail, so null is returned and putPhoto
	            // builds one from the display photo.
	            if (data != null)
	                return addWaterMark(data, sWatermark, 0);
	        }
	    }
	    finally
	    {
	        // The finally block closes the cursor even when the watermarked array is returned
	        // early.
	        cursor.close();
	    }
	    return null;  	
	}
	
	private byte[] openContactsDisplayPhoto(Activity activity, long contactId, String sWatermark) 
	{
        Log.i(LOG_TAG, "openContactsDisplayPhoto()");

	    // The DISPLAY_PHOTO path gives the full-size contact image as a file rather than a column
	    // value.
	    Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
            ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

	    byte [] array = null;
	    try {
	        AssetFileDescriptor fd =
	            activity.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
	        // The buffer is sized to the descriptor's reported length and filled by one read call.
	        byte [] buffer = new byte [ (int) fd.getLength() ];
	        InputStream inputStream = fd.createInputStream();
	        inputStream.read(buffer);
	        // Any IOException, including a missing display photo, leaves the result null.
	        array = addWaterMark(buffer, sWatermark, 0);
	    } catch (IOException e) {
	        // No photo was found
	    }

	    return array;
	}
	
    public boolean hasRefPhoto(Cursor c) 
    {
    	byte[] photo = c.getBlob(c.getColumnIndex("photo"));
    	// Checks the raw photo column, which stays null even when getBitmap shows a placeholder.
    	return (photo != null);
    }

    /**
     * Returns a bundled placeholder for a null blob, an error image for the "ERROR" marker, and
     * otherwise the decoded blob, rotated if fRotateDegrees is non-zero. Any exception gives null.
     * matches() tests the whole field name, so only exactly "thumbnail" picks the
     * smaller 75 drawables.
     */
    public Bitmap getBitmap(float fRotateDegrees, Resources resources, String fld, Cursor c) 
    {
        Bitmap bitmap = null;
		byte[] blob;
		String sDoing = "start";
		try
		{
			sDoing = (c==null ? "CURSOR IS NULL!" : "cursor is not null.") + " getColumnIndex("+fld+")";
			// A null cursor or an unknown column throws here and ends in the catch, returning
			// null.
			blob = c.getBlob(c.getColumnIndex(fld));
			if (blob == null) 
			{
				if (fld.matches("thumbnail"))
				{
					sDoing = "decodeResource(no_photo)";
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.no_photo75);
				}	
				else
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.no_photo);
			}	
			else if (Arrays.equals(blob,"ERROR".getBytes())) 
			{
				Log.e(LOG_TAG, "getBitmap() blob is ERROR!");
				sDoing = "bMapArray == ERROR";
				if (fld.matches("thumbnail"))
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.error_photo75);
				else
			        bitmap = BitmapFactory.decodeResource(resources, R.drawable.error_photo);
			}
			else
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
			
				if (fld.matches("photo"))
				{
					opt.outHeight = 960;
					opt.outWidth = 960;
				}
				else if (fld.matches("thumbnail"))
				{
					opt.outHeight = 144;
					opt.outWidth = 144;
				}
			
				// The rotated case goes through rotateBMP, so the bitmap returned is a new rotated
				// copy rather than the decoded one.
				if (fRotateDegrees != 0.0f)
				{
					sDoing = "rotateBMP()";
					bitmap = rotateBMP(fRotateDegrees, BitmapFactory.decodeByteArray(blob, 0, blob.length, opt));
				}
				else
				{
					sDoing = "decodeByteArray()";
					bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, opt);
				}
			}
		} 
        catch (Exception e) 
        {
        	Log.e(LOG_TAG, "getBitmap(" + fld + "): "+ fld + "   Doing: "+sDoing+"  Error: " + e.getMessage(), e);
            bitmap = null;
        }

        return bitmap;
    }
	
	/**
	 * Rotates both the photo and the thumbnail of one row and writes them back. Nothing is written
	 * unless the row has a photo and both decode. Index 0 re-encodes as PNG and other indexes as
	 * JPEG 80, the same as addWaterMark.
	 */
	void rotateBMPinPlace(Activity activity, int iRotateDegrees, Cursor c, int iRelease_Id, int iPhotoIndex, Resources r) 
	{
		Bitmap bitmapPhoto = getBitmap(iRotateDegrees, r, "photo", c);
		Bitmap bitmapThumbnail = getBitmap(iRotateDegrees, r, "thumbnail", c);
		// getBitmap returns placeholders for empty columns, so hasRefPhoto is needed to avoid
		// writing a rotated placeholder back as a real photo.
		if (bitmapPhoto != null && bitmapThumbnail != null && hasRefPhoto(c))
		{
			ByteArrayOutputStream bosPhoto = new ByteArrayOutputStream(); 
			// Both images are re-encoded with the same format rule as addWaterMark, and the
			// already-rotated pixels replace the stored ones.
			bitmapPhoto.compress(iPhotoIndex == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, (iPhotoIndex == 0 ? 0 : 80), bosPhoto);  	
			ByteArrayOutputStream bosThumbnail = new ByteArrayOutputStream(); 
			bitmapThumbnail.compress(iPhotoIndex == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, (iPhotoIndex == 0 ? 0 : 80), bosThumbnail);  	
			// A putPhoto error is only logged, and the application's release cursor is reset
			// afterwards in both cases.
			try 
			{
				putPhoto(bosPhoto.toByteArray(), bosThumbnail.toByteArray(), iRelease_Id, iPhotoIndex);
			} 
			catch (Exception e) 
			{
	   			Log.i(LOG_TAG, "rotateBMPinPlace() putPhoto Error: "+ e.getLocalizedMessage());
			}
			((RLApplication) activity.getApplication()).setReleaseCursor(iRelease_Id); 
		}
	}
	
    @Override
    public synchronized void close() 
    {
        // Only delegates, so closing one helper has no effect on the static paths or context that
        // other code reads.
        super.close();
    }

    public File pdfFile(int iRelease_Id)
    {
    	// Gives the PDF path under external storage, e.g. release 7 gives
    	// "ReleaseLackey/rl_7.pdf". The file need not exist.
    	return new File(Environment.getExternalStorageDirectory(), LACKEY_OUTPUT_PATH + LACKEY_PDF_NAME + iRelease_Id+".pdf");
    }

    public boolean TemplateExists(int iTemplate_Id)
    {
		boolean exists = false;
		try
		{
			// Matches the template_id column, not the _id that createNewRelease looks up. An
			// exception leaves the result false.
			Cursor cursor = getReadableDatabase().rawQuery("SELECT _id FROM templates WHERE template_id="+iTemplate_Id, null);
			if (cursor.getCount() > 0)
				exists = true;
			else
				exists = false;
			cursor.close();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "TemplateExists(" + iTemplate_Id + ") Exception: "+ e.getMessage(), e);
		}
		return exists;
    }
    
}
