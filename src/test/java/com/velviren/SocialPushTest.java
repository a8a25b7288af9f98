/*
 * Robolectric tests of sharing and push notifications against AppHost's BackendServer: the
 * Facebook like, roaming, WhatsApp sharing, push registration and incoming push messages. Posts
 * are read from Facebook.posts, a static list that setUp empties before each test, and
 * registrations from the server's record. Push messages go in through GCMRegistrar.deliverMessage.
 * The services they start are run by hand, and posted notifications are read from the notification
 * manager's shadow.
 */
package com.velviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.velviren.GCMIntentService.NotifyRegStatus;
import com.velviren.model.Model;
import com.facebook.Facebook;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Social and push. */
@RunWith(RobolectricTestRunner.class)
public class SocialPushTest {

	@Rule
	public final AppHost host = new AppHost();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Facebook.posts.clear();
	}


	/**
	 * Sets roaming on the current active network info, which must exist, so the next like sees a
	 * roaming network.
	 */
	private void roaming() {
		((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()
				.setRoaming(true);
	}

	@Test
	public void likePostsTheGameAndOnceTheService() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		page.findViewById(R.id.facebookLikeButton).performClick();
		AppHost.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.like_done), ShadowToast.getTextOfLatestToast());
		// The first like makes two posts, the second naming the game with a link on the local
		// port. A repeat like of the same game adds nothing, and a like of the next game adds one,
		// so the extra first post comes only once.
		assertEquals(2, Facebook.posts.size());
		assertTrue(Facebook.posts.get(1).startsWith("I like Rusty Rocket Rally. Play it too: http://localhost:18123/"));
		page.findViewById(R.id.facebookLikeButton).performClick();
		page.findViewById(R.id.ct_mid_forward_button).performClick();
		page.findViewById(R.id.facebookLikeButton).performClick();
		AppHost.runUntil(() -> Facebook.posts.size() == 3);
		assertTrue(Facebook.posts.get(2).startsWith("I like Lantern Knight."));
	}

	@Test
	public void whileRoamingFacebookShowsError4() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		page.findViewById(R.id.btnFacebook).performClick();
		assertEquals(Model.getInstance().getCatalog().getGameById("g1").getFBUrl(),
				shadowOf(page).getNextStartedActivity().getDataString());
		// Once roaming, a like shows error 4 and posts nothing.
		roaming();
		page.findViewById(R.id.facebookLikeButton).performClick();
		assertEquals(app.getString(R.string.error_4), StartTest.dialogMessage());
		assertTrue(Facebook.posts.isEmpty());
	}

	@Test
	public void whatsAppShareSendsTheGameOrSaysItIsMissing() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		// Without the WhatsApp package, sharing shows error 722. Once it is installed, sharing
		// starts an intent that wraps, in EXTRA_INTENT, a share aimed at that package with the
		// game's store name.
		Model.getInstance().doWhpShare(page, "g1");
		assertEquals(app.getString(R.string.error_722), StartTest.dialogMessage());

		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsApp);
		Model.getInstance().doWhpShare(page, "g1");
		Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("I play Rusty Rocket Rally. Get it here: "
				+ Model.getInstance().getCatalog().getGameById("g1").getStoreName() + " !",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pushRegistrationReachesRegisteredUnlessTheBackendRefuses() throws Exception {
		AppHost.startToHome();
		// Startup registers for push; the server records one registration with 101 under key s1.
		AppHost.runUntil(() -> Model.getInstance().getNotifyRegStatus() == NotifyRegStatus.REGISTERED);
		assertEquals(1, host.server.notifyRegistrations.size());
		assertTrue(host.server.notifyRegistrations.get(0).contains("\"s1\":\"101\""));

		// Dropping NotifyId and rebuilding Model makes the next register start over. With
		// service.txt changed from 101 to 102, the backend refuses, so the status falls back to
		// UNREGISTERED, nothing new is recorded and no id is stored.
		app.getSharedPreferences(Model.AYCE_PREFS, 0).edit().remove("NotifyId").commit();
		AppHost.resetModel();
		host.edit("service.txt", "101", "102");
		Model.getInstance().setNotifyRegStatus(NotifyRegStatus.REGISTERING);
		GCMIntentService.register(app, true);
		AppHost.runStartedServices();
		AppHost.runUntil(() -> Model.getInstance().getNotifyRegStatus() == NotifyRegStatus.UNREGISTERED);
		assertEquals(1, host.server.notifyRegistrations.size());
		assertEquals("", app.getSharedPreferences(Model.AYCE_PREFS, 0).getString("NotifyId", ""));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void push(String service, String type, String key, String value) throws Exception {
		// A push bundle: s names the service, t the type, m the text, plus one extra key, such as
		// i1 for a game id or u for a URL.
		Bundle message = new Bundle();
		message.putString("s", service);
		message.putString("t", type);
		message.putString("m", "Something new");
		message.putString(key, value);
		GCMRegistrar.deliverMessage(app, message);
		// Running started services here runs the service the message started.
		AppHost.runStartedServices();
	}

	@Test
	public void pushMessagesPostNotificationsThatOpenAGameOrAUrl() throws Exception {
		AppHost.startToHome();
		// A GP push for g8 posts a notification that opens SplashActivity carrying the game id.
		push("101", "GP", "i1", "g8");
		AppHost.runUntil(() -> notifications().size() == 1);
		Notification game = notifications().get(0);
		assertEquals("Something new", game.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(game.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("g8", open.getStringExtra(ItemPageBase.GAME_ID));

		// An EU push posts a notification that views its URL.
		push("101", "EU", "u", "http://localhost:18123/store?id=news");
		AppHost.runUntil(() -> notifications().size() == 2);
		open = shadowOf(notifications().get(1).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://localhost:18123/store?id=news", open.getDataString());

		// A push for service 999 rather than 101 posts nothing; the fixed wait gives it time
		// before the count is checked.
		push("999", "GP", "i1", "g8");
		Thread.sleep(1000);
		assertEquals(2, notifications().size());
	}
}
