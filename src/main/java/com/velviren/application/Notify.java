/*
 * Posts a notification for a push message. notifyMsgGP builds an intent to SplashActivity carrying
 * the game id from i1, and notifyMsgEU builds a view intent for the URL in u. post gives each
 * notification a new id, takes the title from i2 or else the app name, and takes the text from m.
 */
package com.velviren.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velviren.ItemPageBase;
import com.velviren.R;
import com.velviren.SplashActivity;
import com.velviren.model.data.notify.DTONotMgs;

/*
 * Notifications for push messages: GP opens a game's page (through the start), EU opens a URL
 */
public class Notify {

	/**
	 * Grows by one per notification and serves as both the notification id and the PendingIntent
	 * request code.
	 */
	private static int lastNotificationId = 0;

	public static void notifyMsgGP(Context context, DTONotMgs msg) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra(ItemPageBase.GAME_ID, msg.i1);
		post(context, msg, intent);
	}

	public static void notifyMsgEU(Context context, DTONotMgs msg) {
		post(context, msg, new Intent(Intent.ACTION_VIEW, Uri.parse(msg.u)));
	}

	private static synchronized void post(Context context, DTONotMgs msg, Intent intent) {
		int id = ++lastNotificationId;
		// The intent is started from a notification, outside any activity task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String title = TextUtils.isEmpty(msg.i2) ? context.getString(R.string.app_name) : msg.i2;
		// The distinct request code keeps each PendingIntent apart, so FLAG_UPDATE_CURRENT doesn't
		// replace an earlier notification's game id with this one's. Auto-cancel removes the
		// notification when it is tapped.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(msg.m)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(id, notification);
	}
}
