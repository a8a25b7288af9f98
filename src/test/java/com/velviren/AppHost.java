/*
 * Test harness that runs the app under Robolectric against a local BackendServer. start copies
 * target/server-data into a temp folder, serves it on PORT and rebuilds Model, and stop shuts the
 * server down; as a rule, before and after do both around each test. The static helpers drive the
 * app: startToHome and openGamePage walk from SplashActivity by taps, and runUntil pumps started
 * services and the main looper until a condition holds. startedActivities gathers started activity
 * intents into a shared list that nextActivity takes from, and start empties it for each test.
 */
package com.velviren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velviren.model.Model;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import server.BackendServer;

/**
 * The host's part of running the app under Robolectric: the backend stand-in on the port the
 * settings name, serving a copy of its data, a fresh Model, and the services the app starts. As a
 * test rule it does this around each test.
 */
public class AppHost extends ExternalResource {

	/**
	 * Fixed port BackendServer is started on; tests expect localhost URLs carrying this port.
	 */
	public static final int PORT = 18123;

	/**
	 * Started activity intents drained from the application's shadow and not yet taken by
	 * nextActivity; static so every helper sees the same list.
	 */
	private static final List<Intent> startedActivities = new ArrayList<Intent>();

	public BackendServer server;
	public File data;

	/** A copy of the stand-in's data, served; the app's Model made anew. */
	public void start() throws Exception {
		// Each start works on its own temp copy, so edit changes only the current test's data.
		data = Files.createTempDirectory("server-data").toFile();
		Path from = new File("target/server-data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields a folder before its contents, so each folder is created by
			// Files.copy before its files land in it; the root maps to data itself, an empty
			// folder that REPLACE_EXISTING lets the copy replace.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, data.toPath().resolve(from.relativize(file).toString()),
						StandardCopyOption.REPLACE_EXISTING);
		}
		server = BackendServer.start(PORT, data);
		// The list is static and would otherwise carry intents from the previous test.
		startedActivities.clear();
		resetModel();
	}

	/** The app's Model made anew from its prefs, as in a new process (Robolectric keeps statics). */
	public static void resetModel() throws Exception {
		// Clears Model's private static instance by reflection so the next getInstance builds a
		// new one, which init then sets up from the application; tests call this after writing
		// prefs so Model reads them as on a fresh start.
		Field instance = Model.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Model.getInstance().init(RuntimeEnvironment.getApplication());
	}

	public void stop() {
		server.stop();
	}

	@Override
	protected void before() throws Exception {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	/** Replaces text in a file of the served data. */
	public void edit(String file, String from, String to) throws IOException {
		Path path = new File(data, file).toPath();
		String text = Files.readString(path);
		// Failing when the text is absent keeps a test from running on data it did not change;
		// every occurrence is replaced.
		if (!text.contains(from))
			throw new IllegalArgumentException(from + " not in " + file);
		Files.writeString(path, text.replace(from, to));
	}

	/** From SplashActivity, as the launcher starts the app, to the home page. */
	public static MainHomePage startToHome() throws Exception {
		// setup takes SplashActivity through create, start and resume; runUntil then lets it work
		// until it has started MainHomePage, which nextActivity builds.
		Robolectric.buildActivity(SplashActivity.class).setup();
		runUntil(() -> isStarted(MainHomePage.class));
		return nextActivity(MainHomePage.class);
	}

	/** Taps the button showing text among the activity's views. */
	public static void tap(android.app.Activity activity, String text) {
		View button = find(activity.getWindow().getDecorView(), text);
		if (button == null)
			throw new AssertionError("no button " + text);
		button.performClick();
	}

	private static View find(View view, String text) {
		// Depth-first walk of the view tree that returns the first Button whose text matches
		// exactly, or null when none does.
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** From the start to the page of the game with this name, opened from the home page. */
	public static <T extends android.app.Activity> T openGamePage(String name, Class<T> pageClass) throws Exception {
		tap(startToHome(), name);
		return nextActivity(pageClass);
	}

	/** The activities the app started and no test has taken yet, oldest first. */
	public static List<Intent> startedActivities() {
		Intent intent;
		// getNextStartedActivity removes each intent from the shadow, so intents are kept here for
		// lookups by later calls.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			startedActivities.add(intent);
		return startedActivities;
	}

	/** The first started activity of the given class, if any. */
	public static Intent started(Class<?> activityClass) {
		// Matches on component class name; intents without a component, such as implicit view
		// intents, never match.
		for (Intent intent : startedActivities())
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName()))
				return intent;
		return null;
	}

	public static boolean isStarted(Class<?> activityClass) {
		return started(activityClass) != null;
	}

	/** Runs the started services and the main looper until done holds. */
	public static void runUntil(BooleanSupplier done) throws Exception {
		// Gives the condition 20 seconds. Each round runs queued services, idles the main looper,
		// then sleeps 10 ms so background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A final idle delivers main-thread work posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each queued service is built from its intent's component class and given one start
		// command with start id 1; services started meanwhile are run too, since the queue is read
		// until empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()),
					intent).create().startCommand(0, 1);
	}

	/** The activity of the given class that the app started, built and shown. */
	public static <T extends android.app.Activity> T nextActivity(Class<T> activityClass) {
		Intent intent = started(activityClass);
		if (intent == null)
			throw new AssertionError("no " + activityClass.getSimpleName() + " started");
		// Taking the intent means a second call for the same class needs a newer start.
		startedActivities.remove(intent);
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}
}
