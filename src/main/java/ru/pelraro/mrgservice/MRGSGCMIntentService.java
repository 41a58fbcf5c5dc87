/*
 * Handles GCM callbacks for the app. A new registration id is queued for upload together with the
 * device time zone, test flag and language. Each incoming message becomes a status-bar
 * notification. generateNotification reads the JSON "aps" payload and the numeric "ref" id from
 * the message extras. It tells any registered push delegate, then posts a notification whose tap
 * opens MRGSGCMActivity. The unregistration, deletion and error callbacks only log.
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

public class MRGSGCMIntentService extends GCMBaseIntentService {

	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		MRGSLog.vp("Device registered");
		MRGSLog.vp("registrationId =" +  registrationId);
		MRGSMap params2Send = new MRGSMap();
		// The request is built as a GET part carrying the action and a POST part carrying the
		// fields. It is handed to the transfer manager's sending buffer rather than sent here.
		params2Send.put("GET", new MRGSMap("action","deviceToken"));
		MRGSMap params = new MRGSMap();
		params.addObject("deviceToken", registrationId);
		params.addObject("timeZone",MRGSDevice.instance().getTimeZone());
		params.addObject("testDevice", MRGSDevice.instance().getTestDevice());
		params.addObject("language", MRGSDevice.instance().getLanguage());
		params2Send.put("POST", params);
		MRGSTransferManager.addToSendingBuffer(params2Send);	
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		MRGSLog.vp("Device unregistered");
		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		MRGSLog.vp("Received new message");
		generateNotification(context, intent.getExtras());		
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		MRGSLog.vp("Received deleted messages notification");
	}

	@Override
	protected void onError(Context context, String errorId) {
		MRGSLog.vp("Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		MRGSLog.vp("Received recoverable error: " + errorId);
		// Whether GCM retries is left to the base class's decision.
		return super.onRecoverableError(context, errorId);
	}
	
	void generateNotification(Context context, Bundle msgBundle) {
		MRGSMap msgInfo = MRGSJson.mapWithString(msgBundle.getString("aps"));
		// "ref" must be a decimal integer; a missing or non-numeric value throws
		// NumberFormatException. The same number serves as the notification id and the
		// PendingIntent request code, so a second message with the same ref replaces the first
		// notification.
		int notifId = Integer.parseInt(msgBundle.getString("ref"));
		
		// The launcher icon is looked up by name in the application's package. getIdentifier
		// returns 0 when no such drawable exists.
		int icon = getResources().getIdentifier("ic_launcher", "drawable", MRGSApplication.instance().getApplicationBundleIdentifier());
		String title = MRGSApplication.instance().getApplicationBundleDisplayName();
		long when = System.currentTimeMillis();
		 
		Object omsg = msgInfo.valueForKey("alert");
        Object osound = msgInfo.valueForKey("sound");
        String sound = null;
        if (osound != null) {
        	sound = osound.toString();
        } 
        String msg = null;
        if (omsg != null) {
        	msg = omsg.toString();
        }
        
        Intent notificationIntent = new Intent(context, MRGSGCMActivity.class);
        notificationIntent.putExtra("MRGSNotificationTitle", title);
        notificationIntent.putExtra("MRGSNotificationMessage", msg);
        notificationIntent.putExtra("MRGSNotificationId", notifId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);        
        // Different ref values give separate PendingIntents. For a repeated ref,
        // FLAG_UPDATE_CURRENT swaps in the new title, message and id extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
        MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler._delegate;
        if (delegate != null) {
        	// The delegate is called before the notification is posted, and it is called for every
        	// message.
        	delegate.receivedNotification(notifId, title, msg, false);
        }
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setTicker(msg);
        builder.setWhen(when);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
    	// Vibration is always on. A missing sound or the value "default" adds the default sound.
    	// Any other value is treated as the name of a raw resource in this package; for example,
    	// "coin" plays raw resource coin.
    	int defaults = Notification.DEFAULT_VIBRATE;	

        if (sound != null) {
    		if (sound.equals("default")) {
    			defaults |= Notification.DEFAULT_SOUND;
    		} else {
    			String uri = "android.resource://" + context.getPackageName() + "/raw/"
    			        + sound;
                builder.setSound(Uri.parse(uri));
    		}
    	} else {
    		defaults |= Notification.DEFAULT_SOUND;
    	}        
        builder.setDefaults(defaults);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifId, builder.getNotification());        
	}



}
