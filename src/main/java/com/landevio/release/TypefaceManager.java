/*
 * Resolves a font family name and style to a font file under the assets fonts folder and loads it
 * as a Typeface. Loaded typefaces go into a static LRU cache keyed by asset path, so each file is
 * read from assets again only after eviction. The single instance is created lazily by
 * getInstance, and its constructor fills the family table through init. setTextViewTypeface tries
 * the requested family first, and when that yields nothing it falls back to the default sans-serif
 * family for the NORMAL and SANS typeface codes.
 */
package com.landevio.release;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.HashMap;

public class TypefaceManager
{
	/**
	 * These codes are for the typeface argument of setTextViewTypeface, not for styles. Only
	 * NORMAL and SANS turn on the sans-serif fallback.
	 */
	public static final int NORMAL = 0;
	public static final int SANS = 1;
	public static final int SERIF = 2;
	public static final int MONOSPACE = 3;

	private static final String FONT_ASSETS_DIRECTORY = "fonts";
	private static final String DEFAULT_FONT_FAMILY = "sans-serif";
	/**
	 * LruCache counts entries by default, so at most eight typefaces stay cached before the least
	 * recently used is evicted.
	 */
	private static final int MAX_CACHED_TYPEFACE = 8;	

	private static TypefaceManager instance = null;
	/**
	 * Static, so every caller shares one cache whatever instance it uses.
	 */
	private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(MAX_CACHED_TYPEFACE);

	/**
	 * Maps a family name to its style slots, and each slot to a file name relative to the fonts
	 * folder.
	 */
	private HashMap<String, SparseArray<String>> fontFamilyFileNameMap = null;


	protected TypefaceManager()
	{
		init();
	}

	public static TypefaceManager getInstance()
	{
		if(instance == null )
		{
			instance = new TypefaceManager();
		}

		return instance;
	}

	protected void init()
	{
		this.fontFamilyFileNameMap = new HashMap<String, SparseArray<String>>();
		
		this.fontFamilyFileNameMap.put("sans-serif", createFontFamily
			(
				"Roboto-Regular.ttf", 
				"Roboto-Italic.ttf", 
				"Roboto-Bold.ttf", 
				"Roboto-BoldItalic.ttf"
			)
		);
		// The light and medium families have no bold slots, so a bold request for them makes
		// createTypeface return null.
		this.fontFamilyFileNameMap.put("sans-serif-light", createFontFamily
			(
				"Roboto-Light.ttf", 
				"Roboto-LightItalic.ttf", 
				null, 
				null
			)
		);
		this.fontFamilyFileNameMap.put("sans-serif-medium", createFontFamily
		(
			"Roboto-Medium.ttf", 
			"Roboto-MediumItalic.ttf", 
			null, 
			null
		)
	);
	}

	/**
	 * The slots are keyed by Typeface.NORMAL, ITALIC, BOLD and BOLD_ITALIC, the typefaceStyle
	 * values passed to createTypeface. Null file names are stored, and lookups for them yield null.
	 */
	protected SparseArray<String> createFontFamily(String normalFileName, String italicFileName, String boldFileName, String boldItalicFileName)
	{
		SparseArray<String> fontFamily = new SparseArray<String>();
		fontFamily.put(Typeface.NORMAL, normalFileName);
		fontFamily.put(Typeface.ITALIC, italicFileName);
		fontFamily.put(Typeface.BOLD, boldFileName);
		fontFamily.put(Typeface.BOLD_ITALIC, boldItalicFileName);
		return fontFamily;

	}

	/**
	 * Example: family "sans-serif-light" with style BOLD finds a null file, so tf stays null. With
	 * typeface SANS the view then gets Roboto-Bold.ttf, and with SERIF the view is left unchanged.
	 */
	public void setTextViewTypeface(TextView textView, String fontFamily, int typefaceStyle, int typeface)
	{
		Context context = textView.getContext();
		Typeface tf = null;
		if(fontFamily != null)
		{
			tf = TypefaceManager.getInstance().createTypeface(context, fontFamily, typefaceStyle);
		}
		if( tf != null )
		{
			textView.setTypeface(tf);
		}
		else if( typeface == TypefaceManager.NORMAL || typeface == TypefaceManager.SANS )
		{
			tf = getInstance().createDefaultTypeface(context, typefaceStyle);
			textView.setTypeface(tf);
		}
	}


	public Typeface createDefaultTypeface(Context context)
	{
		// TypefaceManager.NORMAL is 0, the same value as Typeface.NORMAL, so this selects the
		// regular file.
		return createDefaultTypeface(context, TypefaceManager.NORMAL);
	}

	public Typeface createDefaultTypeface(Context context, int typefaceStyle)
	{
		return createTypeface(context, TypefaceManager.DEFAULT_FONT_FAMILY, typefaceStyle);
	}

	public Typeface createTypeface(Context context, String fontFamily, int typefaceStyle)
	{
		Typeface tf = null;
		// An unknown or null family finds no entry, and the method returns null.
		SparseArray<String> fontFamilyFileNames = fontFamilyFileNameMap.get(fontFamily);
		if (fontFamilyFileNames != null) 
		{
			String fileName = fontFamilyFileNames.get(typefaceStyle);
			if (fileName != null) 
			{
				// Example: "fonts/Roboto-Bold.ttf" serves both as the asset path and as the cache
				// key.
				String fontFamilyFileName = String.format("%s/%s", FONT_ASSETS_DIRECTORY, fileName);
				tf = typefaceCache.get(fontFamilyFileName);
				if (tf == null) 
				{
					tf = Typeface.createFromAsset(context.getAssets(), fontFamilyFileName);
					typefaceCache.put(fontFamilyFileName, tf);
				}
			}
		}
		return tf;
	}
}
