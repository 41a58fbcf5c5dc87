package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MRGSGCMBroadcastReceiver extends
		GCMBroadcastReceiver {

	/**
	 * Routes incoming GCM intents to MRGSGCMIntentService; if the lookup fails, the empty name is
	 * returned. A push can reach a process where MRGService.onStart never ran: the library then
	 * takes the application context.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		if (MRGService.instance().getContext() == null) {
			MRGService.instance()._context = context.getApplicationContext();
		}
		String className = "";
		try {
			className = MRGSGCMIntentService.class.getName();
		} catch (RuntimeException ex) {
			Log.e(MRGSLog.LOG_TAG, ex.getMessage(),ex);
		} catch (Exception ex) {
			Log.e(MRGSLog.LOG_TAG, ex.getMessage(),ex);
		}
		return className;
	}

}
