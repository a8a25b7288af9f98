/*
 * Shows one payment button per product from the Model's product list, starts a payment through the
 * inherited makePayment when one is tapped, and then requests a license from the server for the
 * paying user. The user id passed to handlePaymentOK is stored in private SharedPreferences with a
 * timestamp. If the screen is reopened within an hour, it skips the buttons and retries the
 * license request for that user. retreiveLicense posts the id as a header through
 * Model.getLicenseEx, and its listener either opens a registration URL, launches the static
 * sNextAction intent or shows an error dialog. The activity registers itself as the Model's
 * payment listener in onCreate and unregisters on the close button and on back.
 */
package com.velviren.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.velviren.R;
import com.velviren.WebViewActivity;
import com.velviren.customfont.CustomButton;
import com.velviren.customfont.CustomTextView;
import com.velviren.customfont.ErrorDialog;
import com.velviren.model.BaseRequestListener;
import com.velviren.model.Model;
import com.velviren.model.data.catalog.DTOProduct;
import com.velviren.watchdog.AYCEWatchdogService;
import com.velviren.watchdog.AYCEWatchdogTimer;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import mp.MpUtils;
import mp.PaymentActivity;
import mp.PaymentRequest;

public class FORPaymentActivity extends PaymentActivity implements Model.ListenerFORPayment {
	private String TAG = "FORPaymentActivity";
	/**
	 * Category passed to EasyTracker for both the license request event and the run event.
	 */
	private String trackEventCategory = "/AYCE";
	
	/**
	 * Filled from the Model in onCreate; each entry becomes a button's tag, which paymentCB casts
	 * back to DTOProduct.
	 */
	private  Vector<DTOProduct> products = null;
	
    /**
     * One click handler shared by all three buttons: it reads the DTOProduct that setPaymentBtn
     * stored as the tag and turns it into a PaymentRequest.
     */
    private View.OnClickListener paymentCB = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	DTOProduct prd = (DTOProduct)v.getTag();
        	PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();       	
        	builder.setService (prd.getFId(), prd.getK() ); // payment service number
        	builder.setDisplayString (prd.getTitle()); // caption in payment activity
        	
        	builder.setProductName(Model.getInstance().createProductIdForDevice(prd.getId(), prd)); // product ID
        	builder.setType (0);
        	builder.setIcon(R.drawable.title_brand_orange);
        	PaymentRequest pr = builder.build();
        	// The outcome is not returned here; this activity learns of a paid user only when
        	// handlePaymentOK is called.
        	makePayment (pr);
        }
    };
	
	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        setContentView(R.layout.payment);
        CustomTextView mTitle = (CustomTextView)findViewById(R.id.title);
        mTitle.setText(R.string.payment_title);
        CustomTextView mMessage = (CustomTextView)findViewById(R.id.message);
        mMessage.setMovementMethod(new ScrollingMovementMethod());
        mMessage.setText(R.string.payment_message);
        
        // Payment broadcasts are enabled with the app's permission name before any button can
        // start a payment.
        MpUtils.enablePaymentBroadcast (this, "com.velviren.PAYMENT_BROADCAST_PERMISSION");
        CustomButton pay1Button = (CustomButton) findViewById (R.id.payment1_button);
        CustomButton pay2Button = (CustomButton) findViewById (R.id.payment2_button);
        CustomButton pay3Button = (CustomButton) findViewById (R.id.payment3_button);
        // All buttons start hidden, and setPaymentBtn shows only those that receive a product, so
        // with one product only payment1_button appears.
        pay1Button.setVisibility(View.GONE);
        pay2Button.setVisibility(View.GONE);
        pay3Button.setVisibility(View.GONE);
        View vNoService = findViewById(R.id.payment_msg_noservice);
        
        ImageButton bClose = (ImageButton)findViewById(R.id.cancelPaymentBtn);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The listener is removed before finishing so the Model no longer holds this
            	// activity for handlePaymentOK.
            	Model.getInstance().removePaymentListener(FORPaymentActivity.this);
            	finish(); 
            }
        });
        
        // Reset on every creation; it stays "" when there are no products, and otherwise holds the
        // result of GetData.
        userFromPrevAction="";
        products = Model.getInstance().getProductList();
        if ( products == null || products.size()==0 ) {
        	vNoService.setVisibility(View.VISIBLE);
        } else {
        	vNoService.setVisibility(View.GONE);
        	// GetData returns "" unless a user was saved less than an hour ago; a non-empty id
        	// skips the buttons and goes straight to the license request.
        	userFromPrevAction = GetData(); // Read user last registration
        	if (!"".equals(userFromPrevAction)) {
        		retreiveLicense(userFromPrevAction);
        	} else {
        		int i=0;
        		for (DTOProduct p : products ) {
        			setPaymentBtn(i, p);
        			i++;
        		}
        	}
        }
        // Registered last and on every path, including the no-service one; the close button and
        // onBackPressed remove it again.
        Model.getInstance().addPaymentListener(this);
	}
	
	@Override
	public void onBackPressed() {
		Model.getInstance().removePaymentListener(this);
		super.onBackPressed();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // instance state is intentionally not saved
    }
	/**
	 * Binds product p to the button chosen for index i and makes that button visible with the
	 * product title.
	 */
	private void setPaymentBtn(int i, DTOProduct p) {
		int rId = getPaymentBtnRid(i);
		Button payButton = (Button)findViewById(rId);
		payButton.setTag(p);
		payButton.setText(p.getTitle());
		payButton.setOnClickListener(paymentCB);
		payButton.setVisibility(View.VISIBLE);		
	}
	/**
	 * Indexes 0 and 1 map to the first two buttons and every higher index to payment3_button, so
	 * with four products indexes 2 and 3 both write to the third button and the last product's
	 * title and tag remain.
	 */
	private int getPaymentBtnRid(int i) {
		int i1;
		switch (i) {
		case 0: 
			i1=R.id.payment1_button;
			break;
		case 1: 
			i1=R.id.payment2_button;
			break;
		default:
			i1=R.id.payment3_button;
		}
		return i1;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	// Payment Listener methods
	@Override
	public void handlePaymentOK(int errorCode, final String fusrid, final String fprodid, final String fsrvid) {
		// Posted to the UI thread because retreiveLicense creates a ProgressDialog, which Android
		// allows only on that thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The user is saved before the request, so if the license call fails or the screen
				// is reopened within an hour, the same user is retried instead of paying again.
				SaveData(fusrid); // save the payment user for next time
				retreiveLicense(fusrid);
			}
		});
	}

	/**
	 * Stores an empty id with a fresh timestamp, so GetData returns "" and the next visit shows
	 * the payment buttons again.
	 */
	protected void ClearData() {
		SaveData("");
	}
    /**
     * SaveData and GetData each declare the same preference file and key names locally, so a
     * rename has to be made in both.
     */
    protected void SaveData(String fusrid) {
		final String FORT_ACTIVITY_PREF_USER_PARAM = "u";
		final String FORT_ACTIVITY_PREF_TIME_PPARAM = "ts";
		final String FORT_ACTIVITY_PREF = "FORT_ACT";
		// GetData reads this timestamp back to expire the saved id after an hour.
		long ts = Calendar.getInstance().getTimeInMillis();
		SharedPreferences prefs = getSharedPreferences(FORT_ACTIVITY_PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(FORT_ACTIVITY_PREF_USER_PARAM, fusrid);
		editor.putLong(FORT_ACTIVITY_PREF_TIME_PPARAM, ts);
    	editor.commit();
	}
    protected String GetData() {
    	final String FORT_ACTIVITY_PREF_USER_PARAM = "u";
    	final String FORT_ACTIVITY_PREF_TIME_PPARAM = "ts";
    	final String FORT_ACTIVITY_PREF = "FORT_ACT";
    	// 3600*1000 = 3,600,000 ms, one hour.
    	final long TIME_INTERVAL_TO_RETRY_GET_LICENSE = 3600*1000; // in milliseconds
		String s;
		long ts = Calendar.getInstance().getTimeInMillis();
		SharedPreferences prefs = getSharedPreferences(FORT_ACTIVITY_PREF, MODE_PRIVATE);
		long savedts = prefs.getLong(FORT_ACTIVITY_PREF_TIME_PPARAM, -1);
		// A missing timestamp is only logged here and then falls into the age check below: with
		// savedts at -1 the difference is ts + 1, far above one hour, so "" is returned.
		if (savedts == -1 ) {
			Log.d(TAG, "no saved data");
		} 
		// Example: an id saved 3,599,000 ms ago is not above the limit and is returned; one saved
		// 3,601,000 ms ago gives "".
		if ( (ts - savedts ) > TIME_INTERVAL_TO_RETRY_GET_LICENSE  ) {
			Log.d(TAG, "Saved data is too old. ts: " + ts + " savedts: " + savedts );
			s = "";
		} else {
			s = prefs.getString(FORT_ACTIVITY_PREF_USER_PARAM, "");
		}
		return s;
    }    
    
    /**
     * Read when retreiveLicense builds its listener, so the listener keeps the intent that was set
     * at request time even if this field changes before the response arrives.
     */
    public static Intent sNextAction;
    /**
     * Header name under which the user id is posted with the license request.
     */
    private static final String FORT_USER_HEADER = "FORT_2";
    private String userFromPrevAction = "";
    
	/**
	 * Shows a cancelable spinner and asks the Model for a license with the user id in the FORT_2
	 * header; each listener callback dismisses the spinner before acting.
	 */
	public void retreiveLicense(final String fusrid) {
		Log.d(TAG,"No License! showing 'Rereive License Dialog' ...");
		EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "GetRentalLicense", 0);
		final ProgressDialog progressDialog = ProgressDialog.show(
				this,
				"", 
				getString(R.string.license_please_wait),
				true,
				true
				);
	
		HashMap<String, String>mapPostHeaders = new HashMap <String, String>();
		mapPostHeaders.put(FORT_USER_HEADER, fusrid); 
		Model.getInstance().getLicenseEx(false, mapPostHeaders, new BaseRequestListener() {
			 			// The listener keeps its own references to the activity and to the current
			 			// sNextAction for use in the callbacks below.
			 			private Activity activity = FORPaymentActivity.this;
						private Context ctx = FORPaymentActivity.this;
			 			private Intent nextAction = sNextAction;
			 
			            @Override
			            public void onComplete(final int responseCode, final String moreInfo) {
			                Log.d("getLicense", "Got License (register)!: " + responseCode);
			                progressDialog.dismiss();
			                // Code 100 carries a URL in moreInfo: it opens in the system browser
			                // unless the SERVICE_REG_EXTERNAL_BROWSER string resource is exactly
			                // "false", in which case it opens in WebViewActivity, both started as
			                // new tasks.
			                if (responseCode == 100) {
			                	if (!ctx.getString(R.string.SERVICE_REG_EXTERNAL_BROWSER).equals("false")) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(moreInfo));
									browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(browserIntent);			                	
			                	} else { 
			                		WebViewActivity.setStartURL(moreInfo);
			                		Intent webViewIntnt = new Intent(ctx, WebViewActivity.class);
			                		webViewIntnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                		ctx.startActivity(webViewIntnt);
			                	}
			                } else if (responseCode == 0) {
			                	// Code 0 clears the saved user so later visits show the buttons
			                	// again; with no nextAction the activity simply stays open.
			                	ClearData();
								if (nextAction != null) {					            
									// Shortcut install intents are sent as a broadcast rather than
									// started as an activity.
									if (nextAction.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
										ctx.sendBroadcast(nextAction);
										finish(); // payment activity... 
									} else {
										try {
											EasyTracker.getTracker().trackEvent(trackEventCategory, "Click", "Run", 0);
											// Before launching, the watchdog usage for the
											// intent's packageName extra is reset to the current
											// time and the watchdog timer receiver is broadcast.
											AYCEWatchdogService.resetUsage(ctx, nextAction.getStringExtra("packageName"), System.currentTimeMillis());
											Intent timerWatchdog = new Intent(ctx, AYCEWatchdogTimer.class);
											ctx.sendBroadcast(timerWatchdog);
											ctx.startActivity(nextAction);
											finish(); // payment activity... 
										}
										catch(ActivityNotFoundException e) {
											// If no activity handles nextAction, error 201 is
											// logged and a dialog offers a remove button, which
											// calls Model.removeApk with the gameId, and a cancel
											// button.
											final String gameId = nextAction.getStringExtra("gameId");						
											Log.e(TAG, "Tried running " + gameId + " but couldn't find activity");
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													final ErrorDialog errorDialog = new ErrorDialog(activity);
													Model.getInstance().logError(201, gameId);
													errorDialog.setMessage(activity.getString(R.string.error_201));
													errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, R.drawable.remove, new View.OnClickListener() {														
														@Override
														public void onClick(View v) {
															errorDialog.dismiss();
															Model.getInstance().removeApk(gameId, activity);									
														}
													});
													errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.drawable.cancel, new View.OnClickListener() {							
														@Override
														public void onClick(View v) {
															errorDialog.dismiss();
														}
													});
													errorDialog.show();
												}
											});
										}						            	
									}
								}
			                } else {
			                    // Any other code leaves the saved user in place, so reopening the
			                    // screen within an hour retries the license instead of paying
			                    // again.
			                    Log.e("getLicense", "Got errornous response from server: " + responseCode);
			                    final String gameId = (nextAction != null) ? nextAction.getStringExtra("gameId") : "";
			                    activity.runOnUiThread(new Runnable() {
			                    	@Override
			                    	public void run() {
					                    ErrorDialog errorDialog = new ErrorDialog(activity);
					                    // The message defaults to error_102. Only 110, 702 and 602
					                    // pick other messages (error_101, error_702, error_110),
					                    // and 602 is logged as 110. Every other code logs 102.
					                    int errorMessageId = R.string.error_102;
					                    switch (responseCode) {
										case 1:
											Model.getInstance().logError(102, gameId);
											break;
										case 10:
											errorMessageId = R.string.error_102;
											Model.getInstance().logError(102, gameId);
											break;
										case 105:
											Model.getInstance().logError(102, gameId);
											break;
										case 110:
											errorMessageId = R.string.error_101;
											Model.getInstance().logError(101, gameId);
											break;
										case 503:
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
										case 604:
											Model.getInstance().logError(102, gameId);
											break;
										case 702:
											errorMessageId = R.string.error_702;
											Model.getInstance().logError(702, gameId);
											break;
										case 602:
											Model.getInstance().logError(110, gameId);
											errorMessageId = R.string.error_110;
											break;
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

						@Override
						public void onServerError(Exception e) {
			                // Server errors and missing files both log code 3 and show error_3;
			                // the game id is "-1" when there is no nextAction, unlike the "" used
			                // for response codes.
			                e.printStackTrace();
			                Log.e("getLicense", e.getMessage());	 
			                progressDialog.dismiss();
			                activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ErrorDialog dialog = new ErrorDialog(activity);
					                Model.getInstance().logError(3, (nextAction != null) ? nextAction.getStringExtra("gameId") : "-1");
					                dialog.setMessage(activity.getString(R.string.error_3));
					                dialog.show();
								}
			                });								
						}
			 
			            @Override
			            public void onFileNotFoundException(FileNotFoundException e) {
			                e.printStackTrace();
			                Log.e("getLicense", e.getMessage());	                
			                progressDialog.dismiss();
			                activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ErrorDialog dialog = new ErrorDialog(activity);
					                Model.getInstance().logError(3, (nextAction != null) ? nextAction.getStringExtra("gameId") : "-1");
					                dialog.setMessage(activity.getString(R.string.error_3));
					                dialog.show();
								}
			                });								
						}
			 
			            @Override
			            public void onIOException(IOException e) {
			                e.printStackTrace();
			                Log.e("getLicense", e.getMessage());
			                progressDialog.dismiss();
			                activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Model.getInstance().showNoConnectivityForRegistrationDialog(activity);
								}
			                });		 
						}
					});

			}
	

}
