/*
 * Entry page that loads the app content and then opens the app. It shows the intro on the first
 * run, listens to Model for content changes, starts a load if none is running, and shows progress
 * on each change. Once the content is ready it checks the app version: an OK status opens the app
 * at once, and otherwise a dialog offers the upgrade. Opening renews the license, asks for new
 * content, sends usage, and goes to the requested game page or the home page.
 */
package com.velviren;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velviren.customfont.InfoDialog;
import com.velviren.model.Model;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

/*
 * The start: loads the content through Model with progress, then opens the home page, or the page
 * of the KEY_GAME_ID game
 */
public class SplashActivity extends TrackedActivity implements Model.ListenerContent {

	private final Model model = Model.getInstance();
	private ProgressBar progressBar;
	private TextView progressText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
		progressText = (TextView) findViewById(R.id.message);

		model.checkSystemTime();
		if (model.IsFirstRun()) {
			model.SetFirstRunFlag();
			Intent intro = new Intent(this, DisplayOnceActivity.class);
			intro.putExtra("KEY_SPLASH_TYPE", "FirstRun");
			startActivity(intro);
		}

		// The listener is added before the ready check, so a load that finishes in between still
		// reaches handleContentChanged.
		model.addContentListener(this);
		// Content loaded earlier is handled at once, as if a change with no error had come in.
		if (model.isAppReady())
			handleContentChanged(0);
		else if (!model.isAppLoading())
			model.loadAppDataInBackground(true);
	}

	@Override
	protected void onDestroy() {
		model.removeContentListener(this);
		super.onDestroy();
	}

	@Override
	public void handleContentChanged(final int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Notices can arrive after openApp or the back key has finished the page; those
				// are dropped.
				if (isFinishing())
					return;
				if (errorCode != 0) {
					model.showErrorDialog(SplashActivity.this, R.string.error_501, true);
					return;
				}
				// Integer progress as a percent of CONTENT_STATE_GOT_INITIAL; for example, a state
				// of 1 out of 4 shows 25.
				progressBar.setProgress(model.getContentState() * 100 / Model.CONTENT_STATE_GOT_INITIAL);
				// States below CONTENT_STATE_GOT_CATALOG report that the catalog is loading, and
				// later states report the images.
				progressText.setText(model.getContentState() < Model.CONTENT_STATE_GOT_CATALOG
						? R.string.progress_getting_catalog : R.string.progress_getting_images);
				if (model.isAppReady())
					checkVersion();
			}
		});
	}

	private void checkVersion() {
		int status = model.getApplicationVersionStatus();
		if (status == Model.UPGARDE_STATUS_OK) {
			openApp();
			return;
		}
		final boolean isMustUpgrade = status == Model.UPGARDE_STATUS_MUST_UPGRADE;
		final InfoDialog dialog = new InfoDialog(this);
		dialog.setTitle(getString(R.string.client_upgrade_dlg_title));
		dialog.setMessage(getString(isMustUpgrade ? R.string.upgrade_must : R.string.upgrade_available));
		// The dialog can't be cancelled, so only its buttons can continue or close the page.
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, R.drawable.upgrade, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				model.upgardeApplication(SplashActivity.this);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, isMustUpgrade ? R.drawable.btn_close : R.drawable.cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Refusing a must-upgrade closes the page; refusing an optional upgrade
						// goes on as if the version were OK.
						if (isMustUpgrade)
							finish();
						else
							openApp();
					}
				});
		dialog.show();
	}

	private void openApp() {
		model.renewLicense();
		model.getNewContent();
		model.sendUsage();
		// Notify sets this for a game notification. A missing id, or one not in the catalog, falls
		// back to the home page.
		String gameId = getIntent().getStringExtra(ItemPageBase.GAME_ID);
		if (gameId != null && model.getCatalog().getGameById(gameId) != null)
			model.showItemPage(this, gameId, false);
		else
			startActivity(new Intent(this, MainHomePage.class));
		// The start page always finishes, so back doesn't return to it.
		finish();
	}
}
