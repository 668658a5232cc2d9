/*
 * A finger-drawn signature pad that keeps its own offscreen bitmap. onSizeChanged sizes that
 * bitmap, and init builds the embossed pen and the bitmap, then calls draw_background to paint the
 * gradient, border, signer name, date, watermark and signing line. onTouchEvent draws strokes into
 * the bitmap, and onDraw copies it to the screen. setRelease must run before any init, because the
 * pen width, emboss radius and layout offsets read the display density through ra.
 * setsSignerTypeANDinit swaps the signer texts and repaints a blank pad once the view has a size,
 * and saveSig stores the pad as PNG bytes plus a signing timestamp under the current release id.
 */
package com.landevio.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class SignatureView extends View implements View.OnTouchListener {
	 static final String LOG_TAG = "RL-SigView";
	/**
	 * Owning activity; its rla supplies the density, the database helper and the release id used
	 * by init, draw_background and saveSig.
	 */
	ReleaseActivity ra;
	private Canvas canvas;
	private Paint paintSignature;
	private MaskFilter maskfilterEmboss;
	/**
	 * Size of the bitmap that init creates, set only by onSizeChanged; both stay 0 until the view
	 * is first laid out.
	 */
	private int iBMWidth = 0;
	private int iBMHeight = 0;
	/**
	 * Last drawn touch point, which starts the next line segment.
	 */
	private float fPreviousX;
	private float fPreviousY;
	private float fBrushSize = 4;
	String sSignerField = "?";
	String sSignerWatermark = "unknown";
	String sSigner = "? ? ? ?";
	public Bitmap bitmapSignaturePad;
	/**
	 * Becomes true only after a move gesture since the last blank pad; a bare tap does not set it.
	 */
	public boolean bSaveable = false;
	Context context;

	public SignatureView(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
	}
	public void setRelease (ReleaseActivity Ractivity) {
		ra = Ractivity;	
	}
	
	public void setsSignerTypeANDinit(String sSigner, String sSignerField, String sSignerWatermark) {
		Log.i(LOG_TAG, "setsSignerTypeANDinit() sSigner=" + sSigner + " sSignerField=" + sSignerField + " sWatermark=" + sSignerWatermark );
		bSaveable = false;
		this.sSigner = sSigner;
		this.sSignerField = sSignerField;
		this.sSignerWatermark = sSignerWatermark;
		// Before layout the size is 0, and Bitmap.createBitmap rejects a zero size, so building
		// the blank pad is left to onSizeChanged.
		if (getWidth() > 0 && getHeight() > 0) {
			init();
		}
		setVisibility(View.VISIBLE);
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int curW = bitmapSignaturePad != null ? bitmapSignaturePad.getWidth() : 0;
		int curH = bitmapSignaturePad != null ? bitmapSignaturePad.getHeight() : 0;
		// The bitmap is recreated only when the view grows past it; a shrink keeps the current
		// bitmap and its strokes. For example, 600x300 followed by 600x250 keeps the 600x300
		// bitmap.
		if (curW < w || curH < h) {
			iBMWidth = w;
			iBMHeight = h;
			Log.i(LOG_TAG, "onSizeChanged() w=" + w +  " h=" + h );
			if (w > 0 && h > 0) {
				init();
			}
		} else
			Log.i(LOG_TAG, "onSizeChanged() (curW >= w && curH >= h)  curW=" + curW +  " w=" + w + " curH=" + curH + "  h="+h);
	}
	
	private void init() {
		
		float[] fArrayLight = new float[] { 1, 1, 1 };

		// Light direction (1,1,1), ambient 0.4, specular 6, and a blur radius of two
		// density-scaled pixels.
		maskfilterEmboss = new EmbossMaskFilter(fArrayLight, 0.4f, 6, 2 * ra.rla.fDensity);
		paintSignature = new Paint(Paint.DITHER_FLAG);
		paintSignature.setAntiAlias(true);
		// Alpha 191 of 255 gives roughly 75% opaque blue ink.
		paintSignature.setARGB(191, 0, 0, 255);
		paintSignature.setStyle(Paint.Style.FILL_AND_STROKE);
		paintSignature.setStrokeWidth(fBrushSize * ra.rla.fDensity); 
		paintSignature.setMaskFilter(maskfilterEmboss);
		
		// Each init replaces the previous bitmap, so any drawn signature is discarded.
		bitmapSignaturePad = Bitmap.createBitmap(iBMWidth, iBMHeight, Bitmap.Config.ARGB_8888);
		
		canvas = new Canvas(bitmapSignaturePad);
		draw_background(canvas);
		bSaveable = false;
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(255, 255, 255));
		canvas.drawBitmap(bitmapSignaturePad, 0, 0, null);
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int hs = event.getHistorySize();

		// A down event only records the start and dots it, so a tap leaves a mark without making
		// the pad saveable.
		if (action == MotionEvent.ACTION_DOWN) {
			fPreviousX = event.getX();
			fPreviousY = event.getY();
			canvas.drawPoint(fPreviousX, fPreviousY, paintSignature);
		} else if (action == MotionEvent.ACTION_MOVE) {
			bSaveable = true;
			// A move event batches intermediate samples into its history; joining each one in
			// order keeps fast strokes curved instead of drawing straight chords between events.
			for (int i = 0; i < hs; i++) {
				canvas.drawLine(fPreviousX, fPreviousY, event.getHistoricalX(i), event.getHistoricalY(i), paintSignature);
				fPreviousX = event.getHistoricalX(i);
				fPreviousY = event.getHistoricalY(i);
			}
			canvas.drawLine(fPreviousX, fPreviousY, event.getX(), event.getY(), paintSignature);
			fPreviousX = event.getX();
			fPreviousY = event.getY();

		}
		// Up and other actions draw nothing but still trigger a redraw; returning true keeps the
		// rest of the gesture coming to this view.
		invalidate();
		return true;
	}

	private void draw_background(Canvas c) {

		int[] colors = new int[3];
		colors[0] = Color.rgb(225, 255, 255);
		colors[1] = Color.rgb(255, 225, 255);
		colors[2] = Color.rgb(225, 255, 225);
		// A pale three-tint gradient runs from top-left to bottom-right over the whole bitmap.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setDither(true);
		Rect cb = new Rect(0, 0, bitmapSignaturePad.getWidth(), bitmapSignaturePad.getHeight());
		gradient.setBounds(cb);
		gradient.draw(c);

		Typeface faceBold = Typeface.createFromAsset(context.getAssets(), "fonts/agency-b.ttf");

		Paint paintPen = new Paint(Paint.DITHER_FLAG);
		paintPen.setAntiAlias(true);
		paintPen.setColor(0xCC0000FF);
		paintPen.setStyle(Paint.Style.STROKE);

		paintPen.setStrokeWidth(2 * ra.rla.fDensity);
		float xSW = paintPen.getStrokeWidth() / 2; // draw rect from center of line stroke
		c.drawRect(xSW, xSW, bitmapSignaturePad.getWidth() - xSW, bitmapSignaturePad.getHeight() - xSW, paintPen);

		Paint paintSignerAndDate = new Paint(Paint.DITHER_FLAG);
		paintSignerAndDate.setAntiAlias(true);
		
		paintSignerAndDate.setColor(0xCC000099);
		paintSignerAndDate.setStyle(Paint.Style.FILL);
		paintSignerAndDate.setTypeface(faceBold);
		paintSignerAndDate.setTextSize(getHeight() / 6 );
		Rect boundX = new Rect();

		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		Date today = new Date();
		String sDate = df.format(today);
		paintSignerAndDate.getTextBounds(sDate, 0, sDate.length(), boundX);
		// The baseline for name and date sits 6 density pixels above the bottom: with height 300
		// and density 2 it is 288. The date is right-aligned 10 px from the edge using its
		// measured width.
		int yPosition = (int) (iBMHeight - 6 * ra.rla.fDensity);
		c.drawText(sSigner, 7, yPosition, paintSignerAndDate);
		c.drawText(sDate, iBMWidth - 10 - boundX.width(), yPosition, paintSignerAndDate);
		// The baseline moves up by the date's height plus 6 and becomes the line for the watermark
		// and the signing rule.
		yPosition -= boundX.height() + 6;

		
		Paint paintWatermark = new Paint(Paint.DITHER_FLAG);
		paintWatermark.setAntiAlias(true);
		paintWatermark.setColor(Color.argb(0x1F, 0x3F, 0x3F, 0x3F));
		paintWatermark.setStyle(Paint.Style.FILL);
		paintWatermark.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/agency-r.ttf"));
		paintWatermark.setTextSize(getHeight() * .9f);
		Rect boundWatermark = new Rect();
		paintWatermark.getTextBounds(sSignerWatermark, 0, sSignerWatermark.length(), boundWatermark);
		final int xMargin = (int) (24 * ra.rla.fDensity);
		// Scales the watermark horizontally to 98% of the width between margins. Width 600 and
		// density 2 give a margin of 48 and room of 504 × 0.98 = 493.92, so text measuring 400 px
		// is stretched by about 1.23.
		paintWatermark.setTextScaleX( (float) ((getWidth() - (xMargin * 2)) * .98) / boundWatermark.width() );
		c.drawText(sSignerWatermark, xMargin , yPosition - 6, paintWatermark);
		
		Log.i(LOG_TAG, "draw_background() Watermark=" + sSignerWatermark );

		Paint paintUnderline = new Paint(Paint.DITHER_FLAG);
		paintUnderline.setColor(0xFF000000);
		paintUnderline.setTypeface(faceBold);
		paintUnderline.setStrokeWidth(2 * ra.rla.fDensity);
		paintUnderline.setTextSize(32 * ra.rla.fDensity);
		// An X and a rule just above the signer line mark where to sign.
		c.drawText("X", 7, yPosition, paintUnderline);
		c.drawLine(27, yPosition - 2, iBMWidth - 8, yPosition - 2, paintUnderline);

		invalidate();
		
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	public void saveSig () {
		Log.i(LOG_TAG, "saveSig() " + sSignerField);
		byte[]bitmapdata = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Dropping alpha makes the PNG opaque; setHasAlpha exists only from API 12, hence the
			// version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				bitmapSignaturePad.setHasAlpha(false);
			bitmapSignaturePad.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
			bitmapdata = bos.toByteArray();
			bos.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "saveSig() IOException: " + e.getLocalizedMessage(), e);
		}
		// The column is "signature_" plus the field name; if compression threw, bitmapdata is
		// still null when passed here.
		ra.rla.dbh.putSignature("signature_"+sSignerField, bitmapdata,  ra.rla.iRelease_Id);
		// kk is the 1–24 hour-of-day field in Android's DateFormat.
		String sDate = (String) android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date());
		ra.rla.dbh.putString(ra, "releases", sSignerField + "_datesigned",  ra.rla.iRelease_Id, sDate);
		// matches needs the whole string to fit the pattern, so only the field named exactly
		// representative also records the signer's name.
		if (sSignerField.matches("representative"))
			ra.rla.dbh.putString(ra, "releases", "representative",  ra.rla.iRelease_Id, sSigner);
	}

	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

}
