/*
 * Runs the app's start once and prints the home page. main runs this class's test through
 * JUnitCore, prints each failure's trace and exits 0 on success or 1 otherwise. The test starts
 * AppHost by hand rather than as a rule, walks from SplashActivity to MainHomePage and prints
 * every visible text view.
 */
package com.velviren;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the backend stand-in, then SplashActivity under Robolectric until the home
 * page shows; prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartMain {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStartMain.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.start();
		System.out.println("Backend stand-in on http://localhost:" + AppHost.PORT + ", SplashActivity starting");
		MainHomePage home = AppHost.startToHome();
		System.out.println("Home page:");
		print(home.getWindow().getDecorView());
		host.stop();
	}

	private static void print(View view) {
		// Buttons print in square brackets to stand apart from plain text. The visibility check
		// applies only to text views, so children of a hidden group are still printed when they
		// are visible themselves.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			System.out.println("  " + (view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
					: ((TextView) view).getText()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
