/*
 * Holds the app-wide state behind the store screens: the game catalog, the player layout, the
 * license and the state of each game's APK. Each part is saved to SharedPreferences and restored
 * in init. Content arrives in steps: downloadContent starts AYCEContentDownloadService for one
 * step, and a Handler advances contentState on each reply until CONTENT_STATE_GOT_ALL. The daily
 * refresh runs the same steps on newContentState, stores its results under "new" keys, and
 * updateCatalog swaps them in. Licenses are requested with signed, encrypted tokens and checked
 * against the device clock before runApk launches a game, while play time and errors are counted
 * per GMT day for sendUsage.
 */
package com.velviren.model;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.velviren.GCMIntentService;
import com.velviren.GCMIntentService.NotifyRegStatus;
import com.velviren.ItemPageFree;
import com.velviren.ItemPageYT;
import com.velviren.R;
import com.velviren.SplashActivity;
import com.velviren.WebViewActivity;
import com.velviren.application.Base64;
import com.velviren.application.InstallID;
import com.velviren.application.Notify;
import com.velviren.application.Utils;
import com.velviren.customfont.CustomDialog;
import com.velviren.customfont.ErrorDialog;
import com.velviren.facebook.FacebookLogic;
import com.velviren.model.data.APKInfo;
import com.velviren.model.data.catalog.DTOCatalog;
import com.velviren.model.data.catalog.DTOCategory;
import com.velviren.model.data.catalog.DTODevice;
import com.velviren.model.data.catalog.DTOGame;
import com.velviren.model.data.catalog.DTOHeader;
import com.velviren.model.data.catalog.DTOProduct;
import com.velviren.model.data.layout.DTOLCategory;
import com.velviren.model.data.layout.DTOLGalleryItem;
import com.velviren.model.data.layout.DTOLGameBanner;
import com.velviren.model.data.layout.DTOLGrid;
import com.velviren.model.data.layout.DTOLGridLine;
import com.velviren.model.data.layout.DTOLLayout;
import com.velviren.model.data.layout.DTOLPlayerLayout;
import com.velviren.model.data.license.DTOUAYCELicense;
import com.velviren.model.data.license.DTOUGetAYCELicenseRequest;
import com.velviren.model.data.license.DTOUGetAYCELicenseResponse;
import com.velviren.model.data.license.DTOURAYCEReqToken;
import com.velviren.model.data.license.DTOURegiterAYCERequest;
import com.velviren.model.data.license.DTOURegiterAYCEResponse;
import com.velviren.model.data.notify.DTONotMgs;
import com.velviren.model.data.notify.DTONotReg;
import com.velviren.model.data.usage.DTOEr;
import com.velviren.model.data.usage.DTOSn;
import com.velviren.model.data.usage.DTOSnRcd;
import com.velviren.model.data.usage.DTOUStResp;
import com.velviren.model.data.usage.DTOUStRpt;
import com.velviren.model.gson.DateAdapter;
import com.velviren.model.imagecache.ImageLoader;
import com.velviren.payment.FORPaymentActivity;
import com.velviren.payment.PaymentStatusReceiver;
import com.velviren.watchdog.AYCEWatchdogService;
import com.velviren.watchdog.AYCEWatchdogStarter;
import com.velviren.watchdog.AYCEWatchdogTimer;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

/**
 * Reached only through getInstance. The constructor only builds the Gson, so init(Context) must be
 * called once before any method that reads appContext, the preferences or the system services.
 */
public class Model {

	private static final String TAG = "Model";

	/**
	 * Called synchronously on the thread that called setAPKstate. isNormalStateChanged is true
	 * when the stored state value changed or the game was added. dirty is true when a game moved
	 * into or out of the absent group, states 0 and 6.
	 */
	public interface ListenerMyApps {
		public void handleMyAppsChanged(boolean isNormalStateChanged, boolean dirty);
	}

	/**
	 * Receives the service's errorCode after every reply in the first-run chain, 0 on success. It
	 * also receives 0 from the loader thread when saved content is already complete. The daily
	 * refresh never calls it.
	 */
	public interface ListenerContent {
		public void handleContentChanged(int errorCode);
	}
	
	/**
	 * Fired from a fresh background thread by onFORPaymentOK, always with
	 * PaymentStatusReceiver.PAYMENT_OK as resultCode.
	 */
	public interface ListenerFORPayment {
		public void handlePaymentOK(int resultCode, String uid ,String pid, String sid);
	}
	/**
	 * Category for every EasyTracker event sent from here. init replaces this default with "AYCE_"
	 * plus the SERVICE_ID string, so only events sent before init use "/AYCE".
	 */
	private String trackEventCategory = "/AYCE";

	public String getTrackEventCategory() {
		return trackEventCategory;
	}

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static Model instance = null;

	/**
	 * Names of the preference files: raw catalog and layout JSON, settings and content state, the
	 * signed license with its timestamp, usage totals keyed "day,package", and error counts keyed
	 * "day,errorId,gameId".
	 */
	public static final String AYCE_CATALOG = "AYCE_CATALOG";
	public static final String AYCE_PREFS = "AYCE_PREFS";
	public static final String AYCE_LICENSE = "AYCE_LICENSE";
	public static final String AYCE_USAGE_LOGS = "AYCE_USAGE_LOGS";
	public static final String AYCE_ERROR_LOGS = "AYCE_ERROR_LOGS";
	public static final String AYCE_USAGE_TRACKER = "AYCE_USAGE_TRACKER";
	/**
	 * Prefix of the pseudo package names that logFreeUsage writes ("aycefree." + gameId).
	 * generateUsageReport recognizes it and reports the part after the dot as the game id.
	 */
	public static final String AYCE_FREE_GAME_PCKGID = "aycefree";
	/**
	 * Intent extra keys read by AYCEApkDownloadService for the game and its download URL.
	 */
	public static final String GAME_ID = "gameID";
	public static final String APK_URL = "apkUrl";
	/**
	 * One minute. setWatchdogTimer sets a single RTC_WAKEUP alarm this far ahead, not a repeating
	 * alarm.
	 */
	public static final long WATCHDOG_REPEAT_TIME = 60 * 1000;
	/**
	 * Results of getApplicationVersionStatus: nothing to do, a newer player that has not been
	 * announced yet, or a player below the catalog's minimum version.
	 */
	public static final int UPGARDE_STATUS_OK = 0;
	public static final int UPGARDE_STATUS_UPGRADE_AVAILABLE = 1;
	public static final int UPGARDE_STATUS_MUST_UPGRADE = 2;

	/**
	 * The signature that signMessage returns for a usage report must be exactly this many
	 * characters, or sendUsage returns without posting and the logs stay for the next try.
	 */
	private static int nsignatureExpectedLen = 172;
	/**
	 * sendUsage compares the length of the Base64 report with this value and logs an error when it
	 * is larger.
	 */
	private static int nMaxUsageRptLen = 76800;

	private Context appContext;
	public InputMethodManager inputManager;
	/**
	 * deviceId comes from the telephony service. deviceId2 ends up either empty or an encrypted
	 * Base64 value, depending on SEND_ID2_HEADER (see init). androidId is
	 * Settings.Secure.ANDROID_ID. isLicenseValid compares deviceId and androidId with the
	 * license's I1 and I2.
	 */
	public String deviceId;
	public String deviceId2;
	public String androidId;
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	public FacebookLogic fbLogic = null;
	private ImageLoader imageLoader;
	/**
	 * catalog and playerLayout are what the screens read. newCatalog and newPlayerLayout hold what
	 * the daily refresh fetched until updateCatalog swaps it in.
	 */
	private DTOCatalog catalog;
	private DTOCatalog newCatalog;
	private DTOLPlayerLayout playerLayout;
	private DTOLPlayerLayout newPlayerLayout;
	/**
	 * Progress of the two download chains, using the CONTENT_STATE_* values. contentState is saved
	 * under a key that includes SERVICE_ID; newContentState is saved under "newContentState".
	 */
	private int contentState;
	private int newContentState;
	private DTODevice deviceInfo;
	private DTOUAYCELicense license;
	/**
	 * Highest player version already announced, so getApplicationVersionStatus returns
	 * UPGRADE_AVAILABLE only once for each new version.
	 */
	private int lastAvailableVersion = 0;
	/**
	 * Never changed in this class, so catalog and layout requests always send isMobile=true.
	 */
	private boolean isMobile = true;
	public boolean facebookServicePosted = false;

	/**
	 * Steps of the download chain, in order. Each value means the step it names has finished, and
	 * downloadContent uses it to pick the next request.
	 */
	public static final int CONTENT_STATE_GOT_NONE = 0;
	public static final int CONTENT_STATE_GOT_DEVICEINFO = 1;
	public static final int CONTENT_STATE_GOT_CATALOG = 2;
	public static final int CONTENT_STATE_GOT_INITIAL = 3;
	public static final int CONTENT_STATE_GOT_ALL = 4;
	
	/**
	 * getInitialImageListToDownload stops reading a layout's grid at the first line whose index
	 * reaches this value.
	 */
	public static final int MAX_LINES_IN_GRID = 15;
	public static final int MAX_VISIBLE_COLUMNS_IN_GRID = 3;
	public static final int NUM_CATEGORIES_IN_HOMESCREEN = 15;

	/**
	 * Written by the loader thread and by the reply handlers, and read from other threads.
	 * volatile makes each write visible to the other threads.
	 */
	private volatile boolean isAppLoading = false;
	private volatile boolean isDownloadAllow = true;
	/**
	 * Set when the daily refresh has finished every step. updateCatalog clears it and moves the
	 * staged content into place.
	 */
	private boolean hasNewContent = false;
	/**
	 * GID placed in usage reports when no license is held and InstallID.id throws.
	 */
	protected static final String DEFAULT_GID = "0000DEDE83049D5DD7D2445D89F67C4294F59F8D";
	/**
	 * The values that the download service returned with the last stored catalog and layout. They
	 * go back to the service with the next catalog request.
	 */
	private String catalogLastModified = "";
	private String layoutLastModified = "";
	/**
	 * Time of the last finished content fetch. getNewContent refreshes only when more than a day
	 * has passed since then.
	 */
	private long lastContentUpdate = 0;
	/**
	 * Per-game APK state list. Every access here locks on the Vector itself. setAPKstate saves it
	 * as JSON under "myApps" after each change.
	 */
	private Vector<APKInfo> myApps;
	/**
	 * Base preference keys. The three getters below add SERVICE_ID, so each service keeps its own
	 * content state and its own last-modified values.
	 */
	private static final String CONTENT_STATE_PREF_NAME_ = "contentStateEx7";
	private static final String CATALOG_LAST_MODIFIED_PARAM_NAME_ = "catalogLastModifiedEx7";
	private static final String LAYOUT_LAST_MODIFIED_PARAM_NAME_ = "layoutLastModifiedEx7";
	private static final String PROPERTY_IMSI = "gsm.sim.imsi";

	/**
	 * The copy-on-write list lets the loader thread walk the content listeners while screens add
	 * or remove themselves without a ConcurrentModificationException.
	 */
	private List<ListenerMyApps> listenersMyApps = new ArrayList<ListenerMyApps>();
	private List<ListenerContent> listenersContent = new CopyOnWriteArrayList<ListenerContent>();
	private List<ListenerFORPayment> listenersFORPayment = new ArrayList<ListenerFORPayment>();

	/**
	 * One parser for catalog, layout, license, report and notify JSON. Every Date field goes
	 * through DateAdapter.
	 */
	private Gson gson;
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public DTOCatalog getCatalog() {
		return catalog;
	}

	public DTOLPlayerLayout getPlayerLayout() {
		return playerLayout;
	}

	/**
	 * Creates the instance under the class lock. If the constructor throws, the exception is
	 * logged and null is returned; a later call tries again.
	 */
	public static synchronized Model getInstance() {
		Model ret = null;
		try {
			if (Model.instance == null)
				Model.instance = new Model();
			ret = Model.instance;
		} catch (Exception e) {
			Log.e("AYCE", "Fatal null");
		}
		return ret;
	}

	protected Model() {
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.registerTypeAdapter(Date.class, new DateAdapter());
		gson = gsonb.create();
	}

	/**
	 * For example, with SERVICE_ID "12" the key becomes "contentStateEx712". The two getters below
	 * build their keys the same way.
	 */
	private String getCONTENT_STATE_PREF_NAME()
	{
		String srvId = appContext.getString(R.string.SERVICE_ID);
		// Append the Service ID to the pref name
		String s = CONTENT_STATE_PREF_NAME_ + srvId;
		return s;
	}
	
	private String getCATALOG_LAST_MODIFIED_PARAM_NAME()
	{
		String srvId = appContext.getString(R.string.SERVICE_ID);
		// Append the Service ID to the pref name
		String s = CATALOG_LAST_MODIFIED_PARAM_NAME_ + srvId;
		return s;
	}
	
	private String getLAYOUT_LAST_MODIFIED_PARAM_NAME()
	{
		String srvId = appContext.getString(R.string.SERVICE_ID);
		// Append the Service ID to the pref name
		String s = LAYOUT_LAST_MODIFIED_PARAM_NAME_ + srvId;
		return s;
	}
	
	/**
	 * Must run once, before loadAppDataInBackground or any other call. It keeps the context for
	 * the life of the singleton, reads the device ids, restores the saved state, fills in default
	 * license dialog texts and checks the stored license.
	 */
	public void init(Context context) {
		appContext = context;
		trackEventCategory = "AYCE_" + appContext.getString(R.string.SERVICE_ID);
		Utils.init(appContext);
		// Added to the subscriber id before encryption, so the encrypted deviceId2 differs on
		// every launch.
		String randomId = UUID.randomUUID().toString();
		inputManager = (InputMethodManager) appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		connectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyManager.getDeviceId();
		try {
			// A missing or empty subscriber id becomes "NA" before it is encrypted.
			deviceId2 = telephonyManager.getSubscriberId();
			if (deviceId2 == null || deviceId2.equals("")) // Invalid SIM
				deviceId2 = "NA";
			int i = 0;
			// When SEND_ID2_HEADER is anything other than "true", the division is skipped and
			// deviceId2 stays empty, so nothing is encrypted.
			if (appContext.getString(R.string.SEND_ID2_HEADER).equals("true"))
				i = deviceId2.length()/0; // Deliberately jumps to the encryption below
			else
				deviceId2 = "";
		} catch (ArithmeticException e1) {
			// Entered only through the ArithmeticException above. The subscriber id plus randomId
			// is encrypted and Base64-encoded. deviceId2 is "NA" only when UTF-8 encoding is not
			// supported.
			try {
				byte[] buf = DRMHelper.getInstance().encrypt((deviceId2+randomId).getBytes("UTF-8"));
				// encode to Base64 without line wrapping
				deviceId2 = Base64.encodeToString(buf, 2);
			} catch (UnsupportedEncodingException e) {
				deviceId2 = "NA";
			}
		}
		androidId = Settings.Secure.getString(
				appContext.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		imageLoader = new ImageLoader(appContext);

		SharedPreferences settingsPrefs = appContext.getSharedPreferences(
				AYCE_PREFS, Context.MODE_PRIVATE);
		// A key saved earlier with another type throws ClassCastException. The catch resets all
		// three values to "nothing downloaded", so the chain starts again from device info.
		try {
			contentState = settingsPrefs.getInt(getCONTENT_STATE_PREF_NAME(), CONTENT_STATE_GOT_NONE);
			newContentState = settingsPrefs.getInt("newContentState",
					CONTENT_STATE_GOT_NONE);
			hasNewContent = settingsPrefs.getBoolean("hasNewContent", false);
		} catch (ClassCastException e) {
			System.out.println("ERROR: Failed to read content state - clear it ...");
			contentState = CONTENT_STATE_GOT_NONE;
			newContentState = CONTENT_STATE_GOT_NONE;
			hasNewContent = false;
		}
		try {
			catalogLastModified = settingsPrefs.getString(getCATALOG_LAST_MODIFIED_PARAM_NAME(), "");
			layoutLastModified = settingsPrefs.getString(getLAYOUT_LAST_MODIFIED_PARAM_NAME(), "");
		} catch (ClassCastException e) {
			System.out.println("zero Last Modified values...");
			catalogLastModified = "";
			layoutLastModified = "";
		}
		
			// When the key is missing, the current time is used, so the first daily refresh comes
			// a full day after the first launch.
			lastContentUpdate = settingsPrefs.getLong("lastContentUpdate",
					System.currentTimeMillis());
		
		facebookServicePosted = settingsPrefs.getBoolean("facebookServicePosted", false);
		lastAvailableVersion = settingsPrefs.getInt("lastAvailableVersion", 0);
		// Both calls rebuild objects from JSON cached under these keys. An empty "myApps" entry
		// gives a new, empty Vector.
		deviceInfo = processDeviceInfoJson(settingsPrefs.getString("deviceInfoResult", ""));
		myApps = processMyAppsJson(settingsPrefs.getString("myApps", ""));
		
		// A stored notify registration id means an earlier registration was accepted by the notify
		// server. RegisterforNotifyIfRequired registers only while the status is UNREGISTERED.
		String regId = settingsPrefs.getString("NotifyId", "");
		if (regId.equals(""))
			notifyStatus = NotifyRegStatus.UNREGISTERED;
		else
			notifyStatus = NotifyRegStatus.REGISTERED;

		SharedPreferences licensePrefs = appContext.getSharedPreferences(
				AYCE_LICENSE, Context.MODE_WORLD_READABLE);
		lastSavedTimestamp = licensePrefs.getLong("lastSavedTimestamp", 0);
		String signedLicense;
		
		// On the first run, fills in the license dialog texts from resources, so these keys are
		// never empty afterwards.
		if (TextUtils.isEmpty(licensePrefs.getString("license_message", "")))
		{
			Editor e = licensePrefs.edit();
			e.putString("license_message", appContext.getString(R.string.license_invalid_message));
			e.putString("license_close", appContext.getString(R.string.license_invalid_close));
			e.commit();
		}

		// The stored license is used only if parseSignedLicense returns verified JSON. An empty or
		// unverified entry leaves license null, which makes hasLicense return false.
		signedLicense = licensePrefs.getString("license", "");
		String verifiedLicense = null;
		if (!TextUtils.isEmpty(signedLicense)) {
			verifiedLicense = DRMHelper.getInstance().parseSignedLicense(
					signedLicense);
		}
		license = processLicenseJson(verifiedLicense);
		System.out.println("contentState: " + contentState);
		fbLogic = new FacebookLogic(appContext);
	}

	/**
	 * Parses the cached JSON off the main thread. If content is complete, it tells the listeners;
	 * otherwise it resumes the download chain from the saved contentState. isAppLoading stays true
	 * until handlerInitialContent ends the chain, unless content was complete or downloads are not
	 * allowed.
	 */
	public void loadAppDataInBackground(Boolean bAllowDownload) {
		isAppLoading = true;
		isDownloadAllow = bAllowDownload;
		new Thread(new Runnable() {
			public void run() { 
				Boolean bClearApploadingFlag = false;
				SharedPreferences settingsCatalog = appContext.getSharedPreferences(
						AYCE_CATALOG, Context.MODE_PRIVATE);

				String catalogJsonString = settingsCatalog.getString(
						"savedCatalog", "");
				String playerLayoutJsonString = settingsCatalog.getString(
						"savedPlayerLayout", "");
				String newCatalogJsonString = settingsCatalog.getString(
						"newSavedCatalog", "");
				String newPlayerLayoutJsonString = settingsCatalog.getString(
						"newSavedPlayerLayout", "");

				catalog = processCatalogJson(catalogJsonString);
				playerLayout = processPlayerLayoutJson(playerLayoutJsonString);
				newCatalog = processCatalogJson(newCatalogJsonString);
				newPlayerLayout = processPlayerLayoutJson(newPlayerLayoutJsonString);
				
				// Content is complete, so any finished refresh is swapped in before the listeners
				// read the catalog.
				if (contentState == CONTENT_STATE_GOT_ALL) {
					// If we have some content - we got everything
					isAppLoading = false;
					
					updateCatalog();
					for (ListenerContent listenerContent : listenersContent) {
						listenerContent.handleContentChanged(0);
					}
				} else {
					// Resumes at the saved step. For example, contentState 2 (GOT_CATALOG)
					// requests the initial images, using the catalog and layout just parsed from
					// the cache.
					if (isDownloadAllow) {
						// Continue downloading from the current content state
						downloadContent(catalog, playerLayout, handlerInitialContent,
								contentState);
					}
					else
					{
						bClearApploadingFlag = true;
					}
				}
				// Runs in both branches, so notify registration is tried even while content is
				// still downloading.
				RegisterforNotifyIfRequired();
				// Cleared only after the registration call above has returned.
				if (bClearApploadingFlag)
					isAppLoading = false;

			}
		}).start();
	}
	
	/**
	 * The status becomes REGISTERING before register is called, so a second call while
	 * registration is pending does nothing. Only RegisterNotify later moves it to REGISTERED.
	 */
	private void RegisterforNotifyIfRequired()
	{
		// make sure we are registered for notify BG  
		if (getInstance().getNotifyRegStatus() == NotifyRegStatus.UNREGISTERED) {
			try {
				getInstance().setNotifyRegStatus(NotifyRegStatus.REGISTERING);
				GCMIntentService.register(appContext, true);
			} catch (Exception exr) {
				Log.e(TAG, "GCM.Regiter error: " + exr);
			}
		}
	}

	/*
	 * Update catalog information in the background, continuing from the
	 * current new-content state. Runs at most once per day.
	 */
	public void getNewContent() {
		// Check every 24 hours when the app is alive.
		// Don't do it if nothing has been loaded yet.
		long cur = System.currentTimeMillis();
		// A stored time in the future, for example after the clock was set back, is reset to 0,
		// which lets the check below pass at once.
		if ( cur < lastContentUpdate ) // happens sometimes
			lastContentUpdate = 0;
		long timeSinceLastUpdate = System.currentTimeMillis()
				- lastContentUpdate;
		Log.d(TAG, "check [" + (timeSinceLastUpdate) + " | "
				+ (cur) + " | "+ lastContentUpdate+" |=> "+ (cur-lastContentUpdate)+ " | "+DateUtils.DAY_IN_MILLIS+ "]");
		// Needs a non-roaming connection, a first-run chain that got at least device info, and
		// more than DAY_IN_MILLIS (86,400,000 ms) since the last fetch. It resumes from
		// newContentState, so an interrupted refresh continues where it stopped.
		if (hasConnectivity() && contentState != CONTENT_STATE_GOT_NONE && timeSinceLastUpdate > DateUtils.DAY_IN_MILLIS) {
			Log.d(TAG, "getNewContent() [" + (timeSinceLastUpdate) + " | "
					+ (cur) + " | "+ lastContentUpdate+" |=> "+ (cur-lastContentUpdate)+ " | "+DateUtils.DAY_IN_MILLIS+ "]");
			downloadContent(newCatalog, newPlayerLayout,
					handlerNewContent, newContentState);
			RegisterforNotifyIfRequired();
		}
	}

	/**
	 * Sends the rating on a new thread. On HTTP 200 it updates the rating on the game's entry in
	 * myApps, if there is one, without saving the list, then calls onComplete(0, ""). Callbacks
	 * arrive on that thread, except the "No network" onIOException, which is called synchronously.
	 */
	public void rateGame(final String gameId, final int gameRating,
			final FWRequestListener listener) {
		if (hasConnectivity()) {
			Thread t = new Thread() {
				public void run() {
					String ratingUrl = appContext.getString(R.string.RATING_URL)
							+ "?" + "gameId=" + gameId + "&rate=" + gameRating;

					HttpResponse ratingResponse = null;
					try {
						ratingResponse = Utils.getURL(ratingUrl, null);
					} catch (IOException e) {
						Log.e(TAG,
								"IOException at " + getClass() + " got: "
										+ e.getMessage());
					}

					// Stays -1 when getURL threw, and that is the number passed to onServerError.
					int statusCode = -1;
					if (ratingResponse != null) {
						statusCode = ratingResponse.getStatusLine()
								.getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							Log.v(TAG, "Rating OK!");
							DTOGame game = catalog.getGameById(gameId);
							if (game != null) {
								// A probe with only the gameId set finds the matching stored
								// entry, as APKInfo's equality decides. The rating is then set on
								// that stored object.
								APKInfo apkInfo = new APKInfo("", game.getGameId(), 0, 0);
								synchronized (myApps) {
									if (myApps.contains(apkInfo)) {
										int location = myApps.indexOf(apkInfo);
										apkInfo = myApps.get(location);
										apkInfo.setRating(gameRating);
									}
								}
							}
							listener.onComplete(0, "");
						} else {
							Log.e(TAG, "Rating ERROR! [" + statusCode + "]");
							listener.onServerError(new Exception("" + statusCode));
						}
					} else {
						Log.e(TAG, "Rating IO ERROR! [" + statusCode + "]");
						listener.onServerError(new Exception("" + statusCode));
					}
				}
			};
			t.start();
		} else {
			listener.onIOException(new IOException("No network"));
		}
	}

	/**
	 * Starts AYCEApkDownloadService only from state 0 (unknown), 2 (download error) or 6 (didn't
	 * exist), per the table above setAPKstate; other states are only logged. The query is
	 * "?gameid=" + gameId + "&serviceId=" + SERVICE_ID, added to the catalog's APK server address.
	 */
	public void downloadApk(String apkUrl, String gameId) { 
		String baseUrl = catalog.getService().getApkServer();
		int apkState = getAPKstate("", gameId);
		if (apkState == 0 || apkState == 6 || apkState == 2) {
			Log.d(TAG, "Downloading APK...");
			EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "Download", 0);
			Intent apkDownloadService = new Intent(appContext,
					AYCEApkDownloadService.class);
			apkDownloadService.putExtra(APK_URL, baseUrl + "?" + "gameid="
					+ gameId + "&serviceId=" + appContext.getString(R.string.SERVICE_ID));	
			apkDownloadService.putExtra(GAME_ID, gameId);
			appContext.startService(apkDownloadService);
		} else {
			Log.e(TAG, "Unsupported APK state! [" + apkState + "]");
		}

	}

	/**
	 * Chooses an action from the game's APK state: states 2 and 3 are marked 6 without
	 * uninstalling anything, state 4 opens the system uninstall screen, and every other state only
	 * logs.
	 */
	public void removeApk(String gameId, Context context) { 
		int apkState = getAPKstate("", gameId);
		switch (apkState) {
		case 0:
			Log.e(TAG, "APK isn't installed (unknown)!");
			break;
		case 1:
			Log.e(TAG, "APK isn't installed! (pending download...)");
			break;
		case 2:
			setAPKstate("", gameId, 6, 0);
			break;
		case 3:
			Log.e(TAG, "APK isn't installed! (just downloaded, let's erase it)");
			setAPKstate("", gameId, 6, 0);
			break;

		case 4:
			Log.e(TAG, "APK installed, let's remove it!");
			EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "Remove", 0);
			// The APK file is stored in app-private storage with the gameId as its file name. The
			// archive info read from that file gives the package name to uninstall.
			String fullPathToAPK = context.getFileStreamPath(gameId)
					.toString();
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageArchiveInfo(fullPathToAPK, 0);
			if (packageInfo != null) {
				String packageName = packageInfo.packageName;
				Log.v(TAG, "packageName: " + packageName);
				Uri uriToRemove = Uri.fromParts("package", packageName, null);
				Intent intent = new Intent(Intent.ACTION_DELETE, uriToRemove);
				context.startActivity(intent);
			} else {
				Log.e(TAG,
						"Package info is null! (for gameId: " + gameId + ")");
				// Without package info from the file there is no package name to remove, so the
				// entry is simply marked 6.
				setAPKstate("", gameId, 6, 0);
			}
			break;
		case 5:
			Log.e(TAG, "APK already pending remove!");
			break;
		case 6:
			Log.e(TAG, "APK already removed!");
			break;

		default:
			break;
		}
	}

	/**
	 * Builds one service request for the step that follows contentState and starts
	 * AYCEContentDownloadService. The handlers expect each reply's message.what to be the
	 * actionType sent here. The parameters hide the fields of the same name, so the refresh chain
	 * can pass its staged catalog and layout.
	 */
	private void downloadContent(DTOCatalog catalog,
			DTOLPlayerLayout playerLayout, Handler handler, int contentState) {
		Intent contentDownloadService = new Intent(appContext,
				AYCEContentDownloadService.class);

		Messenger messenger = new Messenger(handler);
		contentDownloadService.putExtra("MESSENGER", messenger);
		contentDownloadService.putExtra("actionType", contentState);

		switch (contentState) {
		case CONTENT_STATE_GOT_NONE:
			Log.d(TAG, "GETTING DEVICE INFO...");
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) appContext
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
					metrics);
			// requestType 1 asks for device info. The screen size in pixels goes into the URL, for
			// example "?width=720&height=1280".
			contentDownloadService.putExtra("requestType", 1);
			contentDownloadService
					.putExtra("deviceInfoURL",
							appContext.getString(R.string.DEVICEINFO_URL)
									+ "?" + "width=" + metrics.widthPixels
									+ "&height=" + metrics.heightPixels);
			break;
		case CONTENT_STATE_GOT_DEVICEINFO:
			Log.d(TAG, "GETTING CATALOG...");
			contentDownloadService.putExtra("requestType", 2);

			// deviceInfo must already be set at this step, because its DType is part of the query.
			// The catalog and layout URLs share the same suffix.
			String urlSuffix = "?" + "serviceId="
					+ appContext.getString(R.string.SERVICE_ID) + "&isMobile="
					+ (isMobile ? "true" : "false") 
					+ "&dtype=" + deviceInfo.getDType();
			contentDownloadService
					.putExtra("catalogURL",
							appContext.getString(R.string.CATALOG_URL)
									+ urlSuffix);
			contentDownloadService
					.putExtra("layoutURL",
							appContext.getString(R.string.LAYOUT_URL)
									+ urlSuffix);
			// handlerNewContent treats an empty catalog or layout result as "unchanged" and keeps
			// the current object.
			contentDownloadService.putExtra(
					"catalogLastModified",
					catalogLastModified);
			contentDownloadService.putExtra(
					"layoutLastModified",
					layoutLastModified);
			break;
		case CONTENT_STATE_GOT_CATALOG:
			Log.d(TAG, "GETTING INITIAL...");
			// Both image steps use requestType 3. GOT_CATALOG sends the initial subset and
			// GOT_INITIAL sends the full set, and isAppReady already returns true after the first.
			contentDownloadService.putExtra("requestType", 3);
			contentDownloadService.putStringArrayListExtra(
					"imagesToDownload",
					getInstance().getInitialImageListToDownload(catalog,
							playerLayout));
			break;
		case CONTENT_STATE_GOT_INITIAL:
			Log.d(TAG, "GETTING ALL...");
			contentDownloadService.putExtra("requestType", 3);
			contentDownloadService.putStringArrayListExtra(
					"imagesToDownload",
					getInstance().getFullImageListToDownload(catalog,
							playerLayout));
			break;
		}

		appContext.startService(contentDownloadService);
	}

	/**
	 * Moves the first-run chain forward. Each successful step stores its result, sets
	 * contentState, saves it and starts the next request, so a restart resumes after the last
	 * finished step. An error stops the chain and clears isAppLoading but leaves contentState as
	 * it was. Created with no Looper argument, it is bound to the thread that built the Model.
	 */
	private Handler handlerInitialContent = new Handler() {

		@Override
		public void handleMessage(Message message) {
			Log.d(TAG, "GOT RESPONSE FROM SERVICE (initial content)!");
			Bundle extras = (Bundle) message.obj;
			int errorCode = extras.getInt("errorCode");
			if (errorCode == 0) {
				switch (message.what) {
				case CONTENT_STATE_GOT_NONE:
					String deviceInfoResult = extras
							.getString("deviceInfoResult");
					SharedPreferences settingsPrefs = appContext
							.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);
					Editor editorPrefs = settingsPrefs.edit();
					editorPrefs
							.putString(
									"deviceInfoResult",
									deviceInfoResult);

					editorPrefs.commit();
					deviceInfo = processDeviceInfoJson(deviceInfoResult);

					// Got device info, send request for catalog
					contentState = CONTENT_STATE_GOT_DEVICEINFO;
					downloadContent(catalog, playerLayout,
							handlerInitialContent, contentState);
					break;

				case CONTENT_STATE_GOT_DEVICEINFO:
					Log.d(TAG, "GOT CATALOG!");
					String catalogResult = extras
							.getString("catalogResult");
					String layoutResult = extras
							.getString("layoutResult");
					
					// The raw JSON is saved before parsing, so loadAppDataInBackground can rebuild
					// the catalog and layout after a restart.
					SharedPreferences settingsCatalog = appContext.getSharedPreferences(AYCE_CATALOG, Context.MODE_PRIVATE);
					Editor editorCatalog = settingsCatalog.edit();
					editorCatalog.putString("savedCatalog", catalogResult);
					editorCatalog.putString("savedPlayerLayout", layoutResult);
					editorCatalog.commit();

					// we got the catalog, send request for the initial images
					catalog = processCatalogJson(catalogResult);
					playerLayout = processPlayerLayoutJson(layoutResult);

					// store last modified
					SharedPreferences settingsPrefs2 = appContext.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);
					Editor editorPrefs2 = settingsPrefs2.edit();
					// A last-modified value is stored only when its JSON parsed. A null catalog or
					// layout keeps the earlier value, both in memory and in the preferences.
					if (catalog != null) {
						catalogLastModified = extras.getString("catalogLastModified");
						editorPrefs2.putString(getCATALOG_LAST_MODIFIED_PARAM_NAME(), catalogLastModified);
						Log.d(TAG, "Store catalogLastModified = "+catalogLastModified);
					}
					if (playerLayout != null) {
						layoutLastModified = extras.getString("layoutLastModified");
						editorPrefs2.putString(getLAYOUT_LAST_MODIFIED_PARAM_NAME(), layoutLastModified);
						Log.d(TAG, "Store layoutLastModified = "+layoutLastModified);
					}
					
					// Starts the one-day wait that getNewContent checks.
					lastContentUpdate = System.currentTimeMillis();
					editorPrefs2.putLong("lastContentUpdate", lastContentUpdate);
					Log.d(TAG, "lastContentUpdate = "+lastContentUpdate);
					
					editorPrefs2.commit();
					
					contentState = CONTENT_STATE_GOT_CATALOG;
					downloadContent(catalog, playerLayout,
							handlerInitialContent, contentState);
					break;

				case CONTENT_STATE_GOT_CATALOG:
					Log.d(TAG, "GOT INITIAL!");
					contentState = CONTENT_STATE_GOT_INITIAL;
					downloadContent(catalog, playerLayout,
							handlerInitialContent, contentState);
					break;

				case CONTENT_STATE_GOT_INITIAL:
					Log.d(TAG, "GOT ALL!");
					// The chain ends here: loading stops and no further request is sent.
					isAppLoading = false;
					contentState = CONTENT_STATE_GOT_ALL;
					break;

				// An unexpected step resets progress to nothing downloaded, so the next load
				// starts again from device info.
				default:
					Log.e(TAG, "UNKNOWN STATE!");
					isAppLoading = false;
					contentState = CONTENT_STATE_GOT_NONE;
				}

				// Saved under the per-service key after every successful step, which is what lets
				// a restart resume the chain.
				saveToPreferences(getCONTENT_STATE_PREF_NAME(), contentState);

			} else {
				Log.e(TAG, "GOT ERROR? " + errorCode);
				isAppLoading = false;
			}
			// Listeners hear about every reply, failed ones included, with the service's
			// errorCode.
			for (ListenerContent listenerContent : listenersContent)
				listenerContent.handleContentChanged(errorCode);
		}
	};

	/**
	 * Runs the daily refresh against newContentState and the staged newCatalog and
	 * newPlayerLayout; the catalog on screen is not touched. Errors are ignored, nothing is reset
	 * and no listener is told. A reply with neither a new catalog nor a new layout ends the
	 * refresh at device-info level after updating lastContentUpdate.
	 */
	private Handler handlerNewContent = new Handler() {

		@Override
		public void handleMessage(Message message) {
			Log.d(TAG, "GOT RESPONSE FROM SERVICE (new content)!");
			Bundle extras = (Bundle) message.obj;
			boolean isError = extras.getInt("errorCode") != 0;
			if (!isError) {
				switch (message.what) {
				case CONTENT_STATE_GOT_NONE:
					String deviceInfoResult = extras
							.getString("deviceInfoResult");
					SharedPreferences settingsPrefs = appContext
							.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);
					Editor editorPrefs = settingsPrefs.edit();
					editorPrefs
							.putString(
									"deviceInfoResult",
									deviceInfoResult);

					editorPrefs.commit();
					deviceInfo = processDeviceInfoJson(deviceInfoResult);

					newContentState = CONTENT_STATE_GOT_DEVICEINFO;
					downloadContent(newCatalog, newPlayerLayout,
							handlerNewContent, newContentState);
					break;

				case CONTENT_STATE_GOT_DEVICEINFO:
					String newCatalogResult = extras
							.getString("catalogResult");
					String newLayoutResult = extras
							.getString("layoutResult");
					
					// An empty result means that part has not changed. When both are empty, the
					// refresh only updates the timestamp and sends no image request.
					boolean hasNewCatalog = !TextUtils.isEmpty(newCatalogResult);
					boolean hasNewLayout = !TextUtils.isEmpty(newLayoutResult);
					
					Log.d(TAG, (hasNewCatalog ? "GOT" : "NO") + " NEW CATALOG!");
					Log.d(TAG, (hasNewLayout ? "GOT" : "NO") + " NEW LAYOUT!");
					
					if ( !hasNewCatalog && !hasNewLayout )
					{
						// update last catalog fetch
						lastContentUpdate = System.currentTimeMillis();
						Editor e = appContext.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE).edit();
						e.putLong("lastContentUpdate", lastContentUpdate);
						e.commit();
						Log.d(TAG, "set lastContentUpdate = " + lastContentUpdate);
					}
					else
					{
						SharedPreferences settingsCatalog = appContext
								.getSharedPreferences(AYCE_CATALOG, Context.MODE_PRIVATE);
						Editor editorCatalog = settingsCatalog.edit();
	
						// Only the parts that changed are stored under the new* keys;
						// updateCatalog later moves them to the saved keys.
						if ( hasNewCatalog )
							editorCatalog.putString("newSavedCatalog",
								newCatalogResult);
						if ( hasNewLayout )
							editorCatalog.putString("newSavedPlayerLayout", newLayoutResult);
						editorCatalog.commit();
						
						// A changed part is parsed into the staged field, and its last-modified
						// value is saved and tracked. An unchanged part reuses the current object,
						// so the image steps below always get a complete catalog and layout pair.
						if ( hasNewCatalog )
						{
							newCatalog = processCatalogJson(newCatalogResult);
							
							if (newCatalog != null) {
								catalogLastModified = extras.getString("catalogLastModified");
								saveToPreferences(getCATALOG_LAST_MODIFIED_PARAM_NAME(), catalogLastModified);
								EasyTracker.getTracker().trackEvent(trackEventCategory, "NewCatalogue", catalogLastModified, 0);
							}
							
						}
						else
							newCatalog = catalog;
						
						if ( hasNewLayout )
						{
							newPlayerLayout = processPlayerLayoutJson(newLayoutResult);
							if (newPlayerLayout != null) {
								layoutLastModified = extras.getString("layoutLastModified");
								saveToPreferences(getLAYOUT_LAST_MODIFIED_PARAM_NAME(), layoutLastModified);
								EasyTracker.getTracker().trackEvent(trackEventCategory, "NewLayout", layoutLastModified, 0);
							}
						}
						else
							newPlayerLayout = playerLayout;
							
						// send request for the initial images
						newContentState = CONTENT_STATE_GOT_CATALOG;
						downloadContent(newCatalog, newPlayerLayout,
								handlerNewContent, newContentState);
					}
					break;

				case CONTENT_STATE_GOT_CATALOG:
					Log.d(TAG, "GOT NEW INITIAL!");
					newContentState = CONTENT_STATE_GOT_INITIAL;
					downloadContent(newCatalog, newPlayerLayout,
							handlerNewContent, newContentState);
					break;

				case CONTENT_STATE_GOT_INITIAL:
					Log.d(TAG, "GOT NEW ALL!");
					newContentState = CONTENT_STATE_GOT_ALL;
					// update last catalog fetch
					lastContentUpdate = System.currentTimeMillis();
					saveToPreferences("lastContentUpdate", lastContentUpdate);
					Log.d(TAG, "lastContentUpdate = "+lastContentUpdate);
					
					// Saved so a finished refresh survives a restart. loadAppDataInBackground then
					// calls updateCatalog, which swaps in the staged content.
					hasNewContent = true;
					saveToPreferences("hasNewContent", hasNewContent);
					break;

				default:
					Log.e(TAG, "UNKNOWN NEW STATE!");
					newContentState = CONTENT_STATE_GOT_NONE;
				}

				// Saved after every step, so the next getNewContent call resumes where this
				// refresh stopped.
				saveToPreferences("newContentState", newContentState);
			}
		}
	};

	/**
	 * Takes a snapshot of both log files. Then, on a new thread, it builds a JSON report, signs
	 * it, posts it Base64-encoded and, when the server returns code 0, subtracts the snapshot from
	 * the stored totals. It needs a loaded catalog, at least one record and a non-roaming
	 * connection. The synchronized lock covers only the snapshot, not the upload thread.
	 */
	public synchronized void sendUsage() {
		final SharedPreferences usageLogsPrefs = appContext.getSharedPreferences(AYCE_USAGE_LOGS, Context.MODE_PRIVATE);
		final SharedPreferences errorLogsPrefs = appContext.getSharedPreferences(AYCE_ERROR_LOGS, Context.MODE_PRIVATE);
		// The report is built from these maps and, after a successful send, the same amounts are
		// subtracted from the stored totals.
		final Map<String, ?> usageLogsMap = usageLogsPrefs.getAll();
		final Map<String, ?> errorLogsMap = errorLogsPrefs.getAll();
		final int numberOfUsageRecords = usageLogsMap.size();
		final int numberOfErrorRecords = errorLogsMap.size();

		System.out.println("numberOfLogRecords: " + numberOfUsageRecords);
		System.out.println("numberOfErrorRecords: " + numberOfErrorRecords);

		if (catalog != null && (numberOfUsageRecords > 0 || numberOfErrorRecords > 0)) {
			if (hasConnectivity()) {

				Thread t = new Thread() {
					public void run() {
						boolean isSentSuccessfully = false;

						String srvId = appContext.getString(R.string.SERVICE_ID);
						// The GID comes from the license if one is held, otherwise from
						// InstallID.id for this service. If that throws, DEFAULT_GID is used.
						String GID = DEFAULT_GID;
						if (license != null) {
							GID = license.getGID();
						} else {
							try {
								GID = InstallID.id(appContext, srvId);
							} catch (Exception ex) {

							}
						}
						final String rpt = generateUsageReport(srvId, deviceId, androidId,
								GID, usageLogsMap, errorLogsMap, catalog.getHeader()
										.getVersion());
						System.out.println("rpt: " + rpt);

						// The signature travels in the URL query after USAGE_URL, apart from the
						// posted body. A length other than nsignatureExpectedLen stops the upload
						// before anything is sent.
						String sign64 = DRMHelper.getInstance().signMessage(rpt);
						System.out.println("sign64: " + sign64);
						if (sign64.length() != nsignatureExpectedLen) {
							Log.e(TAG, "Invalid signature length!");
							return;
						}

						byte[] bytes = null;
						try {
							bytes = rpt.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG,
									"Exception at " + getClass() + " got: "
											+ e.getMessage());
							return;
						}
						// NO_WRAP keeps the posted body on one line with no line breaks.
						String rpt64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

						if (rpt64.length() > nMaxUsageRptLen) {
							Log.e(TAG, "Report too long.");
						}

						System.out.println("report length: " + rpt64.length());
						String usageUrl = appContext.getString(R.string.USAGE_URL) 
									+ URLEncoder.encode(sign64) +  "&serviceId=" + appContext.getString(R.string.SERVICE_ID);

						HttpResponse usageHttpResponse = null;
						try {
							usageHttpResponse = Utils.postURL(usageUrl, rpt64);
						} catch (ClientProtocolException e) {
							Log.e(TAG, "ClientProtocolException at " + getClass()
									+ " got: " + e.getMessage());
						} catch (IOException e) {
							Log.e(TAG, "IOException at " + getClass() + " got: "
									+ e.getMessage());
						}

						if (usageHttpResponse != null) {
							int statusCode = usageHttpResponse.getStatusLine()
									.getStatusCode();
							if (statusCode == HttpStatus.SC_OK) {
								Log.d(TAG, "Usage OK!");

								InputStream is;
								try {
									is = usageHttpResponse.getEntity().getContent();
									if (is != null) {
										ByteArrayOutputStream os = new ByteArrayOutputStream();
										Utils.CopyStream(is, os);
										os.close();
										String usageResponse = os.toString();
										Log.d(TAG, "GOT: [" + usageResponse + "]");
										// Only a response that parses with code 0 counts as sent.
										// Any HTTP, stream or server failure keeps every record
										// for the next report.
										isSentSuccessfully = handleUsageResponse(usageResponse);
									}
								} catch (IOException e) {
									e.printStackTrace();
									Log.e(TAG, "Error while acquiring usage result from server");
								}
							} else {
								Log.e(TAG, "Usage ERROR! [Status code: " + statusCode + "]");
							}
						} else {
							Log.e(TAG, "Usage ERROR! usageHttpResponse == null. No Network?");
						}

						if (isSentSuccessfully) {
							// Only what was sent is taken off; logs added meanwhile stay for the next report
							Editor usageLogsEditorPrefs = usageLogsPrefs.edit();
							// Example: 60,000 ms were reported, and 30,000 more were logged during
							// the upload, so 90,000 are stored now. Subtracting leaves 30,000. A
							// result of 0 or less removes the key. Error counts are reduced the
							// same way below.
							for (Entry<String, ?> sent : usageLogsMap.entrySet()) {
								long left = usageLogsPrefs.getLong(sent.getKey(), 0) - (Long) sent.getValue();
								if (left > 0) usageLogsEditorPrefs.putLong(sent.getKey(), left); else usageLogsEditorPrefs.remove(sent.getKey());
							}
							usageLogsEditorPrefs.commit();
							
							Editor errorLogsEditorPrefs = errorLogsPrefs.edit();
							for (Entry<String, ?> sent : errorLogsMap.entrySet()) {
								int left = errorLogsPrefs.getInt(sent.getKey(), 0) - (Integer) sent.getValue();
								if (left > 0) errorLogsEditorPrefs.putInt(sent.getKey(), left); else errorLogsEditorPrefs.remove(sent.getKey());
							}
							errorLogsEditorPrefs.commit();
						} 
					}
				};
				t.start();
			}
		}
	}

	/**
	 * Turns the two log maps into one DTOUStRpt: one record per day, each with play time summed
	 * per game and counts per error and game. The day is the GMT-midnight epoch millis that
	 * logUsage and logError put before the first comma. Records are added in map order, not date
	 * order; the TreeMap is only used to find a day's record.
	 */
	protected String generateUsageReport(String srvId, String IMEI, String I2,
			String GID, Map<String, ?> usageLogsMap,
			Map<String, ?> errorLogsMap, String ApiVersion) {
		DTOUStRpt urpt = new DTOUStRpt();
		urpt.ApiVersion = ApiVersion;
		urpt.SentTime = new Date();
		urpt.ServiceId = srvId;
		urpt.I1 = IMEI;
		urpt.I2 = I2;
		urpt.GID = GID;
		urpt.Rcrds = new ArrayList<>();
		SortedMap<String, DTOSnRcd> helperDateRecord = new TreeMap<>();
		HashMap<String, DTOSn> helperGameRecord = new HashMap<>();
		
		for (Entry<String, ?> entry : usageLogsMap.entrySet()) {
			String key = entry.getKey();
			// Keys are written by logUsage as "dayMillis,packageName", for example
			// "D,aycefree.42", where D is that day's millis.
			int delimiterPos = key.indexOf(',');
			String date = key.substring(0, delimiterPos);
			String gamePackageName = key.substring(delimiterPos + 1);
			String gameId;
			// A free-game key such as "aycefree.42" gives "42". Other package names are looked up
			// in myApps.
			if (gamePackageName.startsWith(AYCE_FREE_GAME_PCKGID))
				gameId = getGameIdFromFreePackageName(gamePackageName);
			else
				gameId = getGameIdFromPackageName(gamePackageName);

			// If not found, gamePackageName is actually the gameId
			if (TextUtils.isEmpty(gameId))
				gameId = gamePackageName;
			
			DTOSnRcd rcrd;
			if ( !helperDateRecord.containsKey(date) )
			{
				rcrd = new DTOSnRcd();
				rcrd.RecordDate = new Date(Long.valueOf(date));
				helperDateRecord.put(date, rcrd);
				urpt.Rcrds.add(rcrd);
			}
			rcrd = helperDateRecord.get(date);
			// Both lists are created together, so each record has non-null PlaySessions and Errors
			// in the JSON even when one list is empty.
			if ( rcrd.PlaySessions == null )
			{
				rcrd.PlaySessions = new ArrayList<DTOSn>();
				if ( rcrd.Errors == null ) 
					rcrd.Errors = new ArrayList<DTOEr>();
			}

			
			// Two package names that map to the same gameId on one day are merged. For example,
			// 90,500 ms and 30,000 ms give 90 + 30 = 120, because each entry is cut to whole
			// seconds before adding.
			String gameKey = date + "," + gameId; // a game's play time is summed per day
			if (helperGameRecord.containsKey(gameKey)) {
				DTOSn sn = helperGameRecord.get(gameKey);
				sn.S += (int)(((Long) entry.getValue()) / 1000);
			} else {
				DTOSn sn = new DTOSn();
				sn.G = gameId;
				sn.S = (int)(((Long) entry.getValue()) / 1000);
				helperGameRecord.put(gameKey, sn);
				rcrd.PlaySessions.add(sn);
			}
		}

			
		// Error keys are "dayMillis,errorId,gameId" from logError. The part after the day is split
		// again at its next comma.
		HashMap<String, DTOEr> helperErrorRecord = new HashMap<>();
		for (Entry<String, ?> entry : errorLogsMap.entrySet()) {
			String key = entry.getKey();
			int delimiterPos = key.indexOf(',');
			String date = key.substring(0, delimiterPos);
			String errorKey = key.substring(delimiterPos + 1);

			DTOSnRcd rcrd;
			if ( !helperDateRecord.containsKey(date) )
			{
				rcrd = new DTOSnRcd();
				rcrd.RecordDate = new Date(Long.valueOf(date));
				helperDateRecord.put(date, rcrd);
				urpt.Rcrds.add(rcrd);
			}
			rcrd = helperDateRecord.get(date);

			if ( rcrd.Errors == null ) 
			{
				rcrd.Errors = new ArrayList<DTOEr>();
				if ( rcrd.PlaySessions == null )
					rcrd.PlaySessions = new ArrayList<DTOSn>();			
			}

			if (helperErrorRecord.containsKey(key)) {
				DTOEr er = helperErrorRecord.get(key);
				er.N += (Integer) entry.getValue();
			} else {
				// For example, "701,42" puts 701, parsed as an int, into E, "42" into G, and the
				// stored count into N.
				delimiterPos = errorKey.indexOf(',');
				String errorId = errorKey.substring(0, delimiterPos);
				String gameId = errorKey.substring(delimiterPos + 1);

				DTOEr er = new DTOEr();				
				er.E = Integer.valueOf(errorId);
				er.G = gameId;
				er.N = (Integer) entry.getValue();
				helperErrorRecord.put(key, er);
				rcrd.Errors.add(er);
			}
		}
		

		// Serialized with the shared Gson, so SentTime and each RecordDate go through DateAdapter.
		return gson.toJson(urpt);

	}

	/**
	 * Returns true only when the response JSON carries code 0. An empty response, or any other
	 * code, returns false and the logs are kept.
	 */
	private boolean handleUsageResponse(String usageResponseJson) {

		boolean isSentSuccessfully = false;

		if (TextUtils.isEmpty(usageResponseJson)) {
			Log.e(TAG, "Problem parsing JSON");
		} else {

			DTOUStResp usageResponse = gson.fromJson(usageResponseJson,
					DTOUStResp.class);
			int ErrorCode = usageResponse.getCode();
			switch (ErrorCode) {
			case 0:
				isSentSuccessfully = true;
				break;

			default:
				Log.e(TAG, "Got an error while sending usage! ErrorCode: "
						+ ErrorCode);
				break;
			}
		}

		return isSentSuccessfully;
	}

	/**
	 * Callbacks for rateGame and the license requests. Failed preconditions are reported
	 * synchronously; everything else arrives on the request's background thread, so UI work must
	 * be posted to the main thread, as showRegistrationDialog does.
	 */
	public interface FWRequestListener {
		public void onComplete(int responseCode, String moreInfo);

		public void onIOException(IOException e);

		public void onServerError(Exception e);

		public void onFileNotFoundException(FileNotFoundException e);
	}

	/**
	 * Same as getLicenseEx with no extra HTTP headers.
	 */
	public void getLicense(boolean isRenew,
			final FWRequestListener listener) {
		getLicenseEx(isRenew, null, listener);
	}
	
	/*
	 * Register or update the usage license from the server
	 */
	public void getLicenseEx(final boolean isRenew,  final Map<String, String> extraHeaders,
			final FWRequestListener listener) {

		final Model m = this;

		// Preconditions, checked in this order and reported synchronously through
		// onFileNotFoundException: a catalog must exist, because its header version goes into the
		// request, and a renewal needs a license with a GID. Registration also needs a network
		// that hasConnectivityForRegistration accepts; a renewal needs any non-roaming connection.
		if (catalog == null) {
			Log.e(TAG, "Got renew request while no catalog exists?!");
			listener.onFileNotFoundException(new FileNotFoundException(
					"No catalog?!"));
		} else if (isRenew && (license == null || TextUtils.isEmpty(license.getGID()))) {
			Log.e(TAG, "Got renew request while no license exists?!");
			listener.onFileNotFoundException(new FileNotFoundException(
					"No license?!"));
		} else if ((isRenew && hasConnectivity())
				|| (!isRenew && hasConnectivityForRegistration())) {

			Thread t = new Thread() {
				public void run() {
					String licenseUrl;
					if (isRenew) {
						licenseUrl = appContext.getString(R.string.RENEW_URL);
					} else {
						licenseUrl = appContext.getString(R.string.REGISTER_URL);
					}
					
					// A new token for each request. handleLicenseResponse accepts the license only
					// if the server sends this same value back.
					String randomTokenSent = UUID.randomUUID().toString();

					String licenseData = m.getLicenseData(isRenew, randomTokenSent);

					HttpResponse licenseHttpResponse = null;
					try {
						licenseHttpResponse = Utils.postURLEx(licenseUrl,
								licenseData, extraHeaders);
					} catch (ClientProtocolException e) {
						Log.e(TAG, "ClientProtocolException at " + getClass()
								+ " got: " + e.getMessage());
					} catch (IOException e) {
						Log.e(TAG, "IOException at " + getClass() + " got: "
								+ e.getMessage());
					}

					if (licenseHttpResponse != null) {
						int statusCode = licenseHttpResponse.getStatusLine()
								.getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							Log.d(TAG, "License OK!");
							InputStream is;
							try {
								is = licenseHttpResponse.getEntity()
										.getContent();
								if (is != null) {
									ByteArrayOutputStream os = new ByteArrayOutputStream();
									Utils.CopyStream(is, os);
									os.close();
									String licenseResponse = os.toString();
									Log.d(TAG, "GOT: [" + licenseResponse + "]");
									// Runs on this background thread, so the listener callbacks it
									// makes also arrive here.
									handleLicenseResponse(isRenew, listener, licenseResponse, randomTokenSent);
								}
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(TAG, "Error while acquiring license result from server");
								listener.onServerError(new Exception("License ERROR! [" + e.getMessage() + "]"));
							}
						} else {
							Log.e(TAG, "License ERROR! [" + statusCode + "]");
							listener.onServerError(new Exception("License ERROR! [" + statusCode + "]"));
						}
					} else {
						listener.onIOException(new IOException("No network?"));
					}
				}
			};
			t.start();
		} else {
			listener.onIOException(new IOException("No network connection"));
		}
	}

	/**
	 * Reads the response type that matches the request. For code 0 it needs a verified signed
	 * license, the same token that was sent, and an issue time within two hours of the device
	 * clock; only then is the license stored. Code 100 passes moreInfo on, and
	 * showRegistrationDialog opens it as a URL. Other codes reach onComplete as they are.
	 */
	private void handleLicenseResponse(boolean isRenew,
			final FWRequestListener listener, String licenseResponse,
			String randomTokenSent) {
		
		String licenseResponseJson = null;
		Log.d(TAG, "License result: [" + licenseResponse + "]");
		Log.d(TAG, "randomToken SENT: [" + randomTokenSent + "]");
		// A null result means no inner JSON could be taken from the response, which is reported as
		// a server error.
		licenseResponseJson = Utils.extractInnerJson(licenseResponse);
		
		if (licenseResponseJson == null) {
			listener.onServerError(new Exception("Problem parsing JSON"));
		} else {
			int ErrorCode;
			String randomToken;
			String signedLicense;
			String moreInfo;
			
			if (isRenew) {
				DTOUGetAYCELicenseResponse renewResponse = gson.fromJson(
						licenseResponseJson, DTOUGetAYCELicenseResponse.class);
				ErrorCode = renewResponse.getErrorCode();
				randomToken = renewResponse.getR();
				signedLicense = renewResponse.getEL();
				moreInfo = renewResponse.getMI();
			} else {
				DTOURegiterAYCEResponse registerResponse = gson.fromJson(
						licenseResponseJson, DTOURegiterAYCEResponse.class);
				ErrorCode = registerResponse.getCode();
				randomToken = registerResponse.getR();
				signedLicense = registerResponse.getEL();
				moreInfo = registerResponse.getMI();
			}

			switch (ErrorCode) {
			case 0:
				String verifiedLicense = DRMHelper.getInstance()
						.parseSignedLicense(signedLicense);

				if (!TextUtils.isEmpty(verifiedLicense)) {
					if (randomTokenSent.equals(randomToken)) {
						license = processLicenseJson(verifiedLicense);

						// Accept the license only if its issue time is within
						// two hours of the device clock
						Date currDate = new Date();
						Date currDatePlus = new Date(currDate.getTime() + (2 * DateUtils.HOUR_IN_MILLIS));
						Date currDateMinus = new Date(currDate.getTime() - (2 * DateUtils.HOUR_IN_MILLIS));
						// Example: with the device clock at 12:00, an issue time strictly between
						// 10:00 and 14:00 is accepted. An issue time of 09:30 clears the parsed
						// license and reports 702.
						if (license.getIssued().after(currDateMinus)
								&& license.getIssued().before(currDatePlus)) {
							saveLicense(signedLicense);
							listener.onComplete(ErrorCode, "");
						} else {
							license = null;
							listener.onComplete(702, "");
						}
					} else {
						listener.onServerError(new Exception(
								"Random token received not equal to the one sent"));
					}
				} else {
					listener.onServerError(new Exception(
							"Empty verified license"));
				}
				break;
			case 100:
				Log.e(TAG, "REDIRECT REQUIRED! " + moreInfo);
				listener.onComplete(ErrorCode, moreInfo);
				break;

			default:
				Log.e(TAG,
						"Got an error while " + (isRenew ? "renewing" : "registering") + "! " + ErrorCode);
				listener.onComplete(ErrorCode, "");
				break;
			}
		}

	}

	/**
	 * Builds a JSON token with the service id, device id, android id, the random token and, for a
	 * renewal, the GID. The token is signed and encrypted, and the signature and Base64 ciphertext
	 * are joined with no separator. That string, the catalog header version, the service id and
	 * (for a renewal) the GID are wrapped as {"req": ...}.
	 */
	private String getLicenseData(boolean isRenew, String randomToken) {

		DTOHeader header = catalog.getHeader();
		DTOURAYCEReqToken requestToken = new DTOURAYCEReqToken(
				appContext.getString(R.string.SERVICE_ID), deviceId, androidId,
				randomToken, isRenew ? license.getGID() : "");
		String requestTokenString = gson.toJson(requestToken);

		String encodedSignature = DRMHelper.getInstance().signMessage(
				requestTokenString);

		byte[] requestTokenEncrypted;
		try {
			requestTokenEncrypted = DRMHelper.getInstance().encrypt(
					requestTokenString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is refused, the platform default charset is used and the exception is
			// logged.
			requestTokenEncrypted = DRMHelper.getInstance().encrypt(
					requestTokenString.getBytes());
			Log.e(TAG, "Unsupported Encoding " + (e == null ? "" : e.getMessage()));
		}

		String encRequestTokenString = encodedSignature
				+ Base64.encodeToString(requestTokenEncrypted, 2);

		String licenseData;
		if (isRenew) {
			DTOUGetAYCELicenseRequest renewRequest = new DTOUGetAYCELicenseRequest(
					header.getVersion(), appContext.getString(R.string.SERVICE_ID),
					license.getGID(), encRequestTokenString);

			// Wrap json with an outer "req" param
			licenseData = "{\"req\":" + gson.toJson(renewRequest) + "}";
		} else {
			DTOURegiterAYCERequest registerRequest = new DTOURegiterAYCERequest(
					header.getVersion(), appContext.getString(R.string.SERVICE_ID),
					encRequestTokenString);

			// Wrap json with an outer "req" param
			licenseData = "{\"req\":" + gson.toJson(registerRequest) + "}";
		}

		return licenseData;
	}

	/**
	 * Starts a background renewal when online and the stored license is not valid, or when the
	 * time is already past expiry minus GD days. It never renews under the FORT license model, and
	 * the result is only logged. Example: with GD 3, renewal starts once less than 259,200,000 ms
	 * remain before expiry.
	 */
	public void renewLicense() {
		Log.v(TAG, "LICENSE RENEWAL IN BACKGROUND");
		if (license != null) {
			boolean shouldRenewLicense = false;

			if (hasConnectivity()) {
				if (!isLicenseValid()) {
					shouldRenewLicense = true;
				} else {
					Date currDate = new Date();
					Date graceDate = new Date(license.getExpired().getTime()
							- (int) (license.getGD() * 24 * 60 * 60 * 1000));
					if (currDate.after(graceDate))
						shouldRenewLicense = true;
				}
			}

			if (appContext.getString(R.string.SERVICE_LICENSE_MODEL).equals("FORT"))
				shouldRenewLicense = false;
				
			Log.v(TAG, "LICENSE RENEWAL IN BACKGROUND - "
					+ (shouldRenewLicense ? "NEEDED" : "NOT NEEDED"));
			if (shouldRenewLicense) {
				this.getLicense(true, new BaseRequestListener() {
					@Override
					public void onComplete(int responseCode, String moreInfo) {
						Log.d("getLicense", "Got License (renew)!: "
								+ responseCode);
					}

				});
			}
		}
	}

	/**
	 * Reads and checks the stored signed license again, replacing the license field (null when
	 * missing or unverified). Valid means: the clock is at most two hours behind
	 * lastSavedTimestamp, I1 equals deviceId, I2 equals androidId, the issue time is before now +
	 * 2 h, and expiry is after now - 2 h.
	 */
	public boolean isLicenseValid() {
		boolean isLicenseValid = false;

		SharedPreferences licensePrefs = appContext.getSharedPreferences(
				AYCE_LICENSE, Context.MODE_WORLD_READABLE);
		String signedLicense = licensePrefs.getString("license", "");

		String verifiedLicense = DRMHelper.getInstance().parseSignedLicense(
				signedLicense);
		license = processLicenseJson(verifiedLicense);

		long currSystemTime = System.currentTimeMillis();
		// Example: with lastSavedTimestamp at 15:00, a clock reading of 12:30 fails because it is
		// earlier than 13:00, while 13:30 passes.
		if (license != null
				&& currSystemTime > lastSavedTimestamp - (2 * DateUtils.HOUR_IN_MILLIS)) {

			// Verify that clock was not backed up when update the last saved
			// timestamp
			Date currDate = new Date();
			Date currDatePlus = new Date(currDate.getTime() + (2 * DateUtils.HOUR_IN_MILLIS));
			Date currDateMinus = new Date(currDate.getTime() - (2 * DateUtils.HOUR_IN_MILLIS));

			isLicenseValid = license.getI1().equals(deviceId)
					&& license.getI2().equals(androidId)
					&& license.getIssued().before(currDatePlus)
					&& license.getExpired().after(currDateMinus);
		} else {
			isLicenseValid = false;
		}

		return isLicenseValid;
	}

	/**
	 * Also stores the current time as lastSavedTimestamp in the preferences. Other methods save an
	 * empty string here to drop the license, and init then leaves license null.
	 */
	private void saveLicense(String signedLicense) {
		SharedPreferences settings = appContext.getSharedPreferences(
				AYCE_LICENSE, Context.MODE_WORLD_READABLE);
		Editor editor = settings.edit();
		editor.putString("license", signedLicense);
		editor.putLong("lastSavedTimestamp", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Read from the preferences only in init. It is the reference point for the two-hour clock
	 * checks in isLicenseValid, runApk and checkSystemTime.
	 */
	private long lastSavedTimestamp = 0;

	/**
	 * A null or empty string gives null, which hasLicense reports as no license.
	 */
	private DTOUAYCELicense processLicenseJson(String licenseJsonString) {
		DTOUAYCELicense license = null;
		if (!TextUtils.isEmpty(licenseJsonString))
			license = gson.fromJson(licenseJsonString, DTOUAYCELicense.class);
		return license;
	}

	private DTODevice processDeviceInfoJson(String deviceInfoJsonString) {
		DTODevice deviceInfo = null;
		String deviceInfoResponseJson = Utils
				.extractInnerJson(deviceInfoJsonString);
		if (deviceInfoResponseJson != null) {
			deviceInfo = gson.fromJson(deviceInfoResponseJson, DTODevice.class);
		}
		return deviceInfo;
	}

	/**
	 * Unwraps the stored response with Utils.extractInnerJson, parses it and sorts it with mode 0.
	 * A null inner JSON gives a null catalog.
	 */
	private DTOCatalog processCatalogJson(String catalogJsonString) {
		DTOCatalog catalog = null;
		String catalogResponseJson = Utils.extractInnerJson(catalogJsonString);
		
		if (catalogResponseJson != null) {
			catalog = gson.fromJson(catalogResponseJson, DTOCatalog.class);
			catalog.sort(0);
		}
		return catalog;
	}

	/**
	 * filterUpgradeBanner checks against the catalog field, not a staged catalog. The first-run
	 * handler and updateCatalog therefore assign the catalog before parsing the layout.
	 */
	private DTOLPlayerLayout processPlayerLayoutJson(String layoutJsonString) {
		DTOLPlayerLayout playerLayout = null;
		String playerLayoutResponseJson = Utils.extractInnerJson(layoutJsonString);
		if (playerLayoutResponseJson != null) {
			playerLayout = gson.fromJson(playerLayoutResponseJson,
					DTOLPlayerLayout.class);
			playerLayout = filterUpgradeBanner(playerLayout);
		}
		return playerLayout;
	}

	/*
	 * Remove the first grid banner of each layout when its game comes from
	 * the upgrade publisher
	 */
	private DTOLPlayerLayout filterUpgradeBanner(DTOLPlayerLayout layout) {
		// The check needs the first grid line to have index 0 and its banner to lead to a catalog
		// game whose publisher equals PUBLISHER_NAME_FOR_UPGRADES. With no catalog loaded yet,
		// nothing is removed. The Vectors are changed in place.
		if (layout != null) {
			DTOCatalog cat = Model.getInstance().getCatalog();
			if (cat != null) {
				String spublisher = appContext.getString(R.string.PUBLISHER_NAME_FOR_UPGRADES);

				Vector<DTOLLayout> layouts = layout.getLayouts();
				for (int i = 0; i < layouts.size(); i++) {
					DTOLLayout lt = layouts.get(i);

					DTOLGrid gr = lt.getGrid();
					Vector<DTOLGridLine> lns = gr.getLines();
					Boolean bHideBanner = false;
					if ( lns.size() > 0 )	{
						DTOLGridLine mBannerLine = lns.elementAt(0);
						if ( mBannerLine.getIndex() == 0 )	{
							DTOLGameBanner tempBanner = layout.getBannerById(mBannerLine.getCId());
							if (tempBanner!=null)	{
								DTOGame game = cat.getGameById(tempBanner.getCatGameId());
								if ( game != null && game.getPublisherName().equals(spublisher))	{
									bHideBanner = true;
								}	
							}
						}
					}
					if (bHideBanner)	{
						// The remaining lines shift down one position, but their own index values
						// stay the same.
						lns.removeElementAt(0);
					}	
				}
			}
		}
		return layout;
	}

	@SuppressWarnings("serial")
	private Vector<APKInfo> processMyAppsJson(String myAppsJsonString) {
		Vector<APKInfo> myApps;
		if (!TextUtils.isEmpty(myAppsJsonString)) {
			// The anonymous TypeToken subclass keeps the Vector<APKInfo> element type, so Gson
			// builds APKInfo objects rather than maps.
			Type vectorType = new TypeToken<Vector<APKInfo>>() {
			}.getType();
			myApps = gson.fromJson(myAppsJsonString, vectorType);
		} else {
			myApps = new Vector<APKInfo>();
		}
		return myApps;
	}

	/**
	 * Each overload commits its own synchronous write to AYCE_PREFS.
	 */
	private void saveToPreferences(String key, String value) {
		SharedPreferences settings = appContext.getSharedPreferences(AYCE_PREFS,
				Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public void saveToPreferences(String key, Boolean value) {
		SharedPreferences settings = appContext.getSharedPreferences(AYCE_PREFS,
				Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	private void saveToPreferences(String key, int value) {
		SharedPreferences settings = appContext.getSharedPreferences(AYCE_PREFS,
				Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	private void saveToPreferences(String key, long value) {
		SharedPreferences settings = appContext.getSharedPreferences(AYCE_PREFS,
				Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}


	// 0 APK Unknown
	// 1 APK Waiting to download
	// 2 APK Error while downloading
	// 3 APK Downloaded
	// 4 APK installed
	// 5 APK Waiting to remove
	// 6 APK Didn't exist
	public void setAPKstate(String packageName, String gameId, int state,
			int progressDownload) {
		// An empty packageName or gameId leaves that stored value as it was, so callers can update
		// through either key. Example: 6→1 is dirty because the game leaves the absent group, 1→3
		// is only a normal change, and 3→6 is dirty again. The save and the listener calls happen
		// after the lock is released, on the caller's thread.
		APKInfo apkInfo = new APKInfo(packageName, gameId, state,
				progressDownload);
		boolean isNormalStateChanged = false;
		boolean isDirty = false;
		synchronized (myApps) {
			if (myApps.contains(apkInfo)) {
				int location = myApps.indexOf(apkInfo);
				apkInfo = myApps.get(location);
				if (!packageName.equals(""))
					apkInfo.setPackageName(packageName);
				if (!gameId.equals(""))
					apkInfo.setGameId(gameId);
				if (apkInfo.getState() != state) {
					isNormalStateChanged = true; 
					if ((apkInfo.getState() == 0 || apkInfo.getState() == 6)
							&& !(state == 0 || state == 6))
						isDirty = true;
					if ((state == 0 || state == 6)
							&& !(apkInfo.getState() == 0 || apkInfo.getState() == 6))
						isDirty = true; 
				}
				apkInfo.setState(state);
				apkInfo.setProgressDownload(progressDownload);
			} else {
				myApps.add(apkInfo);
				isNormalStateChanged = true;
				isDirty = true;
			}
		}
		saveMyApps();
		for (ListenerMyApps listenerMyApp : listenersMyApps)
			listenerMyApp.handleMyAppsChanged(isNormalStateChanged, isDirty);
	}

	public void addMyAppsListener(ListenerMyApps listenerMyApp) {
		listenersMyApps.add(listenerMyApp);
	}

	public void removeMyAppsListener(ListenerMyApps listenerMyApp) {
		listenersMyApps.remove(listenerMyApp);
	}

	public void addContentListener(ListenerContent listenerContent) {
		listenersContent.add(listenerContent);
	}

	public void removeContentListener(ListenerContent listenerContent) {
		listenersContent.remove(listenerContent);
	}
	public void addPaymentListener(ListenerFORPayment listener)	{
		listenersFORPayment.add(listener);
	}
	public void removePaymentListener(ListenerFORPayment listener)	{
		listenersFORPayment.remove(listener);
	}
	/**
	 * Returns the live Vector. Callers that walk it should lock on it, as this class does.
	 */
	public Vector<APKInfo> getMyApps() {
		return myApps;
	}

	/**
	 * Serialized under the Vector's lock, so a change on another thread cannot interleave with it.
	 */
	private void saveMyApps() {
		synchronized (myApps) {
			String myAppsJsonString = gson.toJson(myApps);
			saveToPreferences("myApps", myAppsJsonString);
		}
	}

	/**
	 * Returns null when no stored entry matches the package name.
	 */
	public String getGameIdFromPackageName(String packageName) {
		String gameId = null;
		APKInfo myAPK = new APKInfo(packageName, "", 0, 0);
		synchronized (myApps) {
			if (myApps.contains(myAPK)) {
				int location = myApps.indexOf(myAPK);
				myAPK = myApps.get(location);
				gameId = myAPK.getGameId();
			}
			return gameId;
		}
	}

	/**
	 * "aycefree.42" gives "42". Any other form, such as "aycefree.a.b", gives the fixed id
	 * "9999999".
	 */
	private String getGameIdFromFreePackageName(String gamePackageName) {
		String[] parts = gamePackageName.split("\\.");
		if (parts.length == 2 && parts[0].equals(AYCE_FREE_GAME_PCKGID)) {
			return parts[1];
		} 
		else {
			return "9999999";
		}
		
	}

	/**
	 * A game not in myApps returns the probe's state, 0 (unknown).
	 */
	public int getAPKstate(String packageName, String gameId) {
		APKInfo myAPK = new APKInfo(packageName, gameId, 0, 0);
		synchronized (myApps) {
			if (myApps.contains(myAPK)) {
				int location = myApps.indexOf(myAPK);
				myAPK = myApps.get(location);
			}
		}
		return myAPK.getState();
	}

	/**
	 * Returns 0 for a game that has no entry.
	 */
	public int getAPKprogress(String packageName, String gameId) {
		APKInfo myAPK = new APKInfo(packageName, gameId, 0, 0);
		synchronized (myApps) {
			if (myApps.contains(myAPK)) {
				int location = myApps.indexOf(myAPK);
				myAPK = myApps.get(location);
			} else
				return 0;
		}
		return myAPK.getProgressDownload();
	}

	/**
	 * Collects the image URLs the first screens need: promo widget games, gallery items, each
	 * layout's carousel and first grid lines, category layout promos, and up to 45 games per
	 * catalog category. The HashSet removes duplicates. Returns null when either input is null.
	 */
	private ArrayList<String> getInitialImageListToDownload(
			DTOCatalog catalog, DTOLPlayerLayout playerLayout) {
		
		if ( catalog != null && playerLayout != null ) {
			HashSet<String> imageSetToDownload = new HashSet<>(128);
			
			Vector<DTOLGameBanner> gameBannersVec = playerLayout.getGameBanners();

			//Promo apps images
			addGameImagesFromVector(catalog, playerLayout.getWidget().getPromoCatGames(), imageSetToDownload);

	        //Gallery images
			Vector<DTOLGalleryItem> galleryItemsVect = playerLayout.getGallery().getItems();
	        for(DTOLGalleryItem glitem : galleryItemsVect)	{
	        	if ( glitem != null ) {
	        		String glImgPath = catalog.getFullImageUrl(glitem.getImage());
	        		if ( glImgPath != null ) {
	        			imageSetToDownload.add( glImgPath);
	        		}
	        	}
	        }

	        // Main layout
			Vector<DTOLLayout> layoutVec = playerLayout.getLayouts();
			if ( layoutVec != null )
			{
				for(DTOLLayout layout : layoutVec) {
					
					//Carousal
					Vector<String> promoCatGames = layout.getCarousel().getCatGames();
					addGameImagesFromVector(catalog, promoCatGames, imageSetToDownload);
					
					// Grid
					Vector<DTOLGridLine> gridLinesList = layout.getGrid().getLines();
					for(DTOLGridLine gridLine: gridLinesList) {
						if ( gridLine.getIndex() >= MAX_LINES_IN_GRID ) break;
						String gameId = getGameIdFromCid(gridLine.getCId(), gameBannersVec);
						if ( gameId != null ) {
							DTOGame game = catalog.getGameById(gameId);
							if ( game != null ) {
						        imageSetToDownload.add(catalog.getGameImageUrl(game));
							}
						}
					}
				}
			}			

			// Categories list layout
			Vector<DTOLCategory> categoriesVec = playerLayout.getCategories();
			if ( categoriesVec != null )
				for(DTOLCategory category : categoriesVec) {
					addGameImagesFromVector(catalog, category.getPromoCatGames(), imageSetToDownload);
				}
			
			// Categories list main
			Vector<DTOCategory> categoryVec = catalog.getCategories();
			if ( categoryVec != null )
				for(DTOCategory category : categoryVec) {
					// At most the first 45 games per category. Ids not found in the catalog do not
					// count toward the limit.
					addGameImagesFromVector(catalog, category.getSortedGames(), imageSetToDownload, 45);
				}

			Log.d(TAG, "getInitialImageListToDownload #"+imageSetToDownload.size()+" images");
			return new ArrayList<String>(imageSetToDownload);
		}

		return null;
	}

	/**
	 * Linear search of the banners. Returns null when no banner has this id.
	 */
	private String getGameIdFromCid(String cId, Vector<DTOLGameBanner> gameBannersVec) {
		for(DTOLGameBanner gameBanner : gameBannersVec)
			if ( gameBanner.getId().equals(cId) )
				return gameBanner.getCatGameId();
		return null;
	}

	/*
	 * Add images from a list of game IDs
	 */
	private void addGameImagesFromVector(DTOCatalog catalog, Vector<String> gameIdVec, HashSet<String> imageSetToDownload, int limit ) {
		// counter is checked only after it is increased, so a limit of 0 never matches and works
		// as "no limit"; the overload below passes the full size anyway.
		int counter = 0;
		if ( gameIdVec != null )
		for(String gameId : gameIdVec) {
			DTOGame game = catalog.getGameById(gameId);
			if ( game != null )
			{
		        imageSetToDownload.add(catalog.getGameImageUrl(game));
		        counter++;
		        if ( counter == limit ) return;
			}
		}
	}

	private void addGameImagesFromVector(DTOCatalog catalog, Vector<String> gameIdVec, HashSet<String> imageSetToDownload ) {
		addGameImagesFromVector(catalog, gameIdVec, imageSetToDownload, gameIdVec == null ? 0 : gameIdVec.size());
	}
	
	/**
	 * Collects every gallery image, every game image and every banner image, for the final
	 * download step.
	 */
	private ArrayList<String> getFullImageListToDownload(DTOCatalog catalog,
			DTOLPlayerLayout playerLayout) {
		
		if ( catalog != null && playerLayout != null ) {
			Vector<DTOGame> gamesVec = catalog.getGames();
			
			Vector<DTOLGameBanner> gameBannersVec = playerLayout.getGameBanners();
			HashSet<String> imageSetToDownload = new HashSet<>(gamesVec.size()+gameBannersVec.size());
			
	        //Gallery images
			Vector<DTOLGalleryItem> galleryItemsVect = playerLayout.getGallery().getItems();
	        for(DTOLGalleryItem glitem : galleryItemsVect)	{
	        	if ( glitem != null ) {
	        		String glImgPath = getGalleryItemImageUrl(catalog, glitem);
	        		if ( glImgPath != null ) {
	        			imageSetToDownload.add(glImgPath);
	        		}
	        	}
	        }
	        
			// Game images
			for(DTOGame game : gamesVec)
				imageSetToDownload.add(catalog.getGameImageUrl(game));

			// Carosel banner images
			for(DTOLGameBanner gameBanner : gameBannersVec)
				imageSetToDownload.add(getGameBannerImageUrl(catalog, gameBanner));

			Log.d(TAG, "getFullImageListToDownload #"+imageSetToDownload.size()+" images");
			
			return new ArrayList<String>(imageSetToDownload);
		}

		return null;
		
	}

	/**
	 * Returns null when the banner, its image name or the catalog's image server is missing or
	 * empty. Otherwise the server and the name are joined with no separator.
	 */
	public String getGameBannerImageUrl(DTOCatalog catalog, DTOLGameBanner gameBanner)	{
		String s = null;
		if (gameBanner != null)	{
			String imageServer = catalog.getService().getImageServer();
			String gameBannerImage = gameBanner.getImage();
			if (gameBannerImage != null && gameBannerImage.length() > 0 && 
					imageServer != null && imageServer.length() > 0)	{
				s = imageServer + gameBannerImage;
			}
		}
		return s;
	}

	public String getGalleryItemImageUrl(DTOCatalog catalog, DTOLGalleryItem glitem)	{
        return (glitem == null) ? null : catalog.getFullImageUrl(glitem.getImage());
	}

	/**
	 * True once the initial images are in, which is also the point where isAppReady can return
	 * true.
	 */
	public boolean hasInitialContent() {
		return contentState == CONTENT_STATE_GOT_INITIAL || contentState == CONTENT_STATE_GOT_ALL;
	}
	
	public int getContentState() {
		return contentState;
	}

	/*
	 * Promote previously downloaded new content to the current catalog/layout
	 */
	public boolean updateCatalog() {
		// Returns false and does nothing unless a refresh has finished. Otherwise it clears the
		// refresh state, marks content complete, moves each staged JSON to its saved key and
		// parses it. The catalog is replaced before the layout, so the layout's banner filter sees
		// the new catalog.
		boolean result = true;
		if (hasNewContent) {
			hasNewContent = false;
			saveToPreferences("hasNewContent", hasNewContent);
			newContentState = CONTENT_STATE_GOT_NONE;
			contentState = CONTENT_STATE_GOT_ALL;

			SharedPreferences settingsPrefs = appContext
					.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);
			Editor editorPrefs = settingsPrefs.edit();
			editorPrefs.putInt(getCONTENT_STATE_PREF_NAME(),
					CONTENT_STATE_GOT_ALL);
			editorPrefs.remove("newContentState");
			editorPrefs.putBoolean("hasNewContent", false);
			editorPrefs.commit();

			SharedPreferences settingsCatalog = appContext
					.getSharedPreferences(AYCE_CATALOG, Context.MODE_PRIVATE);

			String newCatalogResult = settingsCatalog.getString(
					"newSavedCatalog", "");
			String newPlayerLayoutResult = settingsCatalog.getString(
					"newSavedPlayerLayout", "");

			boolean hasNewCatalog = !TextUtils.isEmpty(newCatalogResult);
			boolean hasNewLayout = !TextUtils.isEmpty(newPlayerLayoutResult);
			// When both staged strings are missing, the flags have already been cleared above, so
			// the current content stays and the next refresh starts from device info.
			if ( !hasNewCatalog && !hasNewLayout )
				Log.e(TAG, "*** No new content??? ignoring... ***");
			else {
				Log.d(TAG, "*** Got new content, updating it! ***");
				Editor editorCatalog = settingsCatalog.edit();
	
				if ( hasNewCatalog )
				{
					Log.d(TAG, "UPDATING NEW CATALOG!");
					// Update catalog and layout, remove from new list
					editorCatalog.remove("newSavedCatalog");
					editorCatalog.putString("savedCatalog", newCatalogResult);
					catalog = processCatalogJson(newCatalogResult);
					newCatalog = null;
				}
				if ( hasNewLayout )
				{
					Log.d(TAG, "UPDATING NEW LAYOUT!");
					editorCatalog.remove("newSavedPlayerLayout");
					editorCatalog.putString("savedPlayerLayout",
							newPlayerLayoutResult);
					playerLayout = processPlayerLayoutJson(newPlayerLayoutResult);
					newPlayerLayout = null;
				}
				editorCatalog.commit();
			}
		} else
			result = false;
		return result;
	}

	/**
	 * Connected or connecting, and not roaming. A roaming connection counts as no connection for
	 * every network feature in this class.
	 */
	public boolean hasConnectivity() {
		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null && 
				(info.getState() == State.CONNECTED || info.getState() == State.CONNECTING) &&
				 !info.isRoaming());
	}

	public boolean isRoaming() { 
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null && 
				(info.getState() == State.CONNECTED || info.getState() == State.CONNECTING) &&
						 info.isRoaming());
	}

	
	/**
	 * Registration needs a mobile-data network, unless SUPPORT_W is "w", which also allows other
	 * network types. Roaming is refused in both cases.
	 */
	public boolean hasConnectivityForRegistration() {
		boolean result = false;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if ( info != null)
		{
			boolean isMobileNetwork = info.getType() == ConnectivityManager.TYPE_MOBILE;
			boolean networkAllowed = isMobileNetwork
					|| appContext.getString(R.string.SUPPORT_W).equals("w");
			
			result = (info != null && 
					(info.getState() == State.CONNECTED || info.getState() == State.CONNECTING) && 
					networkAllowed && 
					 !info.isRoaming());
		}
		return result;
	}
	

	public boolean isAppLoading() {
		return isAppLoading;
	}

	/**
	 * Needs both the step state and parsed catalog and layout objects, because the state is read
	 * from preferences before the JSON is parsed.
	 */
	public boolean isAppReady() {
		boolean isContentReady = (getContentState() == CONTENT_STATE_GOT_INITIAL || getContentState() == CONTENT_STATE_GOT_ALL);
		boolean isCatalogAndLayoutReady = (getCatalog()!=null && getPlayerLayout()!=null);
		return isContentReady && isCatalogAndLayoutReady;
	}

	/**
	 * The gameId must exist in the catalog. The free item page opens only for a free game when
	 * DISPLAY_FREE_GAMES is "true".
	 */
	public void showItemPage(Context context, String gameId, boolean isNewTask) {
		boolean bFreeGame = false;
		DTOGame game = getCatalog().getGameById(gameId);
		if (game.IsFree() && appContext.getString(R.string.DISPLAY_FREE_GAMES).equals("true"))
			bFreeGame  = true;
		
		Intent i = new Intent(
				context,
				bFreeGame ? ItemPageFree.class : ItemPageYT.class);
		i.putExtra("KEY_GAME_ID", gameId);
		if (isNewTask) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * When content is not ready or no gameId is given, the splash screen opens with the gameId
	 * attached.
	 */
	public void showItemPageFromWidgetOrNotification(Context context, String gameId, boolean isNewTask) {
		// If the app is ready - bring the item page
		// Otherwise, bring the splash screen
		if (isAppReady() && gameId!=null && gameId.length()>0) {
			showItemPage(context, gameId, isNewTask);
		} else {
			Intent i = new Intent(
					context,
					SplashActivity.class);
			i.putExtra("KEY_GAME_ID", gameId);
			if (isNewTask) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
	
	/**
	 * Chooses an action from the APK state: 3 opens the package installer on the private file, 4
	 * launches the game after the license checks, 2 offers to remove the failed download, and
	 * anything else shows the item page. Without a license, the registration flow receives the
	 * prepared launch intent so it can start the game after success.
	 */
	public void runApk(final Activity activity, final String gameId, boolean isNewTask) {

		if (getInstance().getAPKstate("", gameId) == 3) {
			Log.d(TAG, "APK already downloaded, let's install!");
			EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "Install", 0);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File apkFile = activity.getFileStreamPath(gameId);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			activity.startActivityForResult(intent, 0);
		} else if (getInstance().getAPKstate("", gameId) == 4) {
			Log.d(TAG, "APK already installed, let's run it!");

			String fullPathToAPK = activity.getFileStreamPath(gameId)
					.toString();
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageArchiveInfo(fullPathToAPK, 0);

			if (packageInfo != null) {
				final Intent launchIntent = new Intent(Intent.ACTION_MAIN,
						null);
				// The game starts through an activity named "<package>.ayceLauncher" in its own
				// package. gameId and packageName are sent as extras, and the registration flow
				// reads them back.
				launchIntent.setClassName(packageInfo.packageName,
						packageInfo.packageName + ".ayceLauncher");
				
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.putExtra("gameId", gameId);
				launchIntent.putExtra("packageName", packageInfo.packageName);

				// The stored license is read and verified again here, so checks that follow use
				// what is saved now rather than the copy from init.
				SharedPreferences licensePrefs = appContext
						.getSharedPreferences(AYCE_LICENSE,
								Context.MODE_WORLD_READABLE);
				String signedLicense = licensePrefs.getString("license", "");
				String verifiedLicense = DRMHelper.getInstance()
						.parseSignedLicense(signedLicense);
				license = processLicenseJson(verifiedLicense);

				if (!hasLicense() && activity instanceof Activity) {
					showRegistrationDialog(activity, launchIntent);
				} else {
					// Verify that clock was not backed up when update the last saved timestamp
					long currSystemTime = System.currentTimeMillis();
					Date currDate = new Date();
					Date currDatePlus = new Date(currDate.getTime() + (2 * DateUtils.HOUR_IN_MILLIS));
					Date currDateMinus = new Date(currDate.getTime() - (2 * DateUtils.HOUR_IN_MILLIS));
					// Three checks run in order: clock more than two hours behind the last save,
					// license issue or expiry outside a two-hour margin around now, then the full
					// isLicenseValid test. Any failure wipes the stored license, logs 701 and
					// shows its message.
					if (currSystemTime < lastSavedTimestamp - (2 * DateUtils.HOUR_IN_MILLIS)) {
						license = null;
						saveLicense("");
						logError(701, gameId);
						showErrorDialog(activity, R.string.error_701, false);
					} else if (currDatePlus.before(license.getIssued())
							|| currDateMinus.after(license.getExpired())) {
						license = null;
						saveLicense("");
						logError(701, gameId);
						showErrorDialog(activity, R.string.error_701, false);
					} else {
						if (!isLicenseValid()) {
							license = null;
							saveLicense("");
							logError(701, gameId);
							showErrorDialog(activity, R.string.error_701, false);
						} else {
							try {
								EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "Run", 0);
								// Set the watchdog system
								// Delete existing usage
								AYCEWatchdogService.resetUsage(appContext,
										launchIntent
												.getStringExtra("packageName"),
										System.currentTimeMillis());
								// The package's usage start is reset before this broadcast to
								// AYCEWatchdogTimer, and the game activity starts only after both.
								Intent i = new Intent(appContext,
										AYCEWatchdogTimer.class);
								appContext.sendBroadcast(i);
								
								activity.startActivity(launchIntent);
							} catch (ActivityNotFoundException e1) {
								Log.e(TAG, "Tried running " + gameId
										+ " but couldn't find activity");
								// When the launcher activity is missing, error 201 is logged and
								// the user may remove the APK through removeApk.
								final ErrorDialog errorDialog = new ErrorDialog(
										activity);
								logError(201, gameId);
								errorDialog.setMessage(activity
										.getString(R.string.error_201));
								errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
										R.drawable.remove,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												errorDialog.dismiss();
												removeApk(gameId, activity);
											}
										});
								errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
										R.drawable.cancel,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												errorDialog.dismiss();
											}
										});
								
								errorDialog.show();
							}
						}
					}
				}
			} else {
				Log.e(TAG, "Tried running " + gameId
						+ " but couldn't find package info");
				final ErrorDialog errorDialog = new ErrorDialog(activity);
				logError(201, gameId);
				errorDialog.setMessage(activity
						.getString(R.string.error_201));
				errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, R.drawable.remove,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								errorDialog.dismiss();
								removeApk(gameId, activity);
							}
						});
				errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.drawable.cancel,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								errorDialog.dismiss();
							}
						});
				
				errorDialog.show();
			}
		} else if (getInstance().getAPKstate("", gameId) == 2) {
			Log.e(TAG, "Error while downloading " + gameId);
			final ErrorDialog errorDialog = new ErrorDialog(activity);
			logError(505, gameId);
			
			errorDialog.setMessage(activity
					.getString(R.string.error_505));
			errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.drawable.btn_close,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							errorDialog.dismiss();
							removeApk(gameId, activity);
						}
					});
		
			errorDialog.show();
		} else {
			showItemPage(activity, gameId, isNewTask);
		}
	}

	/**
	 * Under the FORT model this goes to the payment activity. Otherwise it shows the catalog's
	 * terms and, when the user agrees, registers a license behind a progress dialog. Callbacks
	 * arrive on the request thread, so the dialogs are built inside runOnUiThread. After success,
	 * a shortcut-install intent is broadcast, and any other nextAction is launched as runApk
	 * would.
	 */
	public void showRegistrationDialog(final Activity activity,
			final Intent nextAction) {

		if (appContext.getString(R.string.SERVICE_LICENSE_MODEL).equals("FORT"))
		{
			Log.d(TAG, "No License! redirect to purchase dialog...");

			showPurchaseRenatalLicenseDialog(activity,  nextAction);
		}
		else
		{
			Log.d(TAG, "No License! showing registration dialog...");

			EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "Registration", 0);
			// Title, terms and buttons are set on this dialog. The agree handler keeps a reference
			// to it so it can close the dialog after a successful registration.
			final CustomDialog registrationDialog = new CustomDialog(activity);

			int gravity = activity.getString(R.string.INFO_DLG_TEXT_RTL).equals("R") ? Gravity.LEFT
				: Gravity.RIGHT;
			 registrationDialog.setMessageRTL(catalog.getTnC().getProduct()+"\n"+
			 catalog.getTnC().getTerms(), gravity);

			final Model m = this;
			registrationDialog.setTitle(activity
					.getString(R.string.license_dialog_register_title));
			registrationDialog
					.setButton(DialogInterface.BUTTON_POSITIVE,
							R.drawable.i_agree, new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									final ProgressDialog progressDialog = ProgressDialog
											.show(activity,
													"",
													appContext
															.getString(R.string.license_please_wait),
													true, true);

									m.getLicense(false,
											new FWRequestListener() {

												@Override
												public void onServerError(
														Exception e) {
													e.printStackTrace();
													Log.e("getLicense",
															e.getMessage());
													progressDialog.dismiss();

													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															ErrorDialog dialog = new ErrorDialog(activity);
															logError(3, nextAction != null ? nextAction.getStringExtra("gameId") : "-1");
															dialog.setMessage(activity.getString(R.string.error_3));
															dialog.show();
														}
													});
												}

												@Override
												public void onIOException(
														IOException e) {
													e.printStackTrace();
													Log.e("getLicense",
															e.getMessage());
													progressDialog.dismiss();
													
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															showNoConnectivityForRegistrationDialog(activity);
														}
													});
												}

												@Override
												public void onFileNotFoundException(
														FileNotFoundException e) {
													e.printStackTrace();
													Log.e("getLicense",
															e.getMessage());
													progressDialog.dismiss();
													// Display error:
													
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															ErrorDialog dialog = new ErrorDialog(activity);
															logError(3, nextAction != null ? nextAction.getStringExtra("gameId") : "-1");
															dialog.setMessage(activity.getString(R.string.error_3));
															dialog.show();
														}
													});
												}

												@Override
												public void onComplete(
														final int responseCode,
														String moreInfo) {
													Log.d("getLicense",
															"Got License (register)!: "
																	+ responseCode);
													progressDialog.dismiss();

													// Code 100 sends the user to the URL in moreInfo.
													// SERVICE_REG_EXTERNAL_BROWSER set to "false" keeps
													// it in WebViewActivity; any other value opens the
													// system browser.
													if (responseCode == 100) {
														// open a browser 
														if ( !appContext.getString(R.string.SERVICE_REG_EXTERNAL_BROWSER).equals("false") )
														{
															Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreInfo));
															// Starting an activity from the application context
															// needs FLAG_ACTIVITY_NEW_TASK.
															browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															appContext.startActivity(browserIntent);
														}
														else
														{
															WebViewActivity.setStartURL(moreInfo);	// Default impl behaviour 
		
															Intent webViewIntnt = new Intent(appContext, WebViewActivity.class);
															webViewIntnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															appContext.startActivity(webViewIntnt);
														}
														
														
													} else if (responseCode == 0) {
														registrationDialog.dismiss();
														if (nextAction != null) {
															// nextAction is either a shortcut-install broadcast
															// or the launch intent that runApk built.
															if (nextAction
																	.getAction()
																	.equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
																appContext.sendBroadcast(nextAction);
															} else {
																try {
																	EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "Run", 0);
																	// Set the watchdog system
																	// Delete existing usage
																	AYCEWatchdogService
																			.resetUsage(
																					appContext,
																					nextAction
																							.getStringExtra("packageName"),
																					System.currentTimeMillis());
																	Intent i = new Intent(
																			appContext,
																			AYCEWatchdogTimer.class);
																	appContext
																			.sendBroadcast(i);

																	appContext
																			.startActivity(nextAction);
																} catch (ActivityNotFoundException e) {
																	final String gameId = nextAction
																			.getStringExtra("gameId");
																	Log.e(TAG,
																			"Tried running "
																					+ gameId
																					+ " but couldn't find activity");
							
																	activity.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			final ErrorDialog errorDialog = new ErrorDialog(
																					activity);
																			logError(201, gameId);
																			errorDialog
																					.setMessage(activity
																							.getString(R.string.error_201));
																			errorDialog
																					.setButton(
																							DialogInterface.BUTTON_POSITIVE,
																							R.drawable.remove,
																							new View.OnClickListener() {
																								@Override
																								public void onClick(
																										View v) {
																									errorDialog
																											.dismiss();
																									removeApk(
																											gameId,
																											activity);
																								}
																							});
																			errorDialog
																					.setButton(
																							DialogInterface.BUTTON_NEGATIVE,
																							R.drawable.cancel,
																							new View.OnClickListener() {
																								@Override
																								public void onClick(
																										View v) {
																									errorDialog
																											.dismiss();
																								}
																							});
																			errorDialog
																					.show();
																		}
																	});
																}
															}
														}
													} else {
														Log.e("getLicense",
																"Got errornous response from server: "
																		+ responseCode);
														final String gameId = (nextAction!=null? nextAction
																	.getStringExtra("gameId") : "");
														
														activity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																final ErrorDialog errorDialog = new ErrorDialog(activity);
																int errorMessageId = R.string.error_102;
																
																// Server codes map to a logged error id and a
																// message: 110 logs 101, 702 logs 702, and 602 logs
																// 110, each with its own text. Every other code logs
																// 102 and shows the error_102 text.
																switch (responseCode) {
																
																case 110:
																	errorMessageId = R.string.error_101;
																	Model.getInstance().logError(101, gameId);
																	break;
																case 10:
																	Model.getInstance().logError(102, gameId);
																	break;
																case 503:
																	Model.getInstance().logError(102, gameId);
																	break;

																case 1:
																	Model.getInstance().logError(102, gameId);
																	break;
																	
																case 604:
																	Model.getInstance().logError(102, gameId);
																	break;
																	
																case 501:
																	Model.getInstance().logError(102, gameId);
																	break;
																
																case 998:
																	Model.getInstance().logError(102, gameId);
																	break;
																	
																case 999:
																	Model.getInstance().logError(102, gameId);
																	break;

																case 702: // System Clock Mismatch
																	errorMessageId = R.string.error_702;
																	Model.getInstance().logError(702, gameId);
																	break;
																	
																case 602:
																	Model.getInstance().logError(110, gameId);
																	errorMessageId = R.string.error_110;
																	break;
																	
																case 105:
																default:
																	Model.getInstance().logError(102, gameId);
																	break;
																}						
		
																errorDialog.setMessage(activity.getString(errorMessageId));
																errorDialog.show();
															}
														});
													}
												}

											});
								}
							});
			registrationDialog
					.setButton(DialogInterface.BUTTON_NEGATIVE, R.drawable.cancel,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									registrationDialog.dismiss();
								}
							});

			registrationDialog.show();
		}
	}

	/**
	 * nextAction is passed through a static field of FORPaymentActivity rather than an extra. The
	 * activity starts in a new task because appContext is not an Activity.
	 */
	private void showPurchaseRenatalLicenseDialog(
			final Activity activity,
			final Intent nextAction) {

		Intent i = new Intent(appContext, FORPaymentActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		FORPaymentActivity.sNextAction = nextAction;
		appContext.startActivity(i);
		
	}

	
	/**
	 * Logs error 2 with game "-1". The agree button opens the Wi-Fi settings screen.
	 */
	public void showNoConnectivityForRegistrationDialog(final Activity activity) {
		Log.d(TAG, "Got register request and cellular connection not activated!");
		final ErrorDialog errorDialog = new ErrorDialog(activity);
		logError(2, "-1");
		errorDialog.setMessage(activity.getString(R.string.error_2));
		errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, R.drawable.i_agree,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						errorDialog.dismiss();
					}
				});
		errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.drawable.cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						errorDialog.dismiss();
					}
				});
		errorDialog.show();
	}

	/**
	 * Shows a message in a custom error dialog 
	 * @param activity - activity to display the dialog
	 * @param messageId - Error message in string resources IDs
	 * @param isExitAppOnDismiss - Pass true to exit the app when the dialog is dismissed
	 */
	public void showErrorDialog(final Context activity, int messageId,
			final boolean isExitAppOnDismiss) {
		// On dismiss, only a Context that is an Activity can be finished; for any other Context
		// the flag has no effect.
		final ErrorDialog errorDialog = new ErrorDialog(activity);
		errorDialog.setMessage(activity.getString(messageId));
		errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.drawable.btn_close,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						errorDialog.dismiss();
						if (isExitAppOnDismiss && activity instanceof Activity)
							((Activity)activity).finish();
					}
				});
		errorDialog.show();
	}

	/**
	 * Sets one RTC_WAKEUP broadcast to AYCEWatchdogStarter one minute from now.
	 * FLAG_CANCEL_CURRENT replaces any pending alarm, so repeated calls leave a single alarm set.
	 */
	public void setWatchdogTimer() { 
		System.out.println("setWatchdogTimer CALLED!");
		Intent i = new Intent(appContext, AYCEWatchdogStarter.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext,
				0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, (int) WATCHDOG_REPEAT_TIME);
		AlarmManager service = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
		service.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				pendingIntent);
	}

	/**
	 * Returns the package versionName, or "0" when the package lookup fails.
	 */
	public String getApplicationVersion() {
		String versionName = "0";
		try {
			versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * versionName and the catalog's version fields must be plain integers, or Integer.valueOf
	 * throws NumberFormatException. Example: app 5, minimum 4, available 7 and
	 * lastAvailableVersion 6 return UPGRADE_AVAILABLE and store 7, so the next call returns OK.
	 * With minimum 6 the result is MUST_UPGRADE.
	 */
	public int getApplicationVersionStatus() {
		int applicationVersionStatus = UPGARDE_STATUS_OK;
		if (!isAppReady())	{
			applicationVersionStatus = UPGARDE_STATUS_OK;
		}
		else	{
			int appVer = Integer.valueOf(getApplicationVersion());
			if (appVer < Integer.valueOf(getCatalog().getService().getPlayer().getVersionMin()))
				applicationVersionStatus = UPGARDE_STATUS_MUST_UPGRADE;
			else {
				int avaialableVer = Integer.valueOf(getCatalog().getService().getPlayer().getVersion());
				if (appVer < avaialableVer
						&& lastAvailableVersion < avaialableVer) {
					applicationVersionStatus = UPGARDE_STATUS_UPGRADE_AVAILABLE;
					lastAvailableVersion = avaialableVer;
				}
				SharedPreferences settingsPrefs = appContext.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);
				Editor editorPrefs = settingsPrefs.edit();
				editorPrefs.putInt("lastAvailableVersion", avaialableVer);
				editorPrefs.commit();
			}
		}
		return applicationVersionStatus;
	}

	/**
	 * Compares the full signature arrays of the downloaded archive and of this app. Missing or
	 * empty signature info counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(File apkFile) {
		PackageManager pm = appContext.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
			return false;
		try {
			PackageInfo ownInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The download runs in upgardeApplicationTask. Only a failure to start the task is handled
	 * here, as error 603 with game "-2".
	 */
	public void upgardeApplication(final Activity activity) {
		String playerUrl = getCatalog().getService().getPlayer().getPlayerUrl();
		try	{
        	upgardeApplicationTask task = new upgardeApplicationTask(activity);
            task.execute(playerUrl);
		} catch (Exception e) {
			getInstance().logError(603, "-2");
			Model.getInstance().showErrorDialog(activity, R.string.error_603, true);
		}	
	}
	
    /**
     * Downloads the player APK to the external download folder. Unless it is signed like this app,
     * the file is deleted and the task fails. A result of "ok" makes onPostExecute open the
     * installer. A null result logs 603 with "-1" and shows an error dialog that finishes the
     * Activity on dismiss.
     */
    private class upgardeApplicationTask extends AsyncTask<String, Void, String> {
        private Context mContext;

        public upgardeApplicationTask(Context context)
        {
            mContext = context;
        }

        @Override
        protected String doInBackground(String... urls)
        {
        	String result = null;
			try {
				// onPostExecute builds this same path again, so both places must be changed
				// together.
				String PATH = Environment.getExternalStorageDirectory() + "/download/";
				File file = new File(PATH);
				file.mkdirs();
				File outputFile = new File(file, "PlayZone.apk");
 
				File fileFromWeb = null;

				if (urls.length != 0) {
					String playerUrl = urls[0];
					try {
						fileFromWeb = Utils.getFileFromWeb(outputFile, playerUrl);
					} catch (MalformedURLException e) {
						Log.e(TAG, "MalformedURLException at " + getClass() + " got: " + e.getMessage());
					} catch (IOException e) {
						Log.e(TAG, "IOException at " + getClass() + " got: " + e.getMessage());
					}
				}

				if (fileFromWeb == null) {
					throw new IOException("IOException at " + getClass() + " upgardeApplication()");
				}

				if (!isSignedLikeThisApp(fileFromWeb)) {
					fileFromWeb.delete();
					throw new IOException("Signature mismatch at " + getClass() + " upgardeApplication()");
				}

				int currAppVer = Integer.valueOf(getApplicationVersion());
				int avaialableVer = Integer.valueOf(getCatalog().getService().getPlayer().getVersion());

				EasyTracker.getTracker().trackEvent(trackEventCategory, "PlayerUpgrade", "upgraded from v"+currAppVer+" to v"+avaialableVer, avaialableVer);
				result = "ok";
			} catch (IOException e){
			}
        	return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
        	if (result != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType( Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/download/"+"PlayZone.apk")), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        	}
        	else {
        		Model m = Model.getInstance();
        		m.logError(603, "-1");
        		m.showErrorDialog(mContext, R.string.error_603, true);
        	}
        }

    }
        	
	/**
	 * Counts errors per GMT day under the key "<GMT midnight millis>,<errorId>,<gameId>", adding
	 * one per call. Example: two calls to logError(701, "42") on the same GMT day leave 2 under
	 * one key. An empty gameId is stored as "-1".
	 */
	public void logError(int errorId, String gameId) {
		Log.d(TAG, "Error - Logged error " + errorId + " for game #" + gameId);

		if (TextUtils.isEmpty(gameId))
			gameId = "-1";
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Calendar.set leaves the milliseconds field unchanged, so dividing by 1000 and
		// multiplying back drops them to reach exact midnight.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		long currDateMillis = (cal.getTime().getTime() / 1000) * 1000;

		SharedPreferences errorLogsPrefs = appContext.getSharedPreferences(
				AYCE_ERROR_LOGS, Context.MODE_PRIVATE);

		String errorKey = currDateMillis + "," + errorId + "," + gameId;

		int errorValue = errorLogsPrefs.getInt(errorKey, 0);
		errorValue++;

		Editor errorLogsEditorPrefs = errorLogsPrefs.edit();
		errorLogsEditorPrefs.putInt(errorKey, errorValue);
		errorLogsEditorPrefs.commit();
	}

	/**
	 * Adds gameTime milliseconds to the package's total for the current GMT day. sendUsage later
	 * subtracts whatever it reported.
	 */
	public void logUsage(String packageName, long gameTime) {
		Log.d(TAG, "Usage - Logged " + gameTime + " milliseconds of package ["
				+ packageName + "]");

		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		long currDateMillis = (cal.getTime().getTime() / 1000) * 1000;

		SharedPreferences usageLogsPrefs = appContext.getSharedPreferences(
				AYCE_USAGE_LOGS, Context.MODE_PRIVATE);
		String usageKey = currDateMillis + "," + packageName;
		long usageValue = usageLogsPrefs.getLong(usageKey, 0);
		usageValue += gameTime;

		Editor usageLogsEditorPrefs = usageLogsPrefs.edit();
		usageLogsEditorPrefs.putLong(usageKey, usageValue);
		usageLogsEditorPrefs.commit();
	}

	/**
	 * Each call adds one second under the pseudo package "aycefree.<gameId>", which
	 * generateUsageReport turns back into the game id.
	 */
	public void logFreeUsage(String gameId) {
		String s = Model.AYCE_FREE_GAME_PCKGID + "." + gameId;
		logUsage(s, 1000);
	}
	
	/**
	 * True whenever a license object is held, valid or not. runApk follows it with isLicenseValid.
	 */
	public boolean hasLicense() {
		return license != null;
	}

	/**
	 * With a license, a clock more than two hours behind the saved timestamp wipes the license and
	 * returns false. Otherwise, a clock that has moved forward advances the saved timestamp in the
	 * preferences; the field read in init keeps its value.
	 */
	public boolean checkSystemTime() {
		boolean result = true;
		long currSystemTime = System.currentTimeMillis();
		if (hasLicense() && currSystemTime < lastSavedTimestamp - (2 * DateUtils.HOUR_IN_MILLIS)) {
			license = null;
			saveLicense("");
			result = false;
		} else if (currSystemTime > lastSavedTimestamp) {
			SharedPreferences settings = appContext.getSharedPreferences(
					AYCE_LICENSE, Context.MODE_WORLD_READABLE);
			Editor editor = settings.edit();
			editor.putLong("lastSavedTimestamp", currSystemTime);
			editor.commit();
		}
		return result;
	}

	// Allows a widget download at most once per day
	public boolean isWidgetDownloadAllowed()	{
		// Stored in AYCE_CATALOG, and a time in the future is treated as 0. Only a granted
		// download stores the current time, so a refused call does not move the window.
		boolean bRet = false;
		SharedPreferences settingsPrefs = appContext.getSharedPreferences(AYCE_CATALOG, Context.MODE_PRIVATE);
		long lastWidgetRetry = settingsPrefs.getLong("lastWidgetRetry", 0);
		long cur = System.currentTimeMillis();
		if (cur < lastWidgetRetry)	{
			lastWidgetRetry = 0;
		}
		long timeSinceLastRetry  = cur - lastWidgetRetry;
		boolean hasCon = hasConnectivity();
		if (hasCon && 
				(timeSinceLastRetry > DateUtils.DAY_IN_MILLIS)) {
			bRet = true;
		}
		Log.d(TAG, "lastWidgetRetry =" + lastWidgetRetry + " | timeSinceLastRetry = " + timeSinceLastRetry + "hasCon = " + hasCon + " | bRet = " + bRet);
		
		if(bRet)	{
			Editor editorPrefs = settingsPrefs.edit();
			editorPrefs.putLong("lastWidgetRetry", cur);
			editorPrefs.commit();
		}
		return bRet;
	}

	// Start Notify
	private NotifyRegStatus notifyStatus = NotifyRegStatus.UNREGISTERED;

	/**
	 * Synchronized with getNotifyRegStatus, so the loader thread and registration callbacks see
	 * the latest value.
	 */
	public synchronized void setNotifyRegStatus(NotifyRegStatus regstat) {
		notifyStatus = regstat;
		switch(regstat)
		{
			case UNREGISTERED:
				break;
			case REGISTERING:
				break;
			case REGISTERED:
				break;
		}
	}
	
	public synchronized NotifyRegStatus getNotifyRegStatus() {
		return notifyStatus;
	}

	/**
	 * Copies the push extras into a DTONotMgs and passes it to Notify by message type, but only
	 * when its s extra equals this app's SERVICE_ID. A missing t or an unknown type is logged and
	 * dropped.
	 */
	public void onNotifyMessage(Intent intent)	{
		DTONotMgs msg = new DTONotMgs();
		msg.m = intent.getStringExtra("m");
		msg.i1 = intent.getStringExtra("i1");
		msg.i2 = intent.getStringExtra("i2");
		msg.s = intent.getStringExtra("s");
		msg.t = intent.getStringExtra("t");
		msg.u = intent.getStringExtra("u");

		EasyTracker.getTracker().trackEvent(trackEventCategory, "NotifyMessage", msg.t, 0);
		String srvId = appContext.getString(R.string.SERVICE_ID); 
		if ( msg.s != null && msg.s.equals(srvId) ) {
			if (msg.t == null) {
				Log.e(TAG, "GCM received message => msg.t is null ");				
			} else if ( msg.getMgsType().equals(DTONotMgs.MgsType.GP) )	{
				Notify.notifyMsgGP(appContext, msg);
			}	else if ( msg.getMgsType().equals(DTONotMgs.MgsType.EU) )	{
				Notify.notifyMsgEU(appContext, msg);
			} else {
				Log.e(TAG, "GCM received message => msg.t is unknown. t= " + msg.t);
			}
		} else {
			Log.e(TAG, "GCM received message => msg.s mismatch: " + msg.s + " <> " + srvId);
		}
	}
	
	/**
	 * Failure leaves the status as it was, so it stays REGISTERING after a registration started by
	 * RegisterforNotifyIfRequired.
	 */
	public void RegisterNotify(String registration)	{
		if (!RegisterNotifyImp(registration)) {
			Log.e(TAG, "GCM Registration ...FAILED!");
		} else {
			setNotifyRegStatus(NotifyRegStatus.REGISTERED);
			Log.d(TAG, "GCM Registration ...SUCCEEDED!");
		}
	}

	/**
	 * Posts synchronously on the calling thread. The form carries an MD5 of the device id, the
	 * service id, a random token, a signature over the MD5, registration id and token, the
	 * registration id itself and the app version. On HTTP 200 the id is stored as "NotifyId",
	 * which init uses to pick the starting status.
	 */
	private Boolean RegisterNotifyImp(String registration)	{
		Boolean isRegistered;
		
		if (!hasConnectivity()) {
			Log.e(TAG, "Can't call Notify Server - No Internet connection");
			isRegistered = false;
		} else {
			
			DTONotReg o = new DTONotReg();
			o.d1 = Utils.md5(getInstance().deviceId);
			o.s1 = appContext.getString(R.string.SERVICE_ID);
			String notifyUrl = appContext.getString(R.string.NOTIFY_URL);
			o.i1 = UUID.randomUUID().toString();
			o.s2 = DRMHelper.getInstance().signMessage(o.d1+registration+o.i1);
			o.r1 = registration;
			o.v = getApplicationVersion();
			
			String form = gson.toJson(o);
			HttpResponse notifyHttpResponse = null;
			try {
				notifyHttpResponse = Utils.postURL(notifyUrl, form);
				if (notifyHttpResponse != null) {
					int statusCode = notifyHttpResponse.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						Log.d(TAG, "Notify server - received OK");
						isRegistered = true;
						
						SharedPreferences settingsPrefs = appContext.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settingsPrefs.edit();
						editor.putString("NotifyId", registration);
						editor.commit();
					} else {
						isRegistered = false;
						Log.e(TAG, "Notify server - ERROR! [Status code: "+ statusCode + "]");
					}
				} else {
					isRegistered = false;
					Log.e(TAG, "Notify server - ERROR! HttpResponse == null. No Network?"); 
				}
			}
			catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException at "+getClass()+" got: "+e.getMessage());
				isRegistered = false;
			} catch (IOException e) {
				Log.e(TAG, "IOException at "+getClass()+" got: "+e.getMessage());
				isRegistered = false;
			}
		}

		return isRegistered;
	}
	// End Notify
	
	public boolean IsFirstRun() {

		// True until SetFirstRunFlag stores false under GUI_FIRST_RUN.
		boolean bRet = true;

		SharedPreferences settingsPrefs = appContext
				.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);

		bRet = settingsPrefs.getBoolean(GUI_FIRST_RUN, true);

		return bRet;
	}

	public void SetFirstRunFlag() {
		SharedPreferences settingsPrefs = appContext
				.getSharedPreferences(AYCE_PREFS, Context.MODE_PRIVATE);

		Editor deviceInfoEditorPrefs = settingsPrefs.edit();
		deviceInfoEditorPrefs.putBoolean(GUI_FIRST_RUN, false);
		deviceInfoEditorPrefs.commit();
	}

	private static final String GUI_FIRST_RUN = "guiNeverRan";
	
	public DTOCategory getMainFreeCategory()	{
		return getCatalog().getMainFreeCategory();
	}

	public String getCategoryIdForMainFree()	{
		DTOCategory cat = getMainFreeCategory(); 
		return (cat == null) ? "" : cat.getId();
	}

	/**
	 * An empty free-layout id means the layout has no such category, so null is returned.
	 */
	public DTOLCategory getMainFreeLCategory()	{
		String mfId = playerLayout.getMFreeLayoutId();
		if (mfId.equals("")) {
			Log.d(TAG, "FMLayout does not exists");
			return null;
		} else {
			return playerLayout.getCategoryLayoutById(mfId);
		}
	}
	
	public String getLCategoryIdForMainFree()	{
		String mfId = playerLayout.getMFreeLayoutId();
		return mfId;
	}

	/**
	 * Uses the catalog's store URLs, falling back to the layout header's when the catalog has
	 * none. Each is a format string that receives the package name. The second URL opens only when
	 * no activity can handle the first.
	 */
	public void OpenExternalStore(String packageName, Context cntxt)	{
		String strurl1 = getInstance().getCatalog().getService().getStoreUrl();
		if (strurl1 == null) strurl1 = getInstance().getPlayerLayout().getHeader().getStoreUrl();
		strurl1 =String.format(strurl1, packageName);

		String strurl2 = getInstance().getCatalog().getService().getStoreUrl2();
		if (strurl2 == null) strurl2 = getInstance().getPlayerLayout().getHeader().getStoreUrl2();
		strurl2 =String.format(strurl2, packageName);
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strurl1));
			cntxt.startActivity(i);
		} catch(ActivityNotFoundException e ) { 
			Log.d(TAG, "GP is not installed");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strurl2));
			cntxt.startActivity(i);
		}
	}	

	public void OpenGameUrl(Context cntxt, String gameId)	{
		DTOGame game = catalog.getGameById(gameId);
		if (game != null) {
			String u = game.getYouTubeUrl();
			if ( u!=null && !u.equals("")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
				cntxt.startActivity(browserIntent);
			} else
				Log.e(TAG, "Game URL is missing. Id:" + gameId);
		} else 
			Log.e(TAG, "Game is missing. Id:" + gameId);
	}
 	
	public String getCategoryLabel(DTOCategory c)	{
		String result;
		DTOLCategory lc = playerLayout.getFirstLCategoryForGameCategory(c);
		result = (lc != null) ? lc.getText() : c.getName();
		return result;
	}
	

	/**
	 * nFirstItems outside 1..9 becomes 9. Example: 12 sorted games with nFirstItems 0 give the
	 * first 9, and 4 games with nFirstItems 6 give all 4. Returns null for an unknown category, a
	 * category without games, or an empty sort result.
	 */
	public Vector<String> getFirstSortedGamesForCategory(String catCategoryId, int sortMode, int nFirstItems)	{
		Vector<String> gmsort;
		Vector<String> gms;
		DTOCatalog cat = getInstance().getCatalog();
		DTOCategory category = cat.getCategoryById(catCategoryId);
		if ( category != null ) {
			gms = category.getGames();
			if ( gms == null ) return null;
			gmsort = cat.sortGameList(sortMode, gms);
			if ( gmsort != null && gmsort.size() > 0) {
				if ( nFirstItems < 1 || nFirstItems > 9 ) nFirstItems = 9;
				int i = (nFirstItems > gmsort.size()) ? gmsort.size() : nFirstItems;
				return new Vector<String>(gmsort.subList(0, i));
			}
		}
		return null;
	}

	/**
	 * Needs both a held license and DSIPLAY_SETTINGS_MENU set to "true".
	 */
	public boolean displaySettings(){
		return getInstance().hasLicense()
				&& appContext.getString(R.string.DSIPLAY_SETTINGS_MENU).equals("true"); 
	}
	
	/**
	 * The share text places three string resources around the game's long name and either the
	 * player URL (when USE_WHP_PLAYER_URL is "true") or the game's store name. getPackageInfo for
	 * the target messaging package throws when that app is not installed, which logs 722 and shows
	 * its dialog.
	 */
	public void doWhpShare(Activity activity, final String gameId) {
		DTOGame game = getInstance().getCatalog().getGameById(gameId);
		String gname = game.getLongName();
		String u;
		if (activity.getString(R.string.USE_WHP_PLAYER_URL).equals("true"))	{
			u = getInstance().getCatalog().getService().getPlayer().getPlayerUrl();
		} else {	//Default
			u = game.getStoreName();	//Default
		}
		String msg = activity.getString(R.string.whp_service_game_1)+" "+gname+". "+
			activity.getString(R.string.whp_service_game_2)+" "+u+activity.getString(R.string.whp_service_game_3);

		PackageManager pm = activity.getPackageManager();
	      try {
	          Intent waIntent = new Intent(Intent.ACTION_SEND);
	          waIntent.setType("text/plain");
	          pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
	          //Check if package exists or not. If not then code
	          //in catch block will be called
	          waIntent.setPackage("com.whatsapp");
	          waIntent.putExtra(Intent.EXTRA_TEXT, msg);
	          activity.startActivity(Intent.createChooser(waIntent, "Share with"));
	      } catch (PackageManager.NameNotFoundException e) {
	    	  logError(722, gameId);
	    	  showErrorDialog(activity, R.string.error_722, false);
	      }
	}

	public Vector<DTOProduct> getProductList() {
		Vector<DTOProduct> ps = catalog.getService().getProducts();
		return ps;
	}

	public String createProductIdForDevice(String srviceId, DTOProduct prd) {
		String s = srviceId;
		return s;
	}

	/**
	 * Listeners run on a new thread, not the caller's, so their UI work must be posted to the main
	 * thread.
	 */
	public void onFORPaymentOK(final String uid, final String pid, final String sid) {
		new Thread(new Runnable() {
			@Override 
			public void run() {
				for (ListenerFORPayment listener : listenersFORPayment) 
					listener.handlePaymentOK(PaymentStatusReceiver.PAYMENT_OK, uid, pid, sid);
			}
		}).start();
	}

	public boolean hideMenus() {
		return appContext.getString(R.string.HIDE_ALL_MENUS).equals("true");
	}
}
