/*
 * Wraps the Odnoklassniki SDK so that callers, through JNICallback, can log in, log out, fetch the
 * user's info, picture and friends, and send app invites. onCreate must run first: it creates the
 * SDK instance, which every method that calls the SDK except IsAuthorised uses without a null
 * check, and it builds the token listener that sends login results to onLogin. Each request runs
 * its SDK call on an AsyncTask background thread, parses the JSON in onPostExecute, and answers
 * its callback with a Bundle whose PARAM_0 is the success flag and whose PARAM_1, where present,
 * holds the data. Each task nulls its callback after invoking it, which keeps later error paths
 * from answering a second time.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.welberex.JNICallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class OdnoklassnikiSC {
	private static final String LOG_TAG = "OdnoklassnikiSC";
	Activity mActivity=null;
	Odnoklassniki mOdnoklassniki = null;
	/**
	 * Set by Login and cleared by onLogin after one use, so a token result with no pending Login
	 * call reaches nobody.
	 */
	private JNICallback mOnLogin = null;
	private OkTokenRequestListener mTokenRequestListener = null;
	
	public OdnoklassnikiSC(Activity activity){
		mActivity = activity;
	}
	
	public void onCreate(String AppId, String AppSecret, String AppPublicKey){
		mOdnoklassniki = Odnoklassniki.createInstance(mActivity.getApplicationContext(), AppId, AppSecret, AppPublicKey);
		
		// The listener's three outcomes become a boolean: success reports true, while error and
		// cancel both report false.
		mTokenRequestListener = new OkTokenRequestListener() {
            public void onSuccess(String newToken) {
            	
                Log.v(LOG_TAG, "OK RequestListener Your token: " + newToken);
                onLogin(true);
            }

            public void onError() {
            	Log.v(LOG_TAG, "OK RequestListener Error");
            	onLogin(false);
            }

            public void onCancel() {
            	Log.v(LOG_TAG, "OK RequestListener Cancel");
            	onLogin(false);
            }
        };
        
        mOdnoklassniki.setTokenRequestListener(mTokenRequestListener);
	}
	
	/**
	 * Sets again the listener that onStop detached. Refreshes only when a token is already stored,
	 * so an app that has never logged in is left alone.
	 */
	public void onStart() {
		Log.d(LOG_TAG, "OK onStart");
		mOdnoklassniki.setTokenRequestListener(mTokenRequestListener);
		RefreshToken();
	};

	/**
	 * Detaches the listener set in onCreate. Authorization results that arrive after this do not
	 * reach onLogin until onStart sets the listener again.
	 */
	public void onStop() {
		mOdnoklassniki.removeTokenRequestListener();
	};
	
	/**
	 * This is the only method that tolerates being called before onCreate; it then reports false.
	 */
	public boolean IsAuthorised() {
		boolean bRet = false;
		if(mOdnoklassniki != null)
        {
			bRet = mOdnoklassniki.hasAccessToken();
		}
		return bRet;
	}
	
	/**
	 * When showUI is false nothing happens: no request is made, and the callback is neither stored
	 * nor ever called.
	 */
	public void Login(boolean showUI, JNICallback onLogin) {
		Log.d(LOG_TAG, "OK Logging in");
		if (showUI)
		{
			mOdnoklassniki.requestAuthorization(mActivity, false, "VALUABLE ACCESS", "APP_INVITE");
			// The callback is stored after the request starts and is answered by onLogin when the
			// token listener fires.
			mOnLogin = onLogin;
		}
	}

	public void Logout() {
		Log.d(LOG_TAG, "OK Logging out");
		mOdnoklassniki.clearTokens(mActivity);
	}
	
	/**
	 * method is the API method name, sent as it is, and fields is sent as the single fields
	 * parameter; on success PARAM_1 holds id, name, gender, birthday and location strings.
	 */
	public void RequestUserInfo(String method, String fields, JNICallback onUserInfo) {
		Log.d(LOG_TAG, "OK RequestUserInfo: url = " + method + ", params = " + fields);
		AsyncTask<String, Void, String> api = new AsyncTask<String, Void, String>() {
			// A field, unlike the captured parameter, can be set to null once the callback has
			// been answered.
			private JNICallback mOnUserInfo = onUserInfo;
			private void onUserInfoError()
			{
				// Answers failure with PARAM_0 false and an empty PARAM_1, then clears the
				// callback so this task does not answer again.
				if (mOnUserInfo != null)
				{
					Bundle oParam = new Bundle();
					oParam.putBoolean("PARAM_0", false);
			        oParam.putBundle("PARAM_1", new Bundle());
			        mOnUserInfo.InvokeMe(oParam);
			        mOnUserInfo = null;
				}
			}
			
            @Override
            protected String doInBackground(String... args) {
                String json = null;

                try {
                	Map<String, String> tmpParams = new HashMap<String, String>();
                	tmpParams.put("fields", args[1]);
                    // Any exception, not only I/O, lands in the catch; json then stays null, so
                    // onPostExecute also takes the failure path, where the callback is already
                    // cleared.
                    json = mOdnoklassniki.request(args[0], tmpParams, "get");
                } catch (Exception e) {
                    Log.e("LOG_TAG", "OK Failed to get current user info", e);
                	onUserInfoError();
                }

                return json;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json != null && !json.isEmpty()) {
                    Log.v(LOG_TAG, "OK Get current user result: " + json);
                    
                    Bundle oParam = new Bundle();
                    try {
                        JSONObject jsResponse = new JSONObject(json);
                        
                        // optString returns an empty string when the key is absent, so an empty
                        // error means the call succeeded.
                        String error = jsResponse.optString("error_msg");
                        
            			if(!error.isEmpty())
            			{
            				// A server error starts a token refresh, but only if a token is
            				// stored, before the failure is reported; the request itself is not
            				// retried.
            				RefreshToken();
            				onUserInfoError();
            				Log.e(LOG_TAG, "OK ERROR: Get current user result: " + error);
            			}
            			else
            			{
	                        Bundle oAccountInfo = new Bundle();
	                        // Missing keys come back as empty strings, so all five keys are always
	                        // present in the Bundle.
	                        oAccountInfo.putString("id", jsResponse.optString("uid"));
	                        oAccountInfo.putString("name", jsResponse.optString("name") );
                            
	                        String gender = jsResponse.optString("gender");
	                        String birthday = jsResponse.optString("birthday");
	                        String location = jsResponse.optString("location");
	                        oAccountInfo.putString("gender", gender);
	                        oAccountInfo.putString("birthday", birthday);
	                        oAccountInfo.putString("location", location);
	
		        			oParam.putBoolean("PARAM_0", true);
		        			oParam.putBundle("PARAM_1", oAccountInfo);
	        			}
                        
                        // On the error branch above, onUserInfoError has already cleared the
                        // callback, so this block only invokes it on success.
                        if (mOnUserInfo != null)
                        {
	                        mOnUserInfo.InvokeMe(oParam);
	                        mOnUserInfo = null;
                        }
                    } catch (JSONException e) {
                        Log.e("LOG_TAG", "OK Failed to parse current user info", e);
                        onUserInfoError();
                    }
                }
                else
                {
                	onUserInfoError();
                }
            }
        };

        // These become args[0] and args[1] in doInBackground.
        api.execute(method, fields);
	}

	public void RequestFriendsList(JNICallback onFriends) {
		Log.d(LOG_TAG, "OK RequestFriendsList");
		LoadFriends("friends.get", onFriends);
	}
	
	/**
	 * Same flow as RequestFriendsList but with friends.getByDevices, to which LoadFriends adds
	 * devices=ANDROID.
	 */
	public void RequestFriendsListForInvite(JNICallback onFriends) {
		Log.d(LOG_TAG, "OK RequestFriendsList");
		LoadFriends("friends.getByDevices", onFriends);
	}
	
	/**
	 * Runs two requests in sequence: method returns a JSON array of friend ids, and those ids are
	 * joined and sent to users.getInfo for names. On success PARAM_1 is a Bundle of per-friend
	 * Bundles, each holding id and name, keyed PARAM_0, PARAM_1 and so on in response order.
	 */
	public void LoadFriends(String method, JNICallback onFriends) {

        AsyncTask<String, Void, String> api = new AsyncTask<String, Void, String>() {
			private JNICallback mOnFriends = onFriends;
			private void onFriendListError()
			{
				if (mOnFriends != null)
				{
					Bundle oParam = new Bundle();
	        		oParam.putBoolean("PARAM_0", false);
	    	        oParam.putBundle("PARAM_1", new Bundle());
	    	        mOnFriends.InvokeMe(oParam);
	    	        mOnFriends = null;
				}
			}
			
            @Override
            protected String doInBackground(String... args) {
                String json = null;

                try {
                	String method = args[0];
                	Map<String, String> tmpParams = new HashMap<String, String>();
                	
                	// Only friends.getByDevices gets the devices parameter; any other method is
                	// sent with no parameters.
                	if("friends.getByDevices".equals(method))
                		tmpParams.put("devices", "ANDROID");
                		
                    json = mOdnoklassniki.request(method, tmpParams, "get");
                } catch (IOException e) {
                    Log.e("LOG_TAG", "OK Failed to request friends list", e);
                	onFriendListError();
                }

                return json;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json != null && !json.isEmpty()) {
                	Log.v(LOG_TAG, "OK Response on friends.get: " + json);
                	
                    try {
                    	// The response must be a bare JSON array; an object, such as an error
                    	// reply, throws JSONException and goes to the failure path.
                    	JSONArray uids = new JSONArray(json);
                    	String ids="";
                    	// Joins the ids with commas and no trailing comma: ["11","22","33"] gives
                    	// "11,22,33". An empty array gives an empty string, which is still sent to
                    	// users.getInfo.
                    	for (int i = 0; i < uids.length(); i++)
                    	{
                    		ids += uids.optString(i, "");
                    		if(i < (uids.length()-1))
                    			ids+=",";
                    	}
                    	
                        // Second request: resolve the friend ids into names
                        AsyncTask<String, Void, String> api = new AsyncTask<String, Void, String> (){
                            @Override
                            protected String doInBackground(String... args) {
                                String json = null;

                                try {
                                	String uids = args[0];

                                	Map<String, String> tmpParams = new HashMap<String, String>();
                        	    	tmpParams.put("uids", uids);
                        	    	tmpParams.put("fields", "name");
                        	    	json = mOdnoklassniki.request("users.getInfo", tmpParams, "get");
                                } catch (IOException e) {
                                    Log.e("LOG_TAG", "OK Failed to request friends info", e);
                                    // This helper and mOnFriends belong to the outer task, so both
                                    // tasks share one callback slot and one answer.
                                    onFriendListError();
                                }

                                return json;
                            }

                            @Override
                            protected void onPostExecute(String json) {
                            	Log.v(LOG_TAG, "OK Response on friends.get: " + json);
                            	// friends stays null when json is null or cannot be parsed, and
                            	// both cases fall to the failure branch below.
                            	JSONArray friends = null;
                            	Bundle oParam = new Bundle();
                                try {
                                	if (json != null)
                                		friends = new JSONArray(json);
                                } catch (JSONException e) {
                                    Log.e("LOG_TAG", "OK Failed to parse user friends", e);
                                }

                                // An empty friend list counts as failure, the same as a failed
                                // request or a parse error.
                                if (friends != null && friends.length() != 0)
                                {
                                	oParam.putBoolean("PARAM_0", true);
                                	Bundle oFriendList = new Bundle();
                        			for(int i=0; i < friends.length(); i++)
                        			{
                            			JSONObject friend = friends.optJSONObject(i);
                                        Bundle oAccountInfo = new Bundle();
                                        oAccountInfo.putString("id", friend.optString("uid"));
                                        oAccountInfo.putString("name", friend.optString("name"));
                                        // Keys follow response order, so the third friend is
                                        // stored under PARAM_2.
                                        oFriendList.putBundle("PARAM_" + i, oAccountInfo);
                        			}
                        			oParam.putBundle("PARAM_1", oFriendList);
                                }
                                else
                                {
                                	onFriendListError();
                                }

                                // After the failure branch the callback is already null, so it is
                                // invoked here only with the filled success Bundle.
                                if (mOnFriends != null)
                                {
	                                mOnFriends.InvokeMe(oParam);
	                                mOnFriends = null;
                                }
                            }
                        };
                        // The inner task is started from the outer onPostExecute, so the callback
                        // is answered only after both requests finish.
                        api.execute(ids);
                    } catch (JSONException e) {
                        Log.e("LOG_TAG", "OK Failed to parse user friends", e);
                    	onFriendListError();
                    }
                }
                else
                {
                	onFriendListError();
                }
            }
        };

        api.execute(method);
	}
	
	/**
	 * Only the first account in the response is reported, with its uid as id and its pic128x128
	 * value as url, even when uids names several users.
	 */
	public void RequestUserPic(String method, String uids, String fields, JNICallback onUserPic) {
		Log.d(LOG_TAG, "OK RequestUserPic: url = " + method + ", uids = " + uids + ", param = " + fields);
		AsyncTask<String, Void, String> api = new AsyncTask<String, Void, String>() {
			private JNICallback mOnUserPic = onUserPic;
			private void onUserPicError()
			{
				if (mOnUserPic != null)
				{
					Bundle oParam = new Bundle();
					oParam.putBoolean("PARAM_0", false);
			        oParam.putBundle("PARAM_1", new Bundle());
			        mOnUserPic.InvokeMe(oParam);
			        mOnUserPic = null;
				}
			}
			
            @Override
            protected String doInBackground(String... args) {
                String json = null;

                try {
                	Map<String, String> tmpParams = new HashMap<String, String>();
                	tmpParams.put("uids", args[1]);
                	tmpParams.put("fields", args[2]);
                    json = mOdnoklassniki.request(args[0], tmpParams, "get");
                } catch (Exception e) {
                    Log.e("LOG_TAG", "OK Failed to get user pic", e);
                	onUserPicError();
                }

                return json;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json != null && !json.isEmpty()) {
                    Log.v(LOG_TAG, "OK Get user pic: " + json);
                    JSONArray accounts = null;
                    Bundle oParam = new Bundle();
                    try {
                    	accounts = new JSONArray(json);
                    } catch (JSONException e) {
                        Log.e("LOG_TAG", "OK Failed to parse user friends", e);
            		}
                    
                    // A parse failure leaves accounts null and is treated like an empty array.
                    if (accounts != null && accounts.length() != 0)
                    {
	        			oParam.putBoolean("PARAM_0", true);

	                    JSONObject account = accounts.optJSONObject(0);
                        Bundle oAccountInfo = new Bundle();
                        oAccountInfo.putString("id", account.optString("uid"));
                        oAccountInfo.putString("url", account.optString("pic128x128") );
	        			oParam.putBundle("PARAM_1", oAccountInfo);
                    }
                    else
                    {
                    	onUserPicError();
                    }
                    
                    if (mOnUserPic != null)
                    {
	                    mOnUserPic.InvokeMe(oParam);
	                    mOnUserPic = null;
                    }
                }
                else
                {
                	onUserPicError();
                }
            }
        };
        
        api.execute(method, uids, fields);
	}
	
	/**
	 * Sends friends.appInvite for Android devices and reports success only when the reply's count
	 * is above zero; this callback's Bundle has only PARAM_0 and no PARAM_1.
	 */
	public void InviteFriends(String uids, String text, JNICallback onInvite){
    	Log.d(LOG_TAG, "OK InviteUsers friends uid = " + uids);
    	Log.d(LOG_TAG, "OK InviteUsers invitationText = " + text);

    	AsyncTask<String, Void, String> api = new AsyncTask<String, Void, String>() {
			private JNICallback mOnInvite = onInvite;
			private void onInviteError()
			{
				if (mOnInvite != null)
				{
					Bundle oParam = new Bundle();
					oParam.putBoolean("PARAM_0", false);
			        mOnInvite.InvokeMe(oParam);
			        mOnInvite = null;
				}
			}
			
            @Override
            protected String doInBackground(String... args) {
                String result = null;
                try {
                	Map<String, String> tmpParams = new HashMap<String, String>();
                	tmpParams.put("uids", args[0]);
                	tmpParams.put("text", args[1]);
                	tmpParams.put("devices", "ANDROID");
                    result = mOdnoklassniki.request("friends.appInvite", tmpParams, "get");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "OK Failed to invite friends", e);
                	onInviteError();
                }
				return result;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json != null && !json.isEmpty()) {
                    Log.v(LOG_TAG, "OK Get current user result: " + json);
                    JSONObject jsResponse = null;
                    String error = null;
                    try {
                        jsResponse = new JSONObject(json);
                        error = jsResponse.optString("error_msg");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "OK Failed to parsing invite friends result", e);
            		}

                    // error is null only when parsing failed, so a parse failure and a non-empty
                    // error_msg both go to onInviteError. For example, {"count":0} gives an empty
                    // error and a count of 0, so the callback gets false without taking the error
                    // path.
                    if (error != null && error.isEmpty() ) {
                        int count = jsResponse.optInt("count", 0);
                        Bundle oParam = new Bundle();
	                    oParam.putBoolean("PARAM_0", count > 0);
                        
                        if (mOnInvite != null)
                        {
	                        mOnInvite.InvokeMe(oParam);
	                        mOnInvite = null;
                        }
                    }
                    else
                    {
                    	Log.e(LOG_TAG, "OK ERROR: Invite users result: " + error);
                    	onInviteError();
                    }
                }
                else
                {
                	onInviteError();
                }
            }
        };
        
        api.execute(uids, text);
	}
	
	/**
	 * Receives all three token-listener outcomes; a result that arrives while no Login callback is
	 * pending is only logged.
	 */
	private void onLogin(boolean isLogged){
		Log.v(LOG_TAG, "OK onLogin isLogged = " + isLogged);
        if (mOnLogin != null)
        {
			Bundle oParam = new Bundle();
	        oParam.putBoolean("PARAM_0", isLogged);
	        mOnLogin.InvokeMe(oParam);
	        mOnLogin = null;
        }
	}

	private void RefreshToken(){
		Log.d(LOG_TAG, "OK try RefreshToken");
		if(mOdnoklassniki.hasAccessToken())
		{
			Log.d(LOG_TAG, "OK Token Refreshed");
			mOdnoklassniki.refreshToken(mActivity);
		}
	}
}
