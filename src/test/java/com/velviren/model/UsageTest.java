/*
 * Robolectric tests of play-time tracking and the usage report. The watchdog alarm sees the
 * processes that running() fakes, Model keeps play time and errors in preferences, sendUsage posts
 * them to the backend, and generateUsageReport builds the JSON that the backend accepts. setUp
 * starts the app to its home page before each test so Model and the backend are ready. The tests
 * then check usageLogs and host.server.usageReports.
 */
package com.velviren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.velviren.AppHost;
import com.velviren.watchdog.AYCEWatchdogService;
import com.velviren.watchdog.AYCEWatchdogTimer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Usage: the watchdog, the usage report and its sending. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {

	private static final String GAME = "com.velviren.game.g1";

	@Rule
	public final AppHost host = new AppHost();
	private final Context app = RuntimeEnvironment.getApplication();
	private Model model;
	private SharedPreferences usageLogs;

	@Before
	public void setUp() throws Exception {
		AppHost.startToHome();
		model = Model.getInstance();
		usageLogs = app.getSharedPreferences(Model.AYCE_USAGE_LOGS, 0);
	}


	/**
	 * Replaces the ActivityManager's process list with one entry per name. With no names the list
	 * is empty, which the watchdog test uses to make the game look stopped.
	 */
	private static void running(String... packages) {
		java.util.List<ActivityManager.RunningAppProcessInfo> processes = new java.util.ArrayList<>();
		for (String name : packages) {
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			process.processName = name;
			processes.add(process);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(processes);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Fires the next alarm's PendingIntent and idles the main looper so the receivers run, then
	 * runs the services they started. getNextScheduledAlarm removes the alarm from the shadow's
	 * list, so each call needs a newly scheduled one.
	 */
	private void fireWatchdogAlarm() throws Exception {
		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.runStartedServices();
	}

	@Test
	public void theWatchdogLogsPlayTimeWhileTheGameRunsThenSendsIt() throws Exception {
		// Starts the game's usage clock five seconds in the past, so the first sample counts at
		// least 5000 ms; the assertion allows up to a minute for a slow run.
		AYCEWatchdogService.resetUsage(app, GAME, System.currentTimeMillis() - 5000);
		// The timer broadcast schedules the watchdog alarm that fireWatchdogAlarm fires next.
		app.sendBroadcast(new Intent(app, AYCEWatchdogTimer.class));
		shadowOf(Looper.getMainLooper()).idle();
		running(GAME);
		fireWatchdogAlarm();
		// Waits for both a logged value and a new alarm, so the second fireWatchdogAlarm has one
		// to fire.
		AppHost.runUntil(() -> !usageLogs.getAll().isEmpty() && alarms().peekNextScheduledAlarm() != null);
		long played = (Long) usageLogs.getAll().values().iterator().next();
		assertTrue(played >= 5000 && played < 60000);

		// With no process running, the next sample treats the game as stopped: the log is sent and
		// cleared, and AYCE_USAGE_TRACKER is left empty.
		running();
		fireWatchdogAlarm();
		AppHost.runUntil(() -> !host.server.usageReports.isEmpty() && usageLogs.getAll().isEmpty());
		assertTrue(host.server.usageReports.get(0).contains("\"G\":\"" + GAME + "\""));
		assertTrue(app.getSharedPreferences(Model.AYCE_USAGE_TRACKER, 0).getAll().isEmpty());
	}

	@Test
	public void sendUsageClearsTheLogsOnlyWhenTheServerTookTheReport() throws Exception {
		// 65000 ms logged here turns into S = 65 in the report, so play time travels as whole
		// seconds.
		model.logUsage(GAME, 65000);
		model.logError(505, "g2");
		// With service.txt at 102, the backend's ServiceId check refuses the report, so the log
		// must survive. The fixed 1.5 s sleep gives the failed send time to end, since there is no
		// success to wait for.
		host.edit("service.txt", "101", "102");
		model.sendUsage();
		Thread.sleep(1500);
		assertEquals(1, usageLogs.getAll().size());
		assertTrue(host.server.usageReports.isEmpty());

		// Restoring 101 lets the same logs through. The error from logError travels in the same
		// report, and its preference file is emptied too.
		host.edit("service.txt", "102", "101");
		model.sendUsage();
		SharedPreferences errorLogs = app.getSharedPreferences(Model.AYCE_ERROR_LOGS, 0);
		AppHost.runUntil(() -> usageLogs.getAll().isEmpty() && errorLogs.getAll().isEmpty());
		JsonObject report = JsonParser.parseString(host.server.usageReports.get(0)).getAsJsonObject();
		assertEquals("101", report.get("ServiceId").getAsString());
		JsonObject day = report.getAsJsonArray("Rcrds").get(0).getAsJsonObject();
		assertEquals(65, day.getAsJsonArray("PlaySessions").get(0).getAsJsonObject().get("S").getAsInt());
		assertEquals(505, day.getAsJsonArray("Errors").get(0).getAsJsonObject().get("E").getAsInt());
	}

	@Test
	public void theReportGroupsPlayTimeAndErrorsByDayGameAndError() {
		// Usage keys are "day,game" and error keys are "day,error,game", with the day in epoch
		// milliseconds; each day becomes one record dated /Date(ms)/. Traced for day1: the package
		// name, aycefree.g11 and g3 come out as g1 (through this setAPKstate), g11 and g3, and
		// their 5000, 1000 and 2000 ms as 5, 1 and 2 seconds.
		model.setAPKstate(GAME, "g1", 4, 0);
		String day1 = "86400000", day2 = "172800000";
		Map<String, Object> usage = new HashMap<>();
		usage.put(day1 + "," + GAME, 5000L);
		usage.put(day1 + ",aycefree.g11", 1000L);
		usage.put(day1 + ",g3", 2000L);
		usage.put(day2 + "," + GAME, 3000L);
		Map<String, Object> errors = new HashMap<>();
		errors.put(day1 + ",505,g2", 2);
		errors.put(day2 + ",505,g2", 1);
		errors.put(day2 + ",201,g1", 4);

		JsonArray days = JsonParser.parseString(model.generateUsageReport("101", "imei", "i2", "gid", usage, errors, "3"))
				.getAsJsonObject().getAsJsonArray("Rcrds");
		assertEquals(2, days.size());
		assertEquals("{g1=5, g11=1, g3=2}|{505/g2=2}", describe(day(days, "/Date(86400000)/")));
		assertEquals("{g1=3}|{201/g1=4, 505/g2=1}", describe(day(days, "/Date(172800000)/")));
	}

	/**
	 * Finds a record by its RecordDate, because the order of the days in the array is not
	 * asserted.
	 */
	private static JsonObject day(JsonArray days, String date) {
		for (int i = 0; i < days.size(); i++)
			if (days.get(i).getAsJsonObject().get("RecordDate").getAsString().equals(date))
				return days.get(i).getAsJsonObject();
		throw new AssertionError("no day " + date);
	}

	/**
	 * Flattens a record into sorted maps, game to seconds and error/game to count, so the
	 * comparison ignores the order of entries in the arrays.
	 */
	private static String describe(JsonObject day) {
		Map<String, Integer> sessions = new java.util.TreeMap<>();
		day.getAsJsonArray("PlaySessions").forEach(s -> sessions.put(s.getAsJsonObject().get("G").getAsString(),
				s.getAsJsonObject().get("S").getAsInt()));
		Map<String, Integer> errors = new java.util.TreeMap<>();
		day.getAsJsonArray("Errors").forEach(e -> errors.put(e.getAsJsonObject().get("E").getAsInt() + "/"
				+ e.getAsJsonObject().get("G").getAsString(), e.getAsJsonObject().get("N").getAsInt()));
		return sessions + "|" + errors;
	}
}
