/*
 * Tests the Signatures tab of ReleaseActivity: the gate that keeps the pad closed until required
 * details are filled, and signing, saving and clearing for the person, witness and representative.
 * It builds on ReleaseDetailsTest's helpers for opening a document, entering values and reading
 * columns and alerts. ready, fillAndGoToSignatures, click, draw and sign are static so other tests
 * can reuse them. A signer's flow is: tick the visible boxes, draw a stroke with touch events,
 * then save. The stored PNG, its date and the has_read flag are then read back from the release
 * row.
 */
package com.landevio.release;

import static com.landevio.release.ReleaseDetailsTest.alert;
import static com.landevio.release.ReleaseDetailsTest.column;
import static com.landevio.release.ReleaseDetailsTest.done;
import static com.landevio.release.ReleaseDetailsTest.enter;
import static com.landevio.release.ReleaseDetailsTest.idle;
import static com.landevio.release.ReleaseDetailsTest.label;
import static com.landevio.release.ReleaseDetailsTest.open;
import static com.landevio.release.ReleaseDetailsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleaseSignaturesTest {

	/** A new adult model release with the details it needs to be signed, on the Signatures tab. */
	static ReleaseActivity ready() {
		// Opens template 1 as a new "adult" document.
		ReleaseActivity a = open(1, "adult");
		fillAndGoToSignatures(a);
		return a;
	}

	/** Fills the details the adult model release needs to be signed, and goes to the Signatures tab. */
	static void fillAndGoToSignatures(ReleaseActivity a) {
		// These three are the details template 1 lists as missing when the pad is opened too
		// early.
		enter(a, R.id.btnPerson, "Lee Park");
		enter(a, R.id.btnActivity, "Beach Shoot");
		enter(a, R.id.btnLocation, "Long Beach");
		// Navigation item 1 is the Signatures tab; idling lets the tab switch and its checks run.
		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
	}

	static void click(ReleaseActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** A stroke on the pad with the finger: down, two moves, up. */
	static void draw(ReleaseActivity a) {
		View pad = a.findViewById(R.id.svSignature);
		// Each event is 20 ms after the one before, all sharing the down time t.
		long t = SystemClock.uptimeMillis();
		// The last move and the up event share a point, so the stroke ends where the last move
		// left it; the point (80, 30) is the one sign samples for ink.
		float[][] points = { { 20, 60 }, { 80, 30 }, { 150, 70 }, { 150, 70 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], points[i][0], points[i][1], 0));
	}

	/** Ticks the visible read/consent boxes, draws and saves; checks the signature and its date. */
	static void sign(ReleaseActivity a, String signer) {
		// A box is clicked only when visible and unticked, because a click toggles it and would
		// untick a box that is already ticked.
		for (int id : new int[] { R.id.cbSigCheckBox1, R.id.cbSigCheckBox2 })
			if (a.findViewById(id).getVisibility() == View.VISIBLE && !((CheckBox) a.findViewById(id)).isChecked())
				click(a, id);
		draw(a);
		click(a, R.id.btnSaveSignature);
		Cursor c = row(a);
		byte[] png = c.getBlob(c.getColumnIndex("signature_" + signer));
		// The sampled pixel is a vertex of the drawn stroke, so it must carry ink whose blue part
		// is more than twice its red.
		int ink = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(80, 30);
		assertTrue(signer, Color.blue(ink) > 2 * Color.red(ink));
		// The signing date is stored as "yyyy-MM-dd HH:mm:ss".
		assertTrue(c.getString(c.getColumnIndex(signer + "_datesigned")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(1, c.getInt(c.getColumnIndex(signer + "_has_read")));
		c.close();
		// After a save, the stored image is shown and Save is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivSignature).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnSaveSignature).getVisibility());
	}

	@Test
	public void theSignaturePadIsBlockedUntilTheRequiredDetailsAreFilled() {
		ReleaseActivity a = open(1, "adult");
		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		AlertDialog ad = alert();
		assertEquals(a.getString(R.string.signature_pad), shadowOf(ad).getTitle());
		// The alert lists each missing detail's label on its own line.
		assertTrue(shadowOf(ad).getMessage().toString().contains("Model\nShoot\nLocation"));
		// Advancing the looper clock by 20 ms runs the delayed step that sends the tab back to the
		// details.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
		// Back on tab 0 the pad is not in the layout, while the details buttons are.
		assertNull(a.findViewById(R.id.svSignature));
		assertNotNull(a.findViewById(R.id.btnPerson));

		fillAndGoToSignatures(a);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(View.VISIBLE, a.findViewById(R.id.svSignature).getVisibility());
	}

	/** On a small screen (shortest side 240 px) the Signatures tab opens with its pad and buttons. */
	@Test
	@Config(qualifiers = "w240dp-h320dp-mdpi")
	public void theSignaturesTabOpensOnASmallScreen() {
		ReleaseActivity a = ready();
		// At mdpi one dp is one pixel, so this screen is 240x320 px and counts as small.
		assertTrue(a.rla.boolDisplaySmall);
		assertEquals(View.VISIBLE, a.findViewById(R.id.svSignature).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnShowPerson).getVisibility());
	}

	/** The Location Release asks for the county: its button edits it, and signing waits for it. */
	@Test
	public void theCountyIsEditedThroughItsButtonAndNeededToSign() {
		ReleaseActivity a = open(5, "adult");
		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		// Template 5 also needs the county before the pad opens.
		assertTrue(shadowOf(alert()).getMessage().toString().contains("County"));
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);

		enter(a, R.id.btnCounty, "Kings");
		assertEquals("Kings", label(a, R.id.tvCounty));
		assertEquals("Kings", column(a, "county"));
		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		// An alert still comes up, since other details are missing, but the county is no longer
		// among them.
		assertFalse(shadowOf(alert()).getMessage().toString().contains("County"));
	}

	@Test
	public void thePersonSignsOnThePadAndSaveStoresTheSignatureAndItsDate() {
		ReleaseActivity a = ready();
		click(a, R.id.btnViewDocument);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(DocumentViewer.class.getName(), viewer.getComponent().getClassName());
		// Opening the document viewer ticks the first box by itself.
		assertTrue(((CheckBox) a.findViewById(R.id.cbSigCheckBox1)).isChecked());
		sign(a, "person");
	}

	@Test
	public void saveIsRefusedUntilTheBoxesAreTickedAndSomethingIsDrawn() {
		ReleaseActivity a = ready();
		// A stroke with neither box ticked is refused, then one box is still not enough. With both
		// ticked but the pad cleared, the refusal changes to no_signature_detected and nothing is
		// stored.
		draw(a);
		click(a, R.id.btnSaveSignature);
		assertEquals(a.getString(R.string.please_read_and_respond), shadowOf(alert()).getMessage().toString());
		click(a, R.id.cbSigCheckBox1);
		click(a, R.id.btnSaveSignature);
		assertEquals(a.getString(R.string.please_read_and_respond), shadowOf(alert()).getMessage().toString());
		click(a, R.id.cbSigCheckBox2);
		click(a, R.id.btnClearSignature);
		click(a, R.id.btnSaveSignature);
		assertEquals(a.getString(R.string.no_signature_detected), shadowOf(alert()).getMessage().toString());
		assertNull(column(a, "signature_person"));
	}

	@Test
	public void theWitnessAndTheRepresentativeSignTheSameWay() {
		ReleaseActivity a = ready();
		// Showing the witness pad opens editors for the witness name and address, answered in turn
		// by done.
		click(a, R.id.btnShowWitness);
		done(a, "Wes Witt");
		done(a, "2 Elm St");
		assertEquals("Wes Witt", column(a, "witness"));
		assertEquals("2 Elm St", column(a, "witness_address"));
		sign(a, "witness");
		click(a, R.id.btnShowRepresentative);
		sign(a, "representative");
		// The representative name is never entered in this test, yet the column must read "Rae
		// Reps".
		assertEquals("Rae Reps", column(a, "representative"));
	}

	/** The Payment Receipt's representative pad has no caption, and still names the representative. */
	@Test
	public void theRepresentativePadWithoutACaptionTakesTheRepresentativesNameAndTitle() {
		ReleaseActivity a = open(18, "adult");
		enter(a, R.id.btnPerson, "Lee Park");
		enter(a, R.id.btnAmount, "250");
		enter(a, R.id.btnNotes, "Cash");
		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		click(a, R.id.btnShowRepresentative);
		// This pad hides the first box.
		assertEquals(View.GONE, a.findViewById(R.id.cbSigCheckBox1).getVisibility());
		SignatureView sv = (SignatureView) a.findViewById(R.id.svSignature);
		// The pad takes its signer from the representative name and its watermark from the title.
		assertEquals("Rae Reps", sv.sSigner);
		assertEquals("Representative", sv.sSignerWatermark);
	}

	@Test
	public void clearRemovesTheSignatureAndTheSignedNameIsLockedUntilThen() {
		ReleaseActivity a = ready();
		sign(a, "person");
		a.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		click(a, R.id.btnPerson);
		// Once the person has signed, their name button shows cannot_change and opens no editor.
		assertEquals(a.getString(R.string.cannot_change), shadowOf(alert()).getTitle());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("dialogx"));

		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		click(a, R.id.btnClearSignature);
		// Clearing needs confirmation; after it the signature is gone and Save shows again.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(column(a, "signature_person"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnSaveSignature).getVisibility());
		a.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		enter(a, R.id.btnPerson, "Lee Parker");
		assertEquals("Lee Parker", column(a, "person"));
		// Changing the name after clearing leaves the activity open.
		assertFalse(a.isFinishing());
	}
}
