/*
 * Extends the base GameApp startup with two steps: it initializes the Fiksu tracking manager, then
 * logs the device id and Android id at verbose level. Exceptions from either step are caught and
 * ignored, so application creation always continues.
 */
package com.sellarix.epicforces;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welberex.GameApp;
import com.fiksu.asotracking.FiksuTrackingManager;

public class EpicForcesApplication extends GameApp {
	@Override
	public void onCreate() {
		super.onCreate();
		try {			
			initializeFiksu();		
		} catch (Exception ex) {

		}
		printDeviceInfo();
	}
	
	private void initializeFiksu() {
		FiksuTrackingManager.initialize(this);
	}
	
	private void printDeviceInfo() {
		try {
			TelephonyManager tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Concatenating with "" turns a null id into the text "null" instead of throwing.
			String deviceId = "" + tManager.getDeviceId();
			String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.v("DEVICE", "Device id " + deviceId + " androidId " + androidId);
		}		
		catch (Exception ex) {
			
		}
		
	}
}
