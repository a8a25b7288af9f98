/*
 * Abstract base activity for a single game's detail page, with the subclass supplying the page
 * content. onCreate checks that the shared Model is ready, then resolves the game from the intent
 * extra. A free game may be opened straight in a browser or web view and the activity finished;
 * otherwise the header controls, search box, navigation buttons and page bullets are wired. The
 * page then starts at the game's position in its category. Bullets, arrow buttons and swipes all
 * move mCurrentPageIndex and call updatePage, which re-reads the game at that index, refreshes the
 * shared views and calls the abstract hooks. The activity listens for installed-app changes from
 * onCreate until onDestroy.
 */
package com.velviren;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velviren.application.Utils;
import com.velviren.customfont.CustomAutoScrollTextView;
import com.velviren.customfont.CustomRelativeLayout;
import com.velviren.customfont.ErrorDialog;
import com.velviren.customfont.InfoDialog;
import com.velviren.customfont.InfoDialogRTL;
import com.velviren.facebook.FacebookLogic;
import com.velviren.model.BaseRequestListener;
import com.velviren.model.Model;
import com.velviren.model.data.catalog.DTOCatalog;
import com.velviren.model.data.catalog.DTOCategory;
import com.velviren.model.data.catalog.DTOGame;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.IOException;
import java.util.Vector;

/**
 * Subclasses fill the page through the abstract hooks. updateViewBegin runs once in onCreate,
 * before the category lookup. The other hooks run from updatePage on every page change, in a fixed
 * order ending with updateItemPage.
 */
public abstract class ItemPageBase extends TrackedActivity implements
		Model.ListenerMyApps, SimpleGestureFilter.SimpleGestureListener {

	// Options menu item ids
	private static final int ABOUT = 200;
	/**
	 * These ids are added in onPrepareOptionsMenu and matched in onOptionsItemSelected, so the two
	 * must stay in step.
	 */
	private static final int UNSUBSCRIBE = 201;
	private static final int TNC = 202;
	private static final int INTRO = 203;

	private static final String TAG = ItemPageBase.class.getSimpleName();
	/**
	 * Intent extra key read in onCreate. The caller must store the game id string under it.
	 */
	public static final String GAME_ID = "KEY_GAME_ID";
	// this is the game id of the game (must be in a category)
	protected String gameId = "0";
	/**
	 * Label of the game's category from model.getCategoryLabel, shown in the header text view.
	 */
	private String gameCategoryLabel = "0";
	protected final Model model = Model.getInstance();
	private TextView mCategoryNameView = null;
	protected Button actionButton = null;

	/**
	 * Assigned only on the onCreate path where the model is ready. updatePage reads it again to
	 * look up each paged game.
	 */
	private DTOCatalog catalog = null;
	/**
	 * Category holding the current game. updatePage dereferences it, so onCreate calls updatePage
	 * only after this was found non-null.
	 */
	private DTOCategory category = null;
	/**
	 * Replaced in updatePage on every page change and can be null there when the catalog has no
	 * game for the id. Click listeners read this field at click time, not the game that was shown
	 * when they were created.
	 */
	protected DTOGame game;
	/**
	 * Read from the catalog's service entry in onCreate.
	 */
	protected String imageServer = "";

	protected ImageButton mPagingBackButton;
	protected ImageButton mPagingForwardButton;

	/**
	 * Receives every touch not excluded in dispatchTouchEvent and calls back onSwipe or
	 * onDoubleTap.
	 */
	private SimpleGestureFilter detector;

	// fbLiked == true if user liked this paricular game
	private boolean fbLiked;

	/**
	 * True only while mFullGameName is scrolling. Every path that stops the scroll clears it
	 * first, so pauseScroll is called only on a scrolling view.
	 */
	private boolean isGameNameScrolling = false;

	// Facebook Like
	private ImageButton facebookLikeButton = null;

	private Button upperBackButton = null;
	private ImageButton upperMyGamesButton = null;

	private Button btnFacebook = null;

	private CustomAutoScrollTextView mFullGameName;

	/**
	 * Fixed set of five bullet buttons. Bullet i is looked up as R.id.ct_bullet0 + i, so the five
	 * layout ids must be consecutive.
	 */
	protected Button[] mPagingView = new Button[MAX_PAGE_BULLETS_VISIBLE];
	/**
	 * Index into category.getGames() of the game shown now, starting at 0.
	 */
	protected int mCurrentPageIndex = 0;
	/**
	 * Number of games in the category, refreshed in updatePage. The paging bounds use it.
	 */
	protected int mNumberOfPages = 1;

	// Index of the middle page bullet
	public static final int PAGE_BULLETS_MID_POSITION = 2;

	public static final int MAX_PAGE_BULLETS_VISIBLE = 5;

	/**
	 * Bullets actually used: the smaller of the page count and five. For example, a category of 3
	 * games uses bullets 0 to 2.
	 */
	protected int mNumberOfPagingButtons = 0;

	private RelativeLayout mSearchBoxLayout;

	private EditText mSearchField;

	private ImageButton mStartSearchBtn;

	private ImageButton mCancelSearchBtn;

	/**
	 * Chooses the "_l" drawable variants for the Facebook and like buttons. It stays false when
	 * the layout is not a CustomRelativeLayout.
	 */
	protected boolean mIsXlargeScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The swipe limits passed to the detector bound how long a drag counts as a swipe for
		// onSwipe.
		detector = new SimpleGestureFilter(this, this);
		detector.setSwipeMinDistance(150);
		detector.setSwipeMaxDistance(800);

		// go to start screen if Model not created yet, probably has been
		// collected by the Android-OS
		if (!Model.getInstance().isAppReady()) {
			// Restarts the app from the splash screen and closes this page, so none of the fields
			// below are set on this path.
			Intent startIntent = new Intent(this, SplashActivity.class);
			startActivity(startIntent);
			finish();

		} else {

			// Both the id and the catalog lookup below assume the extra is present and names a
			// catalog game.
			gameId = getIntent().getStringExtra(GAME_ID);
			catalog = model.getCatalog();

			game = catalog.getGameById(gameId);

			// For a free game shown externally, the page is never built. The game is opened and
			// the activity finishes at once.
			if (goExternalDirectly(game)) {
				Log.d(TAG, "Free Game. Id=" + gameId);
				clickOnFreeGame(game);
				finish();

			} else {
				Log.d(TAG, "Game Id=" + gameId + " continue display item page...");
				
				// The subclass receives the game before the category is checked, so it runs even
				// when the page is then sent to the home screen.
				updateViewBegin(game);
				
				category = catalog.getCategoryByGameId(gameId);

				// A game without a category cannot be paged, so the user is sent home with the
				// back stack above HomePage2 cleared.
				if (category == null) {

					/*--- add to navigate to home */
					Intent intent = new Intent(this, HomePage2.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {

					gameCategoryLabel = model.getCategoryLabel(category);

					// The layout root is optional. Without it mIsXlargeScreen keeps its default
					// false.
					CustomRelativeLayout customLayout = (CustomRelativeLayout) this
							.findViewById(R.id.screen_layout);
					if (customLayout != null) {
						mIsXlargeScreen = customLayout.isLargeScreen();
					}

					// Image server as read from catalog
					imageServer = catalog.getService().getImageServer();

					mCategoryNameView = (TextView) findViewById(R.id.category_text_view);
					mCategoryNameView.setText(gameCategoryLabel);

					upperBackButton = (Button) findViewById(R.id.ct_upper_back_button);
					upperBackButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg) {
							finish();
						}
					});

					// handle layout of search box
					mSearchBoxLayout = (RelativeLayout) findViewById(R.id.search_box_container);
					// The search box starts hidden and is toggled by the search button.
					mSearchBoxLayout.setVisibility(View.GONE);

					// Get search EditText View
					mSearchField = (EditText) findViewById(R.id.search_text_box);
					mSearchField
							.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								public boolean onEditorAction(TextView v,
										int actionId, KeyEvent event) {
									// Only the search action is consumed. Returning false lets
									// other editor actions get their default handling.
									boolean handled = false;
									if (actionId == EditorInfo.IME_ACTION_SEARCH) {
										performSearch();
										handled = true;
									}
									return handled;
								}
							});

					// Add click listener to show / hide search box
					ImageButton searchBtn = (ImageButton) findViewById(R.id.search_button);
					searchBtn
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									// Toggle search box layout visibility
									if (mSearchBoxLayout.getVisibility() == View.GONE) {
										mSearchBoxLayout
												.setVisibility(View.VISIBLE);
										mSearchField.requestFocus();
										model.inputManager.showSoftInput(
												mSearchField,
												InputMethodManager.SHOW_IMPLICIT);
									} else {
										mSearchBoxLayout
												.setVisibility(View.GONE);
										model.inputManager
												.hideSoftInputFromWindow(
														mSearchField
																.getWindowToken(),
														0);
									}
									// The field is cleared on both show and hide, so each opening
									// starts empty.
									mSearchField.setText("");
								}
							});

					// Prepare free page button
					Button freePageButton = (Button) findViewById(R.id.header_freegames_button);
					// An empty id disables the free-games button entirely, with no listener
					// attached.
					String freeMainLCategoryId = Model.getInstance()
							.getLCategoryIdForMainFree();

					if (freePageButton != null) {
						boolean isClickable = !freeMainLCategoryId.equals("");
						freePageButton.setClickable(isClickable);
						freePageButton.setEnabled(isClickable);
						if (isClickable) {
							freePageButton
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View arg0) {
											// The id is read again at click time rather than using
											// the value checked when the button was set up.
											String freeMainLCategoryId = Model
													.getInstance()
													.getLCategoryIdForMainFree();
											// Open up
											Intent intent = new Intent(
													ItemPageBase.this,
													FreeCategoryPage.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra(
													"KEY_CAT_ID",
													freeMainLCategoryId);
											startActivity(intent);
											finish();
										}
									});
						}
					}

					// Add button to open main home page
					View mainPageBtn = findViewById(R.id.ct_upper_main_button);
					if (mainPageBtn != null) {
						mainPageBtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Open up
								Intent intent = new Intent(ItemPageBase.this,
										MainHomePage.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						});
					}

					// When TNC_ON_TITLE is anything but "false", the brand logo opens the terms
					// dialog. In that case onPrepareOptionsMenu leaves out the TNC item, so the
					// terms are offered in one place only.
					if (!getString(R.string.TNC_ON_TITLE).equals("false")) {
						ImageButton appLogo = (ImageButton) findViewById(R.id.ct_upper_brand_button);

						appLogo.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								InfoDialogRTL infoDialog = new InfoDialogRTL(
										ItemPageBase.this);
								infoDialog.setTitle(getString(R.string.TnC_title));
								infoDialog.setMessage(Model.getInstance()
										.getCatalog().getTnC().getTerms());
								infoDialog.show();

							}
						});
					}

					mStartSearchBtn = (ImageButton) findViewById(R.id.startSearchBtn);

					mStartSearchBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							performSearch();
						}
					});

					mCancelSearchBtn = (ImageButton) findViewById(R.id.cancelSearchBtn);

					mCancelSearchBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mSearchBoxLayout.setVisibility(View.GONE);
							model.inputManager.hideSoftInputFromWindow(
									mSearchField.getWindowToken(), 0);
							mSearchField.setText("");
						}
					});
					upperMyGamesButton = (ImageButton) findViewById(R.id.ct_upper_my_games_button);
					if (upperMyGamesButton != null) {
						upperMyGamesButton
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View arg0) {
										// go to MyGamesPage
										Intent intent = new Intent(
												ItemPageBase.this,
												MyGamesPage.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
									}
								});

					}

					// Paired with removeMyAppsListener in onDestroy. From here on,
					// handleMyAppsChanged may be called.
					model.addMyAppsListener(this);

					// Prepare paging views
					ImageButton backPagingBtn = (ImageButton) findViewById(R.id.ct_mid_back_button);
					ImageButton forwardPagingBtn = (ImageButton) findViewById(R.id.ct_mid_forward_button);

					// All five bullets are wired even for short categories. updatePage decides
					// which ones are shown.
					for (int i = 0; i < MAX_PAGE_BULLETS_VISIBLE; i++) {
						mPagingView[i] = (Button) findViewById(R.id.ct_bullet0
								+ i);
						// The tag holds the bullet's slot 0 to 4, which the click handler turns
						// into a page offset.
						mPagingView[i].setTag(i);
						mPagingView[i]
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										int buttonNum = (Integer) v.getTag();

										// Find which bullet currently marks
										// the active page: at the start, in
										// the center, or near the end.
										int relativePressedButton;
										// The active page's slot is found with the same three
										// rules updatePage uses. With 10 pages at index 5, the
										// slot is 2, so clicking slot 0 gives diff -2 and index 3.
										// At index 8, 8+2 >= 10 gives slot 5-(10-8) = 3, so
										// clicking slot 4 gives index 9.
										if (mCurrentPageIndex <= PAGE_BULLETS_MID_POSITION) {
											relativePressedButton = mCurrentPageIndex;
										} else {
											if (mCurrentPageIndex
													+ PAGE_BULLETS_MID_POSITION >= mNumberOfPages) {
												relativePressedButton = mNumberOfPagingButtons
														- (mNumberOfPages - mCurrentPageIndex);
											} else {
												relativePressedButton = PAGE_BULLETS_MID_POSITION;
											}
										}

										int diff = buttonNum
												- relativePressedButton;

										// A click on the already active bullet leaves the page
										// unchanged and skips the redraw.
										if (diff != 0) {
											mCurrentPageIndex += diff;

											// Update view only if another
											// bullet than the active one
											// was clicked
											updatePage();
										}
									}
								});

					}

					// Set paging listeners for buttons
					backPagingBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							pagingBack();
						}
					});

					forwardPagingBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							pagingForward();
						}
					});

					// Start on the page of the requested game
					mCurrentPageIndex = getCategoryGamePosition();

					// Draws the starting page, which fills game, views and bullets for that index.
					updatePage();
				}
			}
		}
	}

	/**
	 * Stops at the first game. A back request there does nothing.
	 */
	protected void pagingBack() {
		if (mCurrentPageIndex > 0) {
			mCurrentPageIndex--;
			updatePage();
		}
	}

	/**
	 * Stops at the last game, index mNumberOfPages - 1.
	 */
	protected void pagingForward() {
		if (mCurrentPageIndex < (mNumberOfPages - 1)) {
			mCurrentPageIndex++;
			updatePage();
		}
	}

	/**
	 * The detector only observes the event. It is always passed on to super, so a swipe still
	 * reaches the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		if (!excludeFromDispatchTouchEvent(me)) {
			this.detector.onTouchEvent(me);
		}
		return super.dispatchTouchEvent(me);

	}

	/**
	 * Enables to add exclude items, from detector
	 * 
	 * @param ev
	 * @return true if event is not intercepted by detector
	 */
	public boolean excludeFromDispatchTouchEvent(MotionEvent ev) {
		// The default excludes nothing. Subclasses return true for events that must not be treated
		// as swipes.
		return false;
	}

	@Override
	public void onSwipe(int direction) {

		switch (direction) {

		// A left swipe pages forward and a right swipe pages back; any other direction is ignored.
		case SimpleGestureFilter.SWIPE_LEFT:

			pagingForward();

			break;
		case SimpleGestureFilter.SWIPE_RIGHT:

			pagingBack();

			break;

		}
	}

	/**
	 * Double taps reported by the detector are ignored.
	 */
	@Override
	public void onDoubleTap() {
	}

	/**
	 * The usage log uses the parameter's id, while the URL is read from the game field. In
	 * onCreate both refer to the same object.
	 */
	protected void clickOnFreeGame(DTOGame freeGame) {

		String gameId = freeGame.getGameId();

		// free usage loggings
		Model.getInstance().logFreeUsage(gameId);

		String u = game.getStoreName();
		Log.d(TAG, "clickOnFreeGame. Id=" + gameId + " url:" + u);

		// An invalid URL is only logged. Nothing opens, and onCreate still finishes the activity
		// afterwards.
		if (!URLUtil.isValidUrl(u)) {
			Log.e(TAG, "invalid url:" + u + " g:" + gameId);
		} else {

			// If the flag is "true", the URL opens through an ACTION_VIEW intent; if it is anything
			// else, it opens in WebViewActivity. Both use FLAG_ACTIVITY_NEW_TASK.
			if (getString(R.string.ACTIONBTN_EXTERNAL_BROWSER).equals("true")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				// go to the WebViewActivity to display the game

				WebViewActivity.setStartURL(u);
				Intent webViewIntnt = new Intent(this, WebViewActivity.class);
				webViewIntnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(webViewIntnt);

			}
		}
	}

	/**
	 * True only for a free game when DISPLAY_FREE_GAMES is not "true". Then the item page is
	 * skipped and the game opened directly.
	 */
	protected boolean goExternalDirectly(DTOGame game) {
		return (game.IsFree() &&
				!getString(R.string.DISPLAY_FREE_GAMES).equals("true"));
	}

	/**
	 * Position of the current game in its category
	 * 
	 * @return the position, or -1 if the game is not in the category
	 */
	private int getCategoryGamePosition() {
		// A linear scan for gameId in the category's id list. For ["a","b","c"] and "b" it stops
		// at 1.
		Vector<String> gameIdsVector = category.getGames();
		int i = 0;
		for (; i < gameIdsVector.size(); i++) {
			if (gameIdsVector.get(i).equals(gameId))
				break;
		}
		// Running off the end means no match, reported as -1.
		if (i >= gameIdsVector.size()) {
			i = -1;
		}

		return i;
	}

	/**
	 * Rebuilds the page for mCurrentPageIndex. Game, buttons, rating and text are refreshed first,
	 * then bullets and action state, then the subclass hook, then the name scroll check.
	 */
	private void updatePage() {
		// Pause possible scrolling game name

		if (isGameNameScrolling) {
			isGameNameScrolling = false;
			mFullGameName.pauseScroll();
		}

		// The index must be within the category list, since elementAt throws for an out-of-range
		// index.
		gameId = category.getGames().elementAt(mCurrentPageIndex);

		System.out.println("getIntent().getStringExtra(GAME_ID): "
				+ (gameId == null ? "?" : gameId));

		// Add event listener for generic action button
		actionButton = (Button) findViewById(R.id.download_button);
		// Each call installs a fresh listener on the same button, replacing the previous one.
		actionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				actionButtonPressed();
			}
		});

		// Null when the catalog lacks this id. The blocks below guard on null for the per-game
		// views.
		game = catalog.getGameById(gameId);

		// Facebook button is active only if the game has a Facebook url
		final boolean displayGameWebSiteLink = game == null ? false : (game
				.getFBUrl() != null && !game.getFBUrl().equals(""));
		// The button is always clickable. Without a Facebook URL it shows the disabled drawable
		// and its click does nothing.
		btnFacebook = (Button) findViewById(R.id.btnFacebook);

		// Set up facebook button
		if (mIsXlargeScreen) {
			btnFacebook
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(
											displayGameWebSiteLink ? R.drawable.facebook_button_l
													: R.drawable.facebook_button_disable_l),
							null, null, null);
		} else {
			btnFacebook
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(
											displayGameWebSiteLink ? R.drawable.facebook_button
													: R.drawable.facebook_button_disable),
							null, null, null);
		}
		btnFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The flag is captured for this page, so a later page change installs a new
				// listener with its own value.
				if (displayGameWebSiteLink) {

					// Check if user is roaming, display a message if roaming
					if (Model.getInstance().isRoaming()) {
						model.logError(4, game.getGameId());
						model.showErrorDialog(ItemPageBase.this,
								R.string.error_4, false);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(game.getFBUrl()));
						startActivity(i);
					}
				}
			}
		});

		// The like state resets on every page, so each game can be liked once per visit.
		fbLiked = false;

		facebookLikeButton = (ImageButton) findViewById(R.id.facebookLikeButton);
		// Without a game the like button cannot be used.
		facebookLikeButton.setEnabled(game != null);
		if (mIsXlargeScreen) {
			facebookLikeButton.setImageResource(R.drawable.facebook_like_button_l);
		} else {
			facebookLikeButton
					.setImageResource(R.drawable.facebook_like_button);
		}

		facebookLikeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// When USE_WHP_NOT_FB is "true", every click shares and fbLiked is neither checked
				// nor set.
				if(getString(R.string.USE_WHP_NOT_FB).equals("true")){
					model.doWhpShare(ItemPageBase.this, game.getGameId());
					
				}
				else{
					// After one successful like on this page, further clicks are ignored.
					if (fbLiked)
						return;

					// Check if user is roaming, display a message if roaming
					if (Model.getInstance().isRoaming()) {
						model.logError(4, game.getGameId());
						model.showErrorDialog(ItemPageBase.this,
								R.string.error_4, false);
					} else {
						// Set and disabled before the login and post start, so a second click
						// cannot post twice.
						fbLiked = true;

						if (mIsXlargeScreen) {
							facebookLikeButton
									.setImageResource(R.drawable.youliked_l);
						} else {
							facebookLikeButton
									.setImageResource(R.drawable.youliked);
						}
						facebookLikeButton.setEnabled(false);
						model.fbLogic.doLoginAndPost(ItemPageBase.this,
								game.getGameId());
					}
				}

			}
		});

		// These hooks run even when game is null, so subclasses must handle a null game.
		displayYouTube(game);
		displayReview(game);
		displayGameWebSite(game);

		if (game != null) {

			ImageView myImageView = (ImageView) findViewById(R.id.game_thumbnail);
			myImageView.setImageBitmap(model.getImageLoader().getIconBitmap(
					this, catalog.getGameImageUrl(game)));

			mFullGameName = (CustomAutoScrollTextView) findViewById(R.id.game_name_txt_view);
			mFullGameName.setText(game.getLongName());
			mFullGameName.getVisibility();

			int myRating = game.getRating();
			RatingBar gameRatingBar = (RatingBar) findViewById(R.id.game_rating_bar);
			// The rating is set from an int, so the bar shows whole stars only.
			gameRatingBar.setRating(myRating);
			gameRatingBar.setEnabled(true);
			gameRatingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(final RatingBar ratingBar,
						float rating, boolean fromUser) {
					if (fromUser) {
						// The bar stays disabled until an error re-enables it. After success it
						// stays locked until updatePage enables it for the next page.
						ratingBar.setEnabled(false);
						// The float is truncated to a whole number, so 3.5 stars is sent as 3.
						model.rateGame(game.getGameId(), (int) rating,
								new BaseRequestListener() {
									@Override
									public void onComplete(int code, String msg) {
										// The toast is posted to the UI thread because the request
										// listener is called from another thread.
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														ItemPageBase.this,
														R.string.rating_sent,
														Toast.LENGTH_LONG)
														.show();

											}
										});
									}

									@Override
									public void onIOException(IOException e) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ratingBar.setEnabled(true);
											}
										});
										ErrorDialog errorDialog = new ErrorDialog(
												ItemPageBase.this);
										Model.getInstance().logError(1,
												game.getGameId());
										errorDialog
												.setMessage(getString(R.string.error_1));
										errorDialog.show();
									}

									@Override
									public void onServerError(final Exception e) {
										// Called from the rating thread: the dialog is made on the UI thread
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ratingBar.setEnabled(true);
										ErrorDialog errorDialog = new ErrorDialog(
												ItemPageBase.this);
										Model.getInstance().logError(3,
												game.getGameId());
										errorDialog
												.setMessage(getString(R.string.error_3)
														+ " ("
														+ e.getMessage() + ")");
										errorDialog.show();
											}
										});
									}
								});
					}
				}
			});

			TextView myTextView = (TextView) findViewById(R.id.game_rating_txt_view);
			
			// The rating count is shown in parentheses, for example "(42)".
			String tempStr = "(" + game.getRatingNum() + ")";
			myTextView.setText(tempStr);

			TextView tv = (TextView) this.findViewById(R.id.installs_text);

			int nd = game.getDownloads();
			// Grouped or plain download text, chosen by a string resource flag.
			tempStr = converDownloadsToString(nd);
			tv.setText(tempStr);

			TextView textView = (TextView) findViewById(R.id.game_description_text_view);
			tempStr = game.getDescription();
			textView.setText(tempStr);

			// An empty or null description hides its view instead of showing a blank area.
			if (tempStr == null || tempStr.equals("")) {
				textView.setVisibility(View.GONE);
			}

			// by default select first screen shoot
			setScreenshotIndex(0);

		}
		
		// Prepare paging views

		mNumberOfPages = category.getGames().size();
		// With 12 games this is 5, and with 2 games it is 2.
		mNumberOfPagingButtons = Math.min(mNumberOfPages, mPagingView.length);

		// check mCurrentPageIndex
		if (mCurrentPageIndex >= mNumberOfPages)
			mCurrentPageIndex = mNumberOfPages;

		// prepare buttons for update
		for (int i = 0; i < mNumberOfPages
				&& i < mNumberOfPagingButtons; i++) {
			// Only the first mNumberOfPagingButtons bullets are reset and shown. Higher bullets
			// keep whatever visibility they already had.
			mPagingView[i].setVisibility(View.VISIBLE);
			mPagingView[i].setBackgroundDrawable(getResources().getDrawable(
					R.drawable.mid_bullet_inactive));
			mPagingView[i].setText("");
		}

		// Mark active page

		if (mCurrentPageIndex <= PAGE_BULLETS_MID_POSITION) {
			// Near the start, the bullet slot equals the index. Index 1 lights slot 1 with the
			// text "2".
			mPagingView[mCurrentPageIndex].setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.mid_bullet_active));
			mPagingView[mCurrentPageIndex].setText("" + (mCurrentPageIndex + 1));

		} else {

			if (mCurrentPageIndex + PAGE_BULLETS_MID_POSITION >= mNumberOfPages) {
				// Near the end, the active page sits at slot buttons-(pages-index). With 10 pages
				// at index 9, that is 5-1 = slot 4, showing "10".
				mPagingView[mNumberOfPagingButtons
						- (mNumberOfPages - mCurrentPageIndex)]
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.mid_bullet_active));

				mPagingView[mNumberOfPagingButtons
						- (mNumberOfPages - mCurrentPageIndex)]
						.setText("" + (mCurrentPageIndex + 1));
			} else {

				// Otherwise the active page sits on the middle bullet. With 10 pages at index 5,
				// slot 2 shows "6".
				mPagingView[PAGE_BULLETS_MID_POSITION].setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.mid_bullet_active));
				mPagingView[PAGE_BULLETS_MID_POSITION].setText(""
						+ (mCurrentPageIndex + 1));
			}
		}

		if (game != null) {
			// The model's install state for the game is handed to the subclass to style the action
			// button.
			int state = model.getAPKstate("", game.getGameId());
			updateActionButton(state);
		}

		// Runs after all base views are set, so subclasses can override them.
		updateItemPage();

		// The scroll check is re-armed for the new name.
		resumeScrollingGameName();

	}

	/**
	 * Lets subclasses update the item page views
	 */
	protected abstract void updateItemPage();

	protected abstract void updateViewBegin(DTOGame game);

	/**
	 * 
	 * Set this from child
	 * 
	 * @param state
	 */
	protected abstract void updateActionButton(int state);

	protected abstract void displayYouTube(DTOGame game);

	protected abstract void displayReview(DTOGame game);

	protected abstract void displayGameWebSite(DTOGame game);

	protected abstract void setScreenshotIndex(int galleryPos);

	protected abstract void actionButtonPressed();

	/**
	 * Text for the number of downloads, shown as a download group when
	 * DOWNLOADS_AS_GROUPS is "true", otherwise as the plain number.
	 * 
	 * @param nd
	 * @return String for downloads
	 */
	private String converDownloadsToString(int nd) {
		// downloads
		String offsetString_downloads;
		// When DOWNLOADS_AS_GROUPS is "true", a range label replaces the exact count. Both forms
		// get the installs_many suffix.
		if (getString(R.string.DOWNLOADS_AS_GROUPS).equals("true")) {

			offsetString_downloads = converDownloadsToGroup(nd) + " "
					+ getString(R.string.installs_many);
		} else {

			offsetString_downloads = nd + " "
					+ getString(R.string.installs_many);
		}
		return offsetString_downloads;
	}

	/**
	 * The thresholds are checked from the top down and the first match wins. For example, 75000
	 * passes 49999 and gets group_3, 5000 gets group_1, and 4999, 0 or a negative number fall to
	 * group_0.
	 */
	private String converDownloadsToGroup(int nd) {
		if (nd > 99999999) {
			return getString(R.string.download_group_10);
		} else if (nd > 49999999) {
			return getString(R.string.download_group_9);
		} else if (nd > 9999999) {
			return getString(R.string.download_group_8);
		} else if (nd > 4999999) {
			return getString(R.string.download_group_7);
		} else if (nd > 999999) {
			return getString(R.string.download_group_6);
		} else if (nd > 499999) {
			return getString(R.string.download_group_5);
		} else if (nd > 99999) {
			return getString(R.string.download_group_4);
		} else if (nd > 49999) {
			return getString(R.string.download_group_3);
		} else if (nd > 9999) {
			return getString(R.string.download_group_2);
		} else if (nd > 4999) {
			return getString(R.string.download_group_1);
		}
		return getString(R.string.download_group_0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks whether the name needs scrolling each time the page comes back to the front.
		resumeScrollingGameName();

	}

	/**
	 * Stops any running scroll, then measures after a 500 ms delay, once layout has given the view
	 * its width. mFullGameName must already be set, which happens only when updatePage found a
	 * game.
	 */
	private void resumeScrollingGameName() {
		if (isGameNameScrolling) {
			isGameNameScrolling = false;
			mFullGameName.pauseScroll();
		}

		// Scroll the game name only if it does not fit in its view
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int viewLenght = mFullGameName.getWidth();
				int gameNameLenght = (int) mFullGameName.getPaint()
						.measureText((String) mFullGameName.getText());
				// The name scrolls only when it is wider than its view. For example, 420 px of
				// text in a 300 px view starts scrolling, while 250 px does not.
				if (viewLenght < gameNameLenght) {
					isGameNameScrolling = true;
					mFullGameName.startScroll();
				}
			}
		}, 500);

	}

	@Override
	protected void onPause() {
		// The scroll is stopped before the activity pauses. onResume starts it again if still
		// needed.
		if (isGameNameScrolling) {
			isGameNameScrolling = false;
			mFullGameName.pauseScroll();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stop listening for changes of the installed apps
		model.removeMyAppsListener(this);

	}

	/**
	 * Refresh the action button when the installed apps change
	 */
	@Override
	public void handleMyAppsChanged(boolean isStateChanged,
			boolean isNumberOfGamesChanged) {
		// Both change flags are ignored. The action button is recomputed from the current state on
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// UI thread context -- ok
				if (game == null)
					return;
				int state = model.getAPKstate("", game.getGameId());
				updateActionButton(state);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

		switch (requestCode) {

		// Facebook stuff
		case FacebookLogic.AUTHORIZE_REQUEST_CODE:
			// This request code belongs to the Facebook login flow and is passed to fbLogic as is.
			model.fbLogic.authorizeCallback(requestCode, resultCode, data);
			break;

		// Any other request waits 500 ms on this thread before reading the game's install state.
		// When the model reports state 4, the user is moved to MyGamesPage and this page closes.
		default:
				// wait
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception at " + getClass() + " got: "
							+ e.getMessage());
				}

				if (model.getAPKstate("", game.getGameId()) == 4) {
					Intent intent = new Intent(this, MyGamesPage.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			
			break;
		}
	}

	/**
	 * An empty query does nothing. A non-empty one opens SearchPage, with this page left on the
	 * stack.
	 */
	private void performSearch() {
		String query = mSearchField.getText().toString();

		if (!TextUtils.isEmpty(query)) {
			Intent intent = new Intent(ItemPageBase.this, SearchPage.class);
			intent.putExtra("search_key", query);// pass text to search
			startActivity(intent);
		}
	}

	/**
	 * Returns null for any id except the posting dialog, which is created here for showDialog
	 * calls using that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case FacebookLogic.POSTING_DIALOG:
			// This id is the indeterminate, cancellable wait dialog for Facebook posting; any
			// other id returns null.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.fb_posting_wait));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;

		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each branch only opens a dialog or activity. The result of super is returned in every
		// case.
		switch (item.getItemId()) {
		case ABOUT:
			InfoDialog infoDialog = new InfoDialog(this);
			String strInfoMsg = getString(R.string.string_about_message) + " "
					+ Model.getInstance().getApplicationVersion() + " ("
					+ Utils.getDeviceName() + ")";
			infoDialog.setMessage(strInfoMsg);
			infoDialog.show();
			break;
		case UNSUBSCRIBE:

			final InfoDialog infoDialog2 = new InfoDialog(this);
			infoDialog2.setMessage(getString(R.string.string_unsubscribe_message));

			// The positive button dismisses the dialog whether or not the unsubscribe page could
			// be opened.
			infoDialog2.setButton(Dialog.BUTTON_POSITIVE,
					R.drawable.unregister, new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Launch unsubscribe web page in the browser,
							// unless the user is roaming
							if (Model.getInstance().isRoaming()) {
								Model.getInstance().showErrorDialog(
										ItemPageBase.this, R.string.error_4,
										false);
							} else {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri
										.parse(getString(R.string.UNSUBSCRIBE_URL)));
								startActivity(i);
							}
							infoDialog2.dismiss();
						}
					});
			infoDialog2.show();
			break;

		case TNC:
			InfoDialogRTL infoDialog3 = new InfoDialogRTL(this);
			infoDialog3.setTitle(getString(R.string.TnC_title));
			infoDialog3.setMessage(Model.getInstance().getCatalog().getTnC()
					.getTerms());
			infoDialog3.show();
			break;
		case INTRO:
			Intent i = new Intent(this, DisplayOnceActivity.class);
			i.putExtra("KEY_SPLASH_TYPE", "IntroMenu");
			startActivity(i);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// no menu while the model hides menus
		if (!model.hideMenus()) {
			// The menu is rebuilt from scratch each time it is prepared, so the conditional items
			// follow the current settings.
			menu.clear();
			menu.add(0, ABOUT, 0, getString(R.string.string_about)).setIcon(
					R.drawable.info);
			if (Model.getInstance().displaySettings()) {
				menu.add(0, UNSUBSCRIBE, 0,
						getString(R.string.string_unsubscribe)).setIcon(
						R.drawable.settings);
			}
			// The TNC item appears only when the terms are not offered through the title logo.
			if (getString(R.string.TNC_ON_TITLE).equals("false")) {
				menu.add(0, TNC, 0, getString(R.string.string_tnc_menu))
						.setIcon(R.drawable.tnc);
			}
			menu.add(0, INTRO, 0, getString(R.string.string_intro_menu))
					.setIcon(R.drawable.intro);

			return super.onPrepareOptionsMenu(menu);
		}
		// Returning false keeps the menu from being shown while the model hides menus.
		return false;
	}
}
