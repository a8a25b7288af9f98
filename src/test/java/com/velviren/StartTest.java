/*
 * Robolectric tests that start the app through SplashActivity against the backend held by the
 * AppHost rule, then read the screens, dialogs and Model state that result. dialogMessage and
 * screenText turn the latest dialog, or an activity's visible text views, into strings the
 * assertions can match. Several tests first change a served file with host.edit, or a stored
 * preference, before a fresh start, and hand AppHost.runUntil the condition that background
 * loading must reach. The last tests call Utils, Model and DTOCatalog directly, with no start.
 */
package com.velviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.velviren.application.Utils;
import com.velviren.model.Model;
import com.velviren.model.data.catalog.DTOCatalog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/** The start: content loading, the home page, the intro, new content, the version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * host supplies the data folder (host.data) that tests edit and the running server
	 * (host.server) whose recorded requests they inspect or replace.
	 */
	@Rule
	public final AppHost host = new AppHost();
	private final Context app = RuntimeEnvironment.getApplication();


	/**
	 * Reads R.id.message from ShadowDialog's latest dialog, so it throws if no dialog has been
	 * shown yet; callers wait for a dialog before calling it.
	 */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/**
	 * Joins every visible TextView's text under the window's decor view, one text per line, in
	 * view-tree order.
	 */
	static String screenText(android.app.Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	/**
	 * Depth-first in child order, so a parent's text comes before its children's and siblings keep
	 * layout order. Only the view's own visibility is checked, so a visible TextView inside a
	 * hidden parent still counts. Buttons count too, being TextViews. The trailing newline after
	 * each text is what lets tests match runs such as "Puzzle games\nTile Garden\n".
	 */
	private static void collect(android.view.View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == android.view.View.VISIBLE)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), text);
	}

	@Test
	public void startLoadsTheContentAndShowsTheHomePage() throws Exception {
		String screen = screenText(AppHost.startToHome());
		assertTrue(screen, screen.contains("Action games\nRusty Rocket Rally\nLantern Knight\n"));
		assertTrue(screen, screen.contains("Puzzle games\nTile Garden\n"));
		assertTrue(screen, screen.contains("Free games\nPocket Marbles\n"));
		// When the home page first shows, the model holds only the initial content and the rest
		// arrives afterwards, so the next line waits for CONTENT_STATE_GOT_ALL rather than
		// asserting it.
		assertEquals(Model.CONTENT_STATE_GOT_INITIAL, Model.getInstance().getContentState());
		AppHost.runUntil(() -> Model.getInstance().getContentState() == Model.CONTENT_STATE_GOT_ALL);
	}

	@Test
	public void startWithAGameIdOpensItsPage() throws Exception {
		// A GAME_ID extra on the splash intent leads to that game's page instead of the home page;
		// g8 is the catalog id whose page must show Tile Garden.
		Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)
				.putExtra(ItemPageBase.GAME_ID, "g8")).setup();
		AppHost.runUntil(() -> AppHost.isStarted(ItemPageYT.class));
		ItemPageYT page = AppHost.nextActivity(ItemPageYT.class);
		assertEquals("Tile Garden", ((TextView) page.findViewById(R.id.game_name_txt_view)).getText().toString());
	}

	@Test
	public void aDownloadErrorShowsTheErrorDialog() throws Exception {
		// With the backend stopped before the splash starts, its download fails, and the dialog
		// must show error_501; pressing the negative button must then finish the splash.
		host.stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(app.getString(R.string.error_501), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		assertTrue(splash.isFinishing());
		// Puts a backend back on AppHost.PORT with the same data folder into host.server, since
		// host.stop left none running.
		host.server = server.BackendServer.start(AppHost.PORT, host.data);
	}

	@Test
	public void firstRunShowsTheIntroOnce() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The first start must launch the intro with KEY_SPLASH_TYPE set to FirstRun.
		Intent intro = AppHost.started(DisplayOnceActivity.class);
		assertEquals("FirstRun", intro.getStringExtra("KEY_SPLASH_TYPE"));
		AppHost.runUntil(() -> AppHost.isStarted(MainHomePage.class));
		// Clearing the started list after the home page opens means the second start's check sees
		// only what that start launched; it must not show the intro again.
		AppHost.startedActivities().clear();

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(AppHost.isStarted(DisplayOnceActivity.class));
	}

	/** A day later the start fetches new content; the next start promotes it. */
	@Test
	public void newContentIsFetchedAndPromotedOnTheNextLoad() throws Exception {
		AppHost.startToHome();
		AppHost.runUntil(() -> Model.getInstance().getContentState() == Model.CONTENT_STATE_GOT_ALL);
		// Renames g1 in the served catalog and moves the file's time a minute ahead. The backend
		// compares whole seconds of Last-Modified with If-Modified-Since, so a conditional request
		// now gets the new file instead of 304.
		host.edit("catalog.json", "Rusty Rocket Rally", "Rusty Rocket Rally II");
		File catalog = new File(host.data, "catalog.json");
		catalog.setLastModified(catalog.lastModified() + 60000);
		SharedPreferences prefs = app.getSharedPreferences(Model.AYCE_PREFS, 0);
		// A lastContentUpdate of 1 makes the last fetch look long past, so the next start fetches
		// content again.
		prefs.edit().putLong("lastContentUpdate", 1).commit();
		AppHost.resetModel();

		AppHost.startToHome();
		AppHost.runUntil(() -> prefs.getBoolean("hasNewContent", false));
		// The fetched catalog is only stored and flagged with hasNewContent; the model loaded by
		// this start still shows the old name.
		assertEquals("Rusty Rocket Rally", Model.getInstance().getCatalog().getGameById("g1").getLongName());

		AppHost.resetModel();
		// On the third start the stored catalog takes over: the new name is on screen and
		// hasNewContent is cleared.
		String screen = screenText(AppHost.startToHome());
		assertTrue(screen, screen.contains("Rusty Rocket Rally II"));
		assertFalse(prefs.getBoolean("hasNewContent", true));
	}

	@Test
	public void anUnchangedCatalogKeepsTheOldOne() throws Exception {
		AppHost.startToHome();
		AppHost.runUntil(() -> Model.getInstance().getContentState() == Model.CONTENT_STATE_GOT_ALL);
		SharedPreferences prefs = app.getSharedPreferences(Model.AYCE_PREFS, 0);
		prefs.edit().putLong("lastContentUpdate", 1).commit();
		AppHost.resetModel();

		AppHost.startToHome();
		// Waits until the fetch stamps a new lastContentUpdate. With the served catalog unchanged,
		// no hasNewContent flag may be set and no newSavedCatalog entry stored.
		AppHost.runUntil(() -> prefs.getLong("lastContentUpdate", 1) > 1);
		assertFalse(prefs.getBoolean("hasNewContent", false));
		assertEquals("", app.getSharedPreferences(Model.AYCE_CATALOG, 0).getString("newSavedCatalog", ""));
		assertEquals("Rusty Rocket Rally", Model.getInstance().getCatalog().getGameById("g1").getLongName());
	}

	/** A layout naming a game the catalog lacks, or a list without promo games, still loads. */
	@Test
	public void aLayoutWithMissingPartsStillLoads() throws Exception {
		// The first edit points a layout entry at g99, which the catalog lacks; the second renames
		// the Widget's PromoCatGames key, so that list has no promo games. Both search texts must
		// match layout.json character for character, tabs and newline included.
		host.edit("layout.json", "\"CatGameId\": \"g3\"", "\"CatGameId\": \"g99\"");
		host.edit("layout.json", "\"Widget\": {\n\t\t\"PromoCatGames\"", "\"Widget\": {\n\t\t\"OtherGames\"");
		String screen = screenText(AppHost.startToHome());
		assertTrue(screen, screen.contains("Action games\nRusty Rocket Rally\n"));
	}

	@Test
	public void anOldVersionMustUpgrade() throws Exception {
		// Raising VersionMin from 1 to 11 puts the app below the required minimum, so the start
		// must end in the upgrade_must dialog and never open the home page.
		host.edit("catalog.json", "\"VersionMin\": \"1\"", "\"VersionMin\": \"11\"");
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Waits for a dialog with a non-empty message, not merely for any dialog.
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().length() > 0);
		assertEquals(app.getString(R.string.upgrade_must), dialogMessage());
		assertFalse(AppHost.isStarted(MainHomePage.class));
	}

	/** Model's calls that no page makes yet. */
	@Test
	public void modelsOtherCallsWork() throws Exception {
		MainHomePage home = AppHost.startToHome();
		Model model = Model.getInstance();
		assertEquals("Free games", model.getMainFreeLCategory().getText());
		assertEquals("cfree", model.getCategoryIdForMainFree());
		// Clearing the list makes the store intent the first entry read below.
		AppHost.startedActivities().clear();
		model.OpenExternalStore("com.velviren.game.g4", home);
		// The expected store link is the backend's /store page with the package name as its id
		// parameter.
		assertEquals("http://localhost:18123/store?id=com.velviren.game.g4",
				AppHost.startedActivities().get(0).getDataString());
		model.showItemPageFromWidgetOrNotification(app, "g9", true);
		assertEquals("g9", AppHost.started(ItemPageYT.class).getStringExtra(ItemPageBase.GAME_ID));
		// The first call allows and an immediate second call refuses, so each call changes what
		// the next one answers.
		assertTrue(model.isWidgetDownloadAllowed());
		assertFalse(model.isWidgetDownloadAllowed());
	}

	@Test
	public void extractInnerJsonTakesTheOneOuterMember() {
		// The single member's value comes back re-serialised without spaces, e.g. {"d": {"a": 1}}
		// gives {"a":1}. Two members, or text that is not JSON, give null.
		assertEquals("{\"a\":1}", Utils.extractInnerJson("{\"d\": {\"a\": 1}}"));
		assertEquals("[1,2]", Utils.extractInnerJson("{\"d\":[1,2]}"));
		assertNull(Utils.extractInnerJson("{\"d\":1,\"e\":2}"));
		assertNull(Utils.extractInnerJson("not json"));
		assertNull(Utils.extractInnerJson(""));
	}

	@Test
	public void gamesAreKnownByPackageNameOrGameId() {
		Model model = Model.getInstance();
		// Three calls but only two apps: the call that gives both the package name and g1 updates
		// the entry that the id-only call made. So a lookup by either name gives 3, and an unknown
		// g3 gives 0.
		model.setAPKstate("", "g1", 1, 10);
		model.setAPKstate("com.velviren.game.g1", "g1", 3, 100);
		model.setAPKstate("", "g2", 2, 0);
		assertEquals("g1", model.getGameIdFromPackageName("com.velviren.game.g1"));
		assertEquals(3, model.getAPKstate("com.velviren.game.g1", ""));
		assertEquals(3, model.getAPKstate("", "g1"));
		assertEquals(2, model.getAPKstate("", "g2"));
		assertEquals(0, model.getAPKstate("", "g3"));
		assertEquals(2, model.getMyApps().size());
	}

	@Test
	public void categoriesSortByLatestDownloadsOrRating() throws Exception {
		// Parses the served catalog.json straight into DTOCatalog with Gson, without the app or
		// the network.
		DTOCatalog catalog = new com.google.gson.Gson().fromJson(
				Files.readString(new File(host.data, "catalog.json").toPath()), DTOCatalog.class);
		Vector<String> games = catalog.getCategoryById("c1").getGames();
		// Mode 0 keeps the given order; modes 1 and 2 reorder it, and each expected list follows
		// from the values in catalog.json.
		assertEquals(games, catalog.sortGameList(0, games));
		assertEquals(Arrays.asList("g2", "g4", "g1", "g3", "g5", "g6", "g7"), catalog.sortGameList(1, games));
		assertEquals(Arrays.asList("g2", "g1", "g4", "g3", "g6", "g5", "g7"), catalog.sortGameList(2, games));
		// sort(2) fills each category's sorted list, so getSortedGames for c2 then reads the
		// mode-2 order.
		catalog.sort(2);
		assertEquals(Arrays.asList("g9", "g8", "g10"), catalog.getCategoryById("c2").getSortedGames());
	}
}
