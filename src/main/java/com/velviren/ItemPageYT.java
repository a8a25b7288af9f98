/*
 * Fills in the ItemPageBase page steps for a game: the layout, link buttons for the trailer,
 * review and web site, and a screenshot viewer with back and forward buttons. It also sets an
 * action button whose label follows the game's APK state from Model. The screenshot buttons step
 * mScreenshotIndex through setScreenshotIndex, which keeps it inside the game's list.
 */
package com.velviren;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.velviren.model.data.catalog.DTOGame;

import java.util.Vector;

/*
 * The page of a game of the subscription: its trailer, reviews, web site and screenshots, and the
 * action button that downloads, installs or runs it
 */
public class ItemPageYT extends ItemPageBase {

	/**
	 * Index of the shown screenshot; setScreenshotIndex keeps it between 0 and the last
	 * screenshot, or at 0 when there are none.
	 */
	private int mScreenshotIndex = 0;

	@Override
	protected void updateViewBegin(DTOGame game) {
		setContentView(R.layout.item_page_layout);
	}

	@Override
	protected void updateItemPage() {
		findViewById(R.id.on_screenshot_back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenshotIndex(mScreenshotIndex - 1);
			}
		});
		findViewById(R.id.on_screenshot_forward_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenshotIndex(mScreenshotIndex + 1);
			}
		});
	}

	@Override
	protected void updateActionButton(int state) {
		// State 1 shows the download progress from Model; states without a case, such as 0 and 6,
		// read as download.
		switch (state) {
		case 1:
			actionButton.setText(getString(R.string.downloading,
					model.getAPKprogress("", game.getGameId())));
			break;
		case 2:
			actionButton.setText(R.string.download_failed);
			break;
		case 3:
			actionButton.setText(R.string.install_apk);
			break;
		case 4:
			actionButton.setText(R.string.play_apk);
			break;
		default:
			actionButton.setText(R.string.download_apk);
		}
		// Only state 1 disables the button, so no press reaches actionButtonPressed while in that
		// state.
		actionButton.setEnabled(state != 1);
	}

	@Override
	protected void actionButtonPressed() {
		// The state is read again from Model at the moment of the press rather than taken from the
		// label.
		int state = model.getAPKstate("", game.getGameId());
		// These two states start a download, matching the download label; every other state,
		// including 2, is handed to runApk.
		if (state == 0 || state == 6)
			model.downloadApk(null, game.getGameId());
		else
			model.runApk(this, game.getGameId(), false);
	}

	@Override
	protected void displayYouTube(final DTOGame game) {
		Button button = (Button) findViewById(R.id.btnYoutube);
		// The trailer button can be tapped only when the game has a YouTube URL; the tap goes
		// through Model.OpenGameUrl with the game id, not the URL.
		button.setEnabled(!TextUtils.isEmpty(game.getYouTubeUrl()));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				model.OpenGameUrl(ItemPageYT.this, game.getGameId());
			}
		});
	}

	@Override
	protected void displayReview(DTOGame game) {
		setLinkButton(R.id.btnReview, game.getReviewUrl());
	}

	@Override
	protected void displayGameWebSite(DTOGame game) {
		setLinkButton(R.id.btnWebsite, game.getWebSiteUrl());
	}

	/**
	 * Enables the button only for a non-empty url, and opens the url with ACTION_VIEW so the
	 * system picks the app that shows it.
	 */
	private void setLinkButton(int buttonId, final String url) {
		Button button = (Button) findViewById(buttonId);
		button.setEnabled(!TextUtils.isEmpty(url));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	/*
	 * Shows screenshot galleryPos of the game, kept within its screenshots
	 */
	@Override
	protected void setScreenshotIndex(int galleryPos) {
		Vector<String> screenshots = game.getScreenshots();
		int count = screenshots == null ? 0 : screenshots.size();
		// Example with 5 screenshots: 7 becomes 4 and -1 becomes 0. With none, min gives -1 and
		// max lifts it to 0.
		mScreenshotIndex = Math.max(0, Math.min(galleryPos, count - 1));
		ImageView screenshotView = (ImageView) findViewById(R.id.game_screenshots_image_view);
		screenshotView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
		if (count > 0)
			screenshotView.setImageBitmap(model.getImageLoader().getIconBitmap(this,
					model.getCatalog().getFullImageUrl(screenshots.get(mScreenshotIndex))));
		findViewById(R.id.on_screenshot_back_button).setEnabled(mScreenshotIndex > 0);
		// With no screenshots both buttons end disabled, since 0 > 0 and 0 < -1 are both false.
		findViewById(R.id.on_screenshot_forward_button).setEnabled(mScreenshotIndex < count - 1);
	}
}
