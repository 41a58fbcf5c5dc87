/*
 * Reads and clears the Twitter access token and secret kept in the app's default
 * SharedPreferences; nothing here writes them.
 */
package com.welberex.socialconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TwitterSC {
	private static final String LOG_TAG = "TwitterSC";

	public static final int m_iRequestCode = 96747564;
	private SharedPreferences mPrefs;

	public TwitterSC(Context context)
	{
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	//returns true when either stored token is missing
	public boolean IsTweetAuthValid()
	{
		String access_token, access_token_secret;
    	access_token = mPrefs.getString("twitter_access_token", "");
    	access_token_secret = mPrefs.getString("twitter_access_token_secret", "");
    	
		return access_token==""||access_token_secret=="";
	}

	public void Twitter_Logout()
	{
    	// commit writes synchronously, so both keys are gone by the time this returns; removing a
    	// key that is absent does no harm.
    	SharedPreferences.Editor edit = mPrefs.edit();
        edit.remove("twitter_access_token");
        edit.remove("twitter_access_token_secret");
        edit.commit();
	}
}
