/*
 * Robolectric tests for the help screens. Each help button starts HelpViewer with the button's
 * text as its title. The contact link starts a mailto view, and this layout shows the upgrade
 * entry and sends a purchase to the market. Sending device parameters either mails the camera
 * parameters through a chooser or, when the camera cannot be opened, shows an error toast and
 * starts nothing. The open() helper clicks a button, checks the intent it started and builds the
 * viewer from that intent, so each call asserts the whole hand-off.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Returns a fully set-up menu activity. A first instance is only created so setGlobalVars has
	 * an activity of this class to receive. The instance returned is a second one built through
	 * setup(), so its whole create-to-resume sequence runs after the globals are in place.
	 */
	private HelpMenuActivity start() {
		HelpMenuActivity menu = Robolectric.buildActivity(HelpMenuActivity.class).create().get();
		((RLApplication) menu.getApplication()).setGlobalVars(menu);
		return Robolectric.buildActivity(HelpMenuActivity.class).setup().get();
	}

	/**
	 * Asserts that the click started HelpViewer with the button's text in the "title" extra. The
	 * viewer built from that intent must show the same title and more than 20 characters of help
	 * text, so an empty help resource fails here.
	 */
	private HelpViewer open(HelpMenuActivity menu, int buttonId) {
		Button button = (Button) menu.findViewById(buttonId);
		button.performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so repeated open() calls
		// on one menu each see only their own click.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(HelpViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals(button.getText().toString(), intent.getStringExtra("title"));
		HelpViewer viewer = Robolectric.buildActivity(HelpViewer.class, intent).setup().get();
		assertEquals(button.getText(), viewer.getTitle());
		assertTrue(((TextView) viewer.findViewById(R.id.tvHelpText)).getText().length() > 20);
		return viewer;
	}

	@Test
	public void eachHelpButtonOpensTheViewerWithItsTitleAndText() {
		HelpMenuActivity menu = start();
		int[] ids = { R.id.help_at_your_service, R.id.help_upgrade_to_paid, R.id.help_tips, R.id.help_backup_restore,
				R.id.help_custom_templates, R.id.help_whats_new, R.id.help_next_version, R.id.help_planned_todo,
				R.id.help_contact, R.id.help_disclaimer, R.id.help_credits };
		// open() makes its own assertions for every listed button, so the loop needs no result.
		for (int id : ids) open(menu, id);

		// The tips viewer is opened once more on its own so its OK button can be checked to finish
		// the viewer.
		HelpViewer viewer = open(menu, R.id.help_tips);
		viewer.findViewById(R.id.btnOK).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void contactStartsAMailtoIntent() {
		HelpViewer viewer = open(start(), R.id.help_contact);
		TextView tv = (TextView) viewer.findViewById(R.id.tvHelpText);
		// The help text is a Spanned whose URLSpans are its links; the first one is clicked
		// directly and must start ACTION_VIEW on a mailto address.
		URLSpan[] links = ((Spanned) tv.getText()).getSpans(0, tv.getText().length(), URLSpan.class);
		links[0].onClick(tv);
		Intent mail = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}

	@Test
	public void demoBuildShowsUpgradeAndPurchaseStartsTheMarket() {
		HelpMenuActivity menu = start();
		// In this build the upgrade entry is shown and help_plea is hidden.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.help_upgrade_to_paid).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.help_plea).getVisibility());
		menu.findViewById(R.id.help_purchase_paid_version).performClick();
		Intent market = shadowOf(menu).getNextStartedActivity();
		assertEquals("market://details?id=com.landevio.release", market.getDataString());
	}

	/**
	 * Clicks the send button and confirms the alert with its positive button. It then runs pending
	 * main-looper tasks, so work posted by the confirm handler finishes before the caller checks
	 * intents or toasts.
	 */
	private static void sendDeviceParameters(HelpMenuActivity menu) {
		menu.findViewById(R.id.help_send_device_parameters).performClick();
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sendDeviceParametersMailsTheCameraParameters() {
		HelpMenuActivity menu = start();
		sendDeviceParameters(menu);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail travels inside the chooser as EXTRA_INTENT, and its body must include the
		// camera-parameters heading.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("*Camera Parameters*"));
	}

	/** The device's camera while another app holds it: opening it fails. */
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/**
	 * The Config annotation installs HeldCamera only for this test, so Camera.open throws here and
	 * nowhere else.
	 */
	@Test
	@Config(shadows = HeldCamera.class)
	public void sendDeviceParametersWithTheCameraHeldElsewhereAsksForARestart() {
		HelpMenuActivity menu = start();
		sendDeviceParameters(menu);
		// No intent is started when the camera cannot be opened; the latest toast's text view
		// carries the error instead.
		assertNull(shadowOf(menu).getNextStartedActivity());
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertTrue(toast.getText().toString().startsWith("ERROR: Could Not Open Camera."));
	}
}
