/*
 * Robolectric tests of game flows against the BackendServer that AppHost serves around each test:
 * download, install and removal, a failed download, and the licence and payment path through
 * FORPaymentActivity. Tests reach screens through AppHost helpers and drive the app by clicks and
 * broadcasts. They then check Model's state numbers, the prefs and the requests the server
 * recorded. MpUtils' paid flag is reset after each test so a paid run does not carry over.
 */
package com.velviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.velviren.model.Model;
import com.velviren.payment.FORPaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import mp.MpUtils;

/** Games: download, install, package events, the licence and payment. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	@Rule
	public final AppHost host = new AppHost();
	private final Context app = RuntimeEnvironment.getApplication();
	private Model model;

	@Before
	public void setUp() throws Exception {
		// The rule's before runs ahead of this, so this is the rebuilt Model that the app uses in
		// this test.
		model = Model.getInstance();
	}

	@After
	public void tearDown() {
		MpUtils.setPaidForTesting(false);
	}

	/** The system's package broadcast, handed to the receivers the manifest gives for it. */
	private void packageEvent(String action) throws Exception {
		// The package URI names g1's package, which the catalog ties to game id g1.
		Intent intent = new Intent(action, Uri.parse("package:com.velviren.game.g1"));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must be declared for the action. It is made by class name and
		// called directly, then the looper is idled to run what it posted.
		assertEquals(1, receivers.size());
		for (ResolveInfo receiver : receivers)
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aGameIsDownloadedInstalledListedAndRemoved() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		TextView action = (TextView) page.findViewById(R.id.download_button);
		action.performClick();
		// Waits until the background download has turned the button into the install button.
		AppHost.runUntil(() -> action.getText().toString().equals(app.getString(R.string.install_apk)));
		// The state values are Model's own; this test pins 3 after download, 4 after install and 6
		// after removal.
		assertEquals(3, model.getAPKstate("", "g1"));
		assertEquals("g1", model.getGameIdFromPackageName("com.velviren.game.g1"));
		assertTrue(app.getFileStreamPath("g1").length() > 0);

		action.performClick();
		// The install is started for a result, so the page's answer can be fed back below with
		// receiveResult.
		Intent install = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(app.getFileStreamPath("g1")), install.getData());

		// The added broadcast, not the installer's result, moves the state to 4 and the button to
		// play.
		packageEvent(Intent.ACTION_PACKAGE_ADDED);
		assertEquals(4, model.getAPKstate("", "g1"));
		assertEquals(app.getString(R.string.play_apk), action.getText().toString());
		// An OK result from the installer leads the page to start MyGamesPage.
		shadowOf(page).receiveResult(install, Activity.RESULT_OK, null);
		MyGamesPage myGames = AppHost.nextActivity(MyGamesPage.class);
		assertTrue(StartTest.screenText(myGames).contains("Rusty Rocket Rally\nRemove\n"));

		AppHost.tap(myGames, "Remove");
		Intent delete = shadowOf(myGames).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.velviren.game.g1", delete.getDataString());
		// The removed broadcast moves the state to 6 and drops the game from the list already on
		// screen.
		packageEvent(Intent.ACTION_PACKAGE_REMOVED);
		assertEquals(6, model.getAPKstate("", "g1"));
		assertFalse(StartTest.screenText(myGames).contains("Rusty Rocket Rally"));
	}

	@Test
	public void aDownloadErrorShowsError505() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Lantern Knight", ItemPageYT.class);
		page.findViewById(R.id.download_button).performClick();
		// Lantern Knight's download is expected to fail and leave state 2; the next click shows
		// error 505, and the dialog's negative button moves the state to 6.
		AppHost.runUntil(() -> model.getAPKstate("", "g2") == 2);
		page.findViewById(R.id.download_button).performClick();
		assertEquals(app.getString(R.string.error_505), StartTest.dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		assertEquals(6, model.getAPKstate("", "g2"));
		// Error log keys end with the code and game id, comma separated.
		assertTrue(app.getSharedPreferences(Model.AYCE_ERROR_LOGS, 0).getAll().keySet().iterator().next()
				.endsWith(",505,g2"));
	}

	/** Running an installed game without a licence leads to the payment; paid, to the licence request. */
	@Test
	public void withoutALicenceRunningAGameLeadsToPaymentThenToTheLicenceRequest() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		page.findViewById(R.id.download_button).performClick();
		AppHost.runUntil(() -> model.getAPKstate("", "g1") == 3);
		packageEvent(Intent.ACTION_PACKAGE_ADDED);
		// With g1 installed but no licence, a click starts FORPaymentActivity carrying the game's
		// package in its next action.
		page.findViewById(R.id.download_button).performClick();
		FORPaymentActivity payment = AppHost.nextActivity(FORPaymentActivity.class);
		assertEquals("com.velviren.game.g1", FORPaymentActivity.sNextAction.getStringExtra("packageName"));
		assertEquals("Weekly pass", ((TextView) payment.findViewById(R.id.payment1_button)).getText().toString());
		assertEquals("Monthly pass", ((TextView) payment.findViewById(R.id.payment2_button)).getText().toString());
		// Only two products are offered, so the third button is hidden.
		assertEquals(View.GONE, payment.findViewById(R.id.payment3_button).getVisibility());

		// Unpaid, choosing a product leads to no licence request.
		payment.findViewById(R.id.payment1_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.server.licenseRequests.isEmpty());

		MpUtils.setPaidForTesting(true);
		payment.findViewById(R.id.payment2_button).performClick();
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof com.velviren.customfont.ErrorDialog);
		assertEquals(1, host.server.licenseRequests.size());
		// Once paid, one register request is made, carrying a 36-character id made of hex digits
		// and dashes.
		assertTrue(host.server.licenseRequests.get(0).matches("register [0-9a-f-]{36}"));
		// The licence answer ends in error 101, and no licence is kept.
		assertEquals(app.getString(R.string.error_101), StartTest.dialogMessage());
		assertFalse(model.hasLicense());
	}

	/** No licence verifies: one written into the prefs is refused, and the clock check keeps its time. */
	@Test
	public void aStoredLicenceThatDoesNotVerifyIsRefused() throws Exception {
		AppHost.startToHome();
		long now = System.currentTimeMillis();
		// A licence written straight into the prefs, valid from now for 86400000 ms; once
		// resetModel reads it, it must not verify.
		app.getSharedPreferences(Model.AYCE_LICENSE, 0).edit().putString("license",
				"{\"GID\":\"x\",\"I1\":null,\"I2\":null,\"Issued\":\"/Date(" + now + ")/\",\"Expired\":\"/Date("
						+ (now + 86400000L) + ")/\",\"GD\":1}").commit();
		AppHost.resetModel();
		model = Model.getInstance();
		assertFalse(model.hasLicense());
		assertFalse(model.isLicenseValid());
		assertTrue(model.checkSystemTime());
		// checkSystemTime stores the time it saw as lastSavedTimestamp, which must be no earlier
		// than the now taken above.
		assertTrue(app.getSharedPreferences(Model.AYCE_LICENSE, 0).getLong("lastSavedTimestamp", 0) >= now);
		model.renewLicense();
		// A fixed wait gives any background renewal time to reach the server; none may arrive.
		Thread.sleep(500);
		assertTrue(host.server.licenseRequests.isEmpty());
	}

	@Test
	public void aUserPaidWithinTheHourGoesStraightToTheLicenceRequest() throws Exception {
		AppHost.startToHome();
		// FORT_ACT prefs holding a user and a payment time of now make FORPaymentActivity skip the
		// products and request a licence for that user at once.
		app.getSharedPreferences("FORT_ACT", 0).edit().putString("u", "user-7")
				.putLong("ts", System.currentTimeMillis()).commit();
		FORPaymentActivity payment = Robolectric.buildActivity(FORPaymentActivity.class).setup().get();
		assertEquals(View.GONE, payment.findViewById(R.id.payment1_button).getVisibility());
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof com.velviren.customfont.ErrorDialog);
		assertEquals("[register user-7]", host.server.licenseRequests.toString());
	}

	@Test
	public void withoutANetworkTheLicenceRequestOffersTheWifiSettings() throws Exception {
		AppHost.startToHome();
		// With no active network, the licence request stops at error 2, and its positive button
		// starts the WiFi settings instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.getSharedPreferences("FORT_ACT", 0).edit().putString("u", "user-7")
				.putLong("ts", System.currentTimeMillis()).commit();
		Robolectric.buildActivity(FORPaymentActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error_2), StartTest.dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		// The settings intent is the newest started activity.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, AppHost.startedActivities().get(AppHost.startedActivities().size() - 1).getAction());
		assertTrue(host.server.licenseRequests.isEmpty());
	}

	@Test
	public void noProductsShowTheNoServiceMessage() throws Exception {
		// Renaming the key leaves the catalog without products, so the payment page shows the
		// no-service message and hides the buttons.
		host.edit("catalog.json", "\"Products\": [", "\"NoProducts\": [");
		AppHost.startToHome();
		FORPaymentActivity payment = Robolectric.buildActivity(FORPaymentActivity.class).setup().get();
		assertEquals(View.VISIBLE, payment.findViewById(R.id.payment_msg_noservice).getVisibility());
		assertEquals(View.GONE, payment.findViewById(R.id.payment1_button).getVisibility());
	}
}
