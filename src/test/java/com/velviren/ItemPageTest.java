/*
 * Robolectric tests of the game page ItemPageYT and its neighbours against AppHost's
 * BackendServer. They cover category paging by buttons, swipes and the five numbered bullets,
 * rating, links and screenshots, search, header buttons, the options menu, free games, and pages
 * opened without content. Each test opens a page through AppHost.openGamePage and checks views by
 * id, started activities, dialogs, toasts and what the server recorded. The catalog's order within
 * each category decides which game each step lands on.
 */
package com.velviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velviren.model.Model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game page: paging, rating, search, navigation, menu, free games. */
@RunWith(RobolectricTestRunner.class)
public class ItemPageTest {

	@Rule
	public final AppHost host = new AppHost();
	private final Context app = RuntimeEnvironment.getApplication();


	private static String text(android.app.Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static View bullet(android.app.Activity page, int i) {
		// Indexes the bullets by offset from ct_bullet0, so the five bullet ids must be
		// consecutive in R.
		return page.findViewById(R.id.ct_bullet0 + i);
	}

	@Test
	public void showsTheGameWithItsCategoryAndBullets() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Harbor Havoc", ItemPageYT.class);
		assertEquals("Harbor Havoc", text(page, R.id.game_name_txt_view));
		assertEquals("Action games", text(page, R.id.category_text_view));
		assertEquals("50,000+ installs", text(page, R.id.installs_text));
		assertEquals(app.getString(R.string.download_apk), text(page, R.id.download_button));
		// A long category shows all five bullets; the middle one holds the current game's
		// position, 3 for Harbor Havoc.
		for (int i = 0; i < 5; i++)
			assertEquals(View.VISIBLE, bullet(page, i).getVisibility());
		assertEquals("3", ((TextView) bullet(page, 2)).getText().toString());

		// A three-game category shows only bullets 0 to 2.
		page = AppHost.openGamePage("Tile Garden", ItemPageYT.class);
		assertEquals(View.VISIBLE, bullet(page, 2).getVisibility());
		assertEquals(View.GONE, bullet(page, 3).getVisibility());
		assertEquals(View.GONE, bullet(page, 4).getVisibility());
	}

	private static void swipe(android.app.Activity page, float dx) {
		// Sends down, move and up events at y 500 over 20 ms, moving x by dx; negative goes to the
		// next game, positive to the previous one.
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500 + dx / 2, 500, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500 + dx, 500, 0));
	}

	@Test
	public void pagesThroughTheCategoryByButtonsAndSwipes() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		// Back on the category's first game stays put, and forward moves to the next game.
		page.findViewById(R.id.ct_mid_back_button).performClick();
		assertEquals("Rusty Rocket Rally", text(page, R.id.game_name_txt_view));
		page.findViewById(R.id.ct_mid_forward_button).performClick();
		assertEquals("Lantern Knight", text(page, R.id.game_name_txt_view));
		swipe(page, -300);
		assertEquals("Harbor Havoc", text(page, R.id.game_name_txt_view));
		swipe(page, 300);
		assertEquals("Lantern Knight", text(page, R.id.game_name_txt_view));
		// Neither a 100-pixel nor a 900-pixel left swipe changes the game.
		swipe(page, -100);
		swipe(page, -900);
		assertEquals("Lantern Knight", text(page, R.id.game_name_txt_view));
	}

	@Test
	public void bulletsJumpNearTheStartMiddleAndEnd() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		// From the first game, bullet 4 jumps to Captain Pebble's game with the middle bullet
		// reading 5; bullet 0 then jumps back to Harbor Havoc.
		bullet(page, 4).performClick();
		assertEquals("The Remarkably Long Adventures of Captain Pebble and the Floating Islands",
				text(page, R.id.game_name_txt_view));
		assertEquals("5", ((TextView) bullet(page, 2)).getText().toString());
		bullet(page, 0).performClick();
		assertEquals("Harbor Havoc", text(page, R.id.game_name_txt_view));
		page.findViewById(R.id.ct_mid_forward_button).performClick();
		// From Lantern Knight, bullet 4 reaches Snowball Siege and bullet 4 again reaches Mole
		// Patrol; bullet 2 then returns to Captain Pebble's game.
		bullet(page, 4).performClick();
		assertEquals("Snowball Siege", text(page, R.id.game_name_txt_view));
		assertEquals("6", ((TextView) bullet(page, 3)).getText().toString());
		bullet(page, 4).performClick();
		assertEquals("Mole Patrol", text(page, R.id.game_name_txt_view));
		bullet(page, 2).performClick();
		assertEquals("The Remarkably Long Adventures of Captain Pebble and the Floating Islands",
				text(page, R.id.game_name_txt_view));
	}

	@Test
	public void ratingIsSentOrItsRefusalShown() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Harbor Havoc", ItemPageYT.class);
		RatingBar bar = (RatingBar) page.findViewById(R.id.game_rating_bar);
		// Calls the listener directly, as if the user gave 4 stars; the server records the game id
		// and stars.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
		AppHost.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.rating_sent), ShadowToast.getTextOfLatestToast());
		assertEquals("[g3,4]", host.server.ratings.toString());

		// A zero rating is refused by the server with 400 and shown as error 3 with that code; the
		// bar stays enabled for another try.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 0, true);
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(app.getString(R.string.error_3) + " (400)", StartTest.dialogMessage());
		assertTrue(bar.isEnabled());
	}

	@Test
	public void trailerReviewsWebSiteAndScreenshots() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Rusty Rocket Rally", ItemPageYT.class);
		com.velviren.model.data.catalog.DTOGame g1 = Model.getInstance().getCatalog().getGameById("g1");
		page.findViewById(R.id.btnYoutube).performClick();
		assertEquals(g1.getYouTubeUrl(), shadowOf(page).getNextStartedActivity().getDataString());
		page.findViewById(R.id.btnReview).performClick();
		assertEquals(g1.getReviewUrl(), shadowOf(page).getNextStartedActivity().getDataString());
		page.findViewById(R.id.btnWebsite).performClick();
		assertEquals(g1.getWebSiteUrl(), shadowOf(page).getNextStartedActivity().getDataString());
		View back = page.findViewById(R.id.on_screenshot_back_button);
		View forward = page.findViewById(R.id.on_screenshot_forward_button);
		// g1 has two screenshots: back starts disabled, and one step forward reaches the last,
		// which disables forward.
		assertFalse(back.isEnabled());
		forward.performClick();
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		// The next game shows screenshots but has its review button disabled; two games further
		// on, the screenshot view is gone.
		page.findViewById(R.id.ct_mid_forward_button).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.game_screenshots_image_view).getVisibility());
		assertFalse(page.findViewById(R.id.btnReview).isEnabled());
		page.findViewById(R.id.ct_mid_forward_button).performClick();
		page.findViewById(R.id.ct_mid_forward_button).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.game_screenshots_image_view).getVisibility());
	}

	private static void search(ItemPageYT page, String query) {
		// Opens the search box, fills in the query and starts the search.
		page.findViewById(R.id.search_button).performClick();
		((TextView) page.findViewById(R.id.search_text_box)).setText(query);
		page.findViewById(R.id.startSearchBtn).performClick();
	}

	@Test
	public void searchListsTheGamesWhoseNameHoldsTheQuery() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Harbor Havoc", ItemPageYT.class);
		search(page, "");
		// An empty query starts no search page.
		assertFalse(AppHost.isStarted(SearchPage.class));
		search(page, "lantern");
		String screen = StartTest.screenText(AppHost.nextActivity(SearchPage.class));
		// Matching ignores case: "lantern" finds both games with Lantern in their names.
		assertTrue(screen, screen.contains("Lantern Knight\nWord Lantern\n"));
		search(page, "zebra");
		screen = StartTest.screenText(AppHost.nextActivity(SearchPage.class));
		assertTrue(screen, screen.contains(app.getString(R.string.empty_search_result_msg)));
	}

	@Test
	public void headerButtonsOpenFreeGamesHomeAndMyGames() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Harbor Havoc", ItemPageYT.class);
		page.findViewById(R.id.header_freegames_button).performClick();
		FreeCategoryPage free = AppHost.nextActivity(FreeCategoryPage.class);
		// The brand header line is dropped before comparing, which leaves the page title and its
		// one free game.
		assertEquals("Free games\nPocket Marbles\n", StartTest.screenText(free).replace("Velviren Games\n", ""));
		page.findViewById(R.id.ct_upper_main_button).performClick();
		assertTrue(AppHost.isStarted(MainHomePage.class));
		page.findViewById(R.id.ct_upper_my_games_button).performClick();
		assertTrue(AppHost.isStarted(MyGamesPage.class));
	}

	@Test
	public void menuShowsAboutUnsubscribeTermsAndIntro() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Harbor Havoc", ItemPageYT.class);
		// Menu items 200, 201 and 203 open about, unsubscribe and intro; the about message is
		// followed by " 10 (".
		shadowOf(page).clickMenuItem(200);
		assertTrue(StartTest.dialogMessage().startsWith(app.getString(R.string.string_about_message) + " 10 ("));

		shadowOf(page).clickMenuItem(201);
		// The unsubscribe dialog's positive button views the UNSUBSCRIBE_URL string.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		assertEquals(app.getString(R.string.UNSUBSCRIBE_URL), shadowOf(page).getNextStartedActivity().getDataString());

		// The terms dialog comes from the brand button, not the menu.
		page.findViewById(R.id.ct_upper_brand_button).performClick();
		assertEquals(Model.getInstance().getCatalog().getTnC().getTerms(), StartTest.dialogMessage());

		// Clearing the list makes started find the intro launch rather than an earlier
		// DisplayOnceActivity start.
		AppHost.startedActivities().clear();
		shadowOf(page).clickMenuItem(203);
		assertEquals("IntroMenu", AppHost.started(DisplayOnceActivity.class).getStringExtra("KEY_SPLASH_TYPE"));
	}

	@Test
	public void aFreeGameOpensItsStoreUrl() throws Exception {
		ItemPageFree page = AppHost.openGamePage("Pocket Marbles", ItemPageFree.class);
		page.findViewById(R.id.download_button).performClick();
		// A free game's button views its store name and logs a usage entry keyed with "aycefree."
		// and its id.
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Model.getInstance().getCatalog().getGameById("g11").getStoreName(), store.getDataString());
		assertTrue(app.getSharedPreferences(Model.AYCE_USAGE_LOGS, 0).getAll().keySet().iterator().next()
				.endsWith(",aycefree.g11"));
	}

	@Test
	public void aGameInNoCategoryGoesHome() throws Exception {
		ItemPageYT page = AppHost.openGamePage("Harbor Havoc", ItemPageYT.class);
		// Secret Orchard belongs to no category, so its page finishes and starts HomePage2 listing
		// the home games.
		search(page, "orchard");
		AppHost.tap(AppHost.nextActivity(SearchPage.class), "Secret Orchard");
		ItemPageYT orchard = AppHost.nextActivity(ItemPageYT.class);
		assertTrue(orchard.isFinishing());
		String screen = StartTest.screenText(AppHost.nextActivity(HomePage2.class));
		assertTrue(screen, screen.contains("Lantern Knight\nClockwork Crossings\nSecret Orchard\nHarbor Havoc\nWord Lantern\n"));
	}

	@Test
	public void aPageOpenedBeforeTheContentGoesToTheStart() {
		// Built with no game in its intent, the page finishes, starts SplashActivity and never
		// sets its layout.
		ItemPageYT page = Robolectric.buildActivity(ItemPageYT.class).setup().get();
		assertTrue(page.isFinishing());
		assertTrue(AppHost.isStarted(SplashActivity.class));
		assertNull(page.findViewById(R.id.download_button));
	}
}
