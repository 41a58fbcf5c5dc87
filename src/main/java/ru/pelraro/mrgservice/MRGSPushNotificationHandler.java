/*
 * A public static slot for one callback object, whose single method gets a notification's id,
 * title, message and a flag.
 */
package ru.pelraro.mrgservice;

/**
 * Holds the application's listener for push notifications; MRGSGCMIntentService tells it of each message before
 * the notification is posted.
 */
public class MRGSPushNotificationHandler {
	/**
	 * Null until the app assigns it, and it holds only one listener at a time.
	 */
	public static MRGSPushNotificationDelegate _delegate = null;

	public interface MRGSPushNotificationDelegate {
		void receivedNotification(int id, String title, String message, boolean flag);
	}
}
