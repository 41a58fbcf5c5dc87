/*
 * Connects a native game layer to Google Play Games and Google+ sign-in through one
 * GoogleApiClient, and sends every result back as a Bundle whose entries are named PARAM_0,
 * PARAM_1 and so on, through JNICallback objects. The constructor reads a saved auto-sign-in flag,
 * and onCreate builds the client. After that, onStart connects automatically when the flag is set,
 * and Login connects at the user's request. A failed user sign-in opens a resolution activity, and
 * its outcome comes back through onActivityResult, which the hosting Activity must forward here.
 * onConnected caches the Google+ and player ids, reports success, registers the quest and gift
 * listeners, checks for waiting gifts and saves the auto-sign-in flag as true. Logout clears that
 * flag and signs out.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.welberex.JNICallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection callbacks and the quest listener itself, so onCreate and onConnected
 * register this instance directly.
 */
public class GoogleServicesSC implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, QuestUpdateListener
{
	/**
	 * Packs quest id, milestone id, account id and status into PARAM_0 through PARAM_3 for the
	 * quest callback; with a null JNICallback, Call builds the Bundle but sends nothing.
	 */
	class QuestStatusCallback
	{
		QuestStatusCallback(JNICallback callback)
		{
			mCallback = callback;
		}
		
		public void Call(String questId, String milestoneId, String accountId, int status)
		{
			Bundle parameters = new Bundle();
			
			parameters.putString("PARAM_0", questId);
			parameters.putString("PARAM_1", milestoneId);
			parameters.putString("PARAM_2", accountId);
			parameters.putInt("PARAM_3", status);
			
			if(mCallback != null)
				mCallback.InvokeMe(parameters);
		}
		
		JNICallback mCallback = null;
	}
	
	/**
	 * Reports sign-in state as one boolean PARAM_0: true from OnConnected and false from
	 * OnDisconnected.
	 */
	class GamesClientCallback
	{
		GamesClientCallback(JNICallback callback)
		{
			mCallback = callback;
		}
		
		void OnBooleanEvent(boolean success)
		{
			Bundle parameters = new Bundle();
			
			parameters.putBoolean("PARAM_0", success);
			
			if(mCallback != null)
				mCallback.InvokeMe(parameters);
		}
		
		public void OnConnected()
		{
			OnBooleanEvent(true);
		}
		
		public void OnDisconnected()
		{
			OnBooleanEvent(false);
		}

		JNICallback mCallback = null;
	}

    /**
     * Preference key and file name shared by SetAutoSignIn, which writes the flag, and AutoSignIn,
     * which reads it.
     */
    static final String GOOGLE_SC_AUTO_SIGN_IN = "GoogleServicesAutoSignIn";
    static final String GOOGLE_SC_FILENAME = "GoogleServicesFile";
    
    // request codes
	private static final int SEND_GIFT_CODE = 2;
	/**
	 * These codes are passed to startActivityForResult and matched in onActivityResult;
	 * REQUEST_ACHIEVEMENTS and REQUEST_LEADERBOARD have no case of their own there, so their
	 * results reach the default branch.
	 */
	private static final int REQUEST_QUESTS = 990128;
    private static final int REQUEST_ACHIEVEMENTS = 8564590;
    private static final int REQUEST_LEADERBOARD = 7489120;
	private static final int REQUEST_RESOLVE = 4302694;

	// gift keys
	private static final String KEY_GIFT_REQUEST_ID = "request_id";
	/**
	 * Used both as JSON keys in the payload SendGift writes and as Bundle keys for each gift
	 * GetPendingGifts returns; KEY_GIFT_REQUEST_ID appears only in the returned Bundles.
	 */
	private static final String KEY_GIFT_SENDER_USER_ID = "sender_uid";
	private static final String KEY_GIFT_ID = "gift_id";
	private static final String KEY_GIFT_COUNT = "gift_count";

	private final static String LOG_TAG = "GoogleServicesSC"; 
	private static final int GIFT_DEFAULT_LIFTIME = 7;
	
	/**
	 * Decoded in onCreate and attached to each gift request that SendGift opens.
	 */
	private Bitmap mGiftIcon = null; 
	/**
	 * Non-null while a send-gift dialog is open; SendGift refuses new sends until the
	 * SEND_GIFT_CODE result clears it.
	 */
	private JNICallback mGiftSentCallback = null;

	private JNICallback mGiftsReceivedCallback = null;
	/**
	 * Set when gifts arrive before any receiver is registered, so SetReceivedGiftCallback can
	 * deliver the notice later.
	 */
	private boolean mGiftsReceivedNotifyRequired = false;
	
	/**
	 * Built in onCreate; Connect, Disconnect and IsConnected dereference it, so onCreate must run
	 * before any of them.
	 */
	GoogleApiClient mGoogleApiClient = null;
	
	/**
	 * Both ids stay empty until onConnected fills them, and Disconnect empties them again;
	 * mPlayerId is sent as the account id in quest callbacks.
	 */
	private String mPlusId = "";
	private String mPlayerId = "";
	Activity mActivity = null;
	
	String mLeaderbordId = null;
	/**
	 * mAutoSignIn mirrors the saved preference, mUserInitiatedSignIn decides whether a failure may
	 * open a resolution dialog, and mExpectingResolution stays true while such a dialog is
	 * pending.
	 */
	boolean mAutoSignIn = false;
	boolean mUserInitiatedSignIn = false;
	boolean mExpectingResolution = false;

	GamesClientCallback mConnectedCallback = null;
	QuestStatusCallback mQuestStatusCallback = null;
	
	/**
	 * Only loads the saved auto-sign-in flag; no client exists until onCreate, so nothing connects
	 * here.
	 */
	public GoogleServicesSC(Activity activity, String leaderbordId)
	{
		mActivity = activity;
		mLeaderbordId = leaderbordId;

		AutoSignIn();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		// The null check keeps the existing client when onCreate runs again, while the icon is
		// decoded again on each call.
		if(mGoogleApiClient == null)
		{
			GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(mActivity);
			
			clientBuilder
				.addApi(Games.API)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
				.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
			
			mGoogleApiClient = clientBuilder.build();
		}
		
		mGiftIcon = BitmapFactory.decodeResource(mActivity.getResources(), com.welberex.R.drawable.gift);
	}
	
	public void onStart()
	{
		// Skipped while a resolution is pending, because its result in onActivityResult decides
		// whether to reconnect; Connect itself does nothing when already connected.
		if(!mExpectingResolution && mAutoSignIn)
			Connect();
	}

	public boolean IsAuthorized()
	{
		return IsConnected();
	}

	/**
	 * Replaces any earlier callback and, when already connected, reports true at once, so a
	 * callback registered after onConnected still learns the state.
	 */
	public void SetLoginCallback(JNICallback cb)
	{
		mConnectedCallback = new GamesClientCallback(cb);
		if(IsAuthorized())
			mConnectedCallback.OnConnected();		
	}
	
	public void SetQuestCompletedCallback(JNICallback cb)
	{
		mQuestStatusCallback = new QuestStatusCallback(cb);
		
	}
	
	/**
	 * The flag lets onConnectionFailed start a resolution instead of failing silently; it stays
	 * set until a cancelled resolution clears it.
	 */
	public void Login()
	{
		mUserInitiatedSignIn = true;
		Connect();
	}
	
	/**
	 * The saved flag is cleared first, so the next onStart does not reconnect; Disconnect reports
	 * false only when the client was connected.
	 */
	public void Logout()
	{
		Log.d(LOG_TAG, "GoogleServicesSC trying to log out");
		SetAutoSignIn(false);
		
		// disconnect from Google Play Services
	    Disconnect();
	}
	
	/**
	 * Achievement, event and quest calls are dropped when not connected; nothing is queued for
	 * later.
	 */
	public void UnlockAchievement(String achievmentId)
	{
		if(IsConnected())
			Games.Achievements.unlock(mGoogleApiClient, achievmentId);
	}

	public void IncrementAchievement(String achievmentId, int numSteps)
	{
		if(IsConnected())
			Games.Achievements.increment(mGoogleApiClient, achievmentId, numSteps);
	}
	
	public void SetAchievementSteps(String achievmentId, int numSteps)
	{
		// A step count of zero is not sent.
		if(IsConnected() && numSteps != 0)
			Games.Achievements.setSteps(mGoogleApiClient, achievmentId, numSteps);
	}
	
    public void ShowAchievements()
    {
        if (IsConnected() && mActivity != null)
        {
            mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
        }
    }

    /**
     * Both leaderboard methods need the id given to the constructor; with a null id neither does
     * anything.
     */
    public void SubmitLeaderbordScore(long score)
    {
    	if(mLeaderbordId != null && IsConnected())
    	{
    		Games.Leaderboards.submitScore(mGoogleApiClient, mLeaderbordId, score);
    	}
    }

    public void ShowLeaderbords()
    {
        if (mLeaderbordId != null && IsConnected() && mActivity != null)
        {
            mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, mLeaderbordId),
            									REQUEST_LEADERBOARD);
        }
    }
    
    public void ShowQuests()
    {
    	if(IsConnected() && mActivity != null)
    	{
    		// quest selectors shown in the quest list
    		Intent intent = Games.Quests.getQuestsIntent(mGoogleApiClient,
    				new int[] { 2, 101, 3 });

    		// The selected quest comes back in the REQUEST_QUESTS case of onActivityResult.
    		mActivity.startActivityForResult(intent, REQUEST_QUESTS);
    	}
    }
    
	/**
	 * Registered in onConnected; only gift requests raise the notice, and removals are ignored.
	 */
	private final OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {

		@Override
		public void onRequestReceived(GameRequest req) {
			if (req.getType() == GameRequest.TYPE_GIFT) {
				OnGiftsReceived();
			}
		}

		@Override
		public void onRequestRemoved(String requestId) {
		}

	};    
	
	/**
	 * A notice that arrived while no callback was set is delivered here and the pending flag is
	 * cleared.
	 */
	public void SetReceivedGiftCallback(JNICallback onReceived)
	{
		mGiftsReceivedCallback = onReceived;
		if(mGiftsReceivedNotifyRequired)
			OnGiftsReceived();
	}

	/**
	 * Sends only PARAM_0 true, with no gift details, so the receiver must call GetPendingGifts;
	 * arrivals while no callback is set collapse into one pending notice.
	 */
	private void OnGiftsReceived()
	{
		if(mGiftsReceivedCallback != null)
		{
			Bundle parameters = new Bundle();

			parameters.putBoolean("PARAM_0", true);

			mGiftsReceivedCallback.InvokeMe(parameters);
			
			mGiftsReceivedNotifyRequired = false;
		}
		else
			mGiftsReceivedNotifyRequired = true;
	}
	
	/**
	 * Allows one send at a time: returns silently while an earlier send is open, and also when not
	 * connected, in which case onSent never fires. The payload is a JSON object, for example
	 * sender_uid "p1", gift_id 5 and gift_count 2, sent as bytes.
	 */
	public void SendGift(String senderPid, int appId, int giftCount, String message, JNICallback onSent)
	{
		if(mGiftSentCallback != null)
			return;
		
		if(mGoogleApiClient != null && IsConnected())
		{
			JSONObject gift = new JSONObject();
			
			try
			{
				gift.put(KEY_GIFT_SENDER_USER_ID, senderPid);
				gift.put(KEY_GIFT_ID, appId);
				gift.put(KEY_GIFT_COUNT, giftCount);
				
				// Stored only after all three puts succeed, so a JSONException leaves no pending
				// send blocking later calls.
				mGiftSentCallback = onSent;
				
				mActivity.startActivityForResult(
						Games.Requests.getSendIntent(
								mGoogleApiClient, 
								GameRequest.TYPE_GIFT,
								gift.toString().getBytes(), 
								GIFT_DEFAULT_LIFTIME, 
								mGiftIcon, message), 
						SEND_GIFT_CODE);
			}
			catch(JSONException ex)
			{
				Log.e(LOG_TAG, "GoogleServicesSC got 'JSONException', gift sending canceled");
				Log.e(LOG_TAG, "GoogleServicesSC " + ex.toString());
			}
		}
	}

	/**
	 * A null callback returns at once. When offline the callback gets PARAM_0 false and an empty
	 * PARAM_1 straight away; otherwise it is called later from the load result.
	 */
	public void GetPendingGifts(JNICallback onReady)
	{
		if(onReady == null)
			return;
		
		if(mGoogleApiClient == null ||
				!IsConnected())
		{
			Bundle result = new Bundle();
			Bundle gifts = new Bundle();

			result.putBoolean("PARAM_0", false);
			result.putBundle("PARAM_1", gifts);
			
			onReady.InvokeMe(result);
			
			return;			
		}
		
		PendingResult<Requests.LoadRequestsResult> pendingLoad = Games.Requests.loadRequests(mGoogleApiClient, 0, GameRequest.TYPE_GIFT, 0);
		pendingLoad.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
			@Override
			public void onResult(Requests.LoadRequestsResult reqs) {
				boolean success;
				Bundle result = new Bundle();
				Bundle gifts = new Bundle();
				
				if (reqs.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
					success = true;
				else
					success = false;
				
				result.putBoolean("PARAM_0", success);
				
				if(!success)
				{
					result.putBundle("PARAM_1", gifts);						
					onReady.InvokeMe(result);
				}
				else
				{
					// Starting at -1 and incrementing before each put gives consecutive keys from
					// "0" even when entries are skipped: with three waiting requests of which the
					// second is corrupt, the keys are "0" and "1", holding the first and third.
					int index = -1;
					GameRequestBuffer requests = reqs.getRequests(GameRequest.TYPE_GIFT);
					int size = requests.getCount();
					
					for (int i = 0; i < size; i++)
					{            		
						GameRequest request = requests.get(i);
						
						// only requests still waiting to be handled (status 0)
						if (request.getStatus() == 0)
						{
							try
							{
								// try to parse gift info
								String giftsEncoded = new String(request.getData());
								// getString and getInt throw JSONException on a missing key, so a
								// payload lacking any of the three keys takes the catch path as
								// well.
								JSONObject giftsData = new JSONObject(giftsEncoded);
								Bundle gift = new Bundle();
								
								gift.putString(KEY_GIFT_SENDER_USER_ID, giftsData.getString(KEY_GIFT_SENDER_USER_ID));
								gift.putInt(KEY_GIFT_ID, giftsData.getInt(KEY_GIFT_ID));
								gift.putInt(KEY_GIFT_COUNT, giftsData.getInt(KEY_GIFT_COUNT));
								gift.putString(KEY_GIFT_REQUEST_ID, request.getRequestId());
                
								index++;
								gifts.putBundle(Integer.toString(index), gift);
							}
							// dismiss corrupted gifts
							catch (JSONException ex)
							{
								Log.e(LOG_TAG, "GoogleServicesSC got 'JSONException', gift skipped");
								Log.e(LOG_TAG, "GoogleServicesSC " + ex.toString());
								
								// A request whose payload cannot be read is dismissed and left out
								// of the result.
								Games.Requests.dismissRequest(mGoogleApiClient, request.getRequestId());
							}
						}
					}
					
					// The buffer is released before the callback runs; every value needed has
					// already been copied into the gift Bundles.
					requests.release();
					
					result.putBundle("PARAM_1", gifts);						
					onReady.InvokeMe(result);
				}
			}
		});		
	}
	    
	/**
	 * Expects request ids as string values under the keys "0" to "n-1", the request_id values
	 * GetPendingGifts returns; onAccepted must not be null. An empty Bundle reports success before
	 * the connection check, so it succeeds even offline.
	 */
	public void AcceptGifts(Bundle giftsToAccept, JNICallback onAccepted)
	{
		if(giftsToAccept.isEmpty())
		{
			Bundle result = new Bundle();
			
			result.putBoolean("PARAM_0", true);
			
			onAccepted.InvokeMe(result);
			
			return;
		}
		
		if(mGoogleApiClient == null ||
				!IsConnected())
		{
			Bundle result = new Bundle();
			
			result.putBoolean("PARAM_0", false);
			
			onAccepted.InvokeMe(result);
			
			return;			
		}

		final ArrayList<String> giftsList = new ArrayList<String>();
		int numGifts = giftsToAccept.size();
		
		for(int i = 0; i < numGifts; i++)
		{
			giftsList.add(giftsToAccept.getString(Integer.toString(i)));
		}
		
		PendingResult<Requests.UpdateRequestsResult> pendingAccept = Games.Requests.acceptRequests(mGoogleApiClient, giftsList);

		pendingAccept.setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>()
		{
			@Override
			public void onResult(Requests.UpdateRequestsResult result)
			{
				Bundle parameters = new Bundle();
				int numFailures = 0;
				
				// Counts failures only for ids this call asked for; accepting "a" and "b" with
				// outcomes 0 and 1 gives one failure, so PARAM_0 is false.
				java.util.Set<String> requestIds = result.getRequestIds();
				
				for(String requestId : requestIds)
				{
					// any outcome other than 0 is a failure
					if(giftsList.contains(requestId) &&
							result.getRequestOutcome(requestId) != 0 )
						numFailures++;						
				}				
				
				parameters.putBoolean("PARAM_0", numFailures == 0);
				
				onAccepted.InvokeMe(parameters);
			}
		});
	}

	public void SendEvent(String eventId, int numEvents)
	{
		if(IsConnected())
			Games.Events.increment(mGoogleApiClient, eventId, numEvents);
	}

	public void ClaimQuestReward(String questId, String milestoneId)
	{
		if(IsConnected())
			Games.Quests.claim(mGoogleApiClient, questId, milestoneId);
	}

	public String GetPlusId()
	{
		return mPlusId;
	}
	
	
	/**
	 * Connecting is asynchronous; the outcome arrives later in onConnected or onConnectionFailed.
	 */
	private void Connect()
	{
    	if(!mGoogleApiClient.isConnected())
	    {
	        mGoogleApiClient.connect();
	    }
	}
	
	/**
	 * Acts only when connected: ids are cleared and signOut is issued while the client is still
	 * connected, before disconnect.
	 */
	private void Disconnect()
	{
		if(mGoogleApiClient.isConnected())
		{
	        mPlusId = "";
	        mPlayerId = "";
        	Games.signOut(mGoogleApiClient);
	        mGoogleApiClient.disconnect();
	        if(mConnectedCallback != null)
	        	mConnectedCallback.OnDisconnected();
	    }
	}
	
    private boolean IsConnected()
    {
    	return mGoogleApiClient.isConnected();
    }
	
	/**
	 * Returns early while a resolution is pending, so repeated failures open no second dialog;
	 * with no resolution available the login callback gets false.
	 */
	void ResolveConnectionResult(ConnectionResult connectionResult)
	{
	    if (mExpectingResolution)
	    {
	        Log.d(LOG_TAG, "GoogleServicesSC already expecting the result");
            return;
	    }
	    else
	    {
	    	Log.d(LOG_TAG, "GoogleServicesSC trying to resolve result: " + connectionResult);
    		
			if (connectionResult.hasResolution())
	        {
	            Log.d(LOG_TAG, "GoogleServicesSC seems we have a resolution - starting it");
	            try
	            {
	                // Set before the resolution starts, so further connection failures during the
	                // dialog are ignored rather than opening a second one. It is cleared in
	                // onActivityResult for REQUEST_RESOLVE, or below when the resolution cannot start.
	                mExpectingResolution = true;
	                connectionResult.startResolutionForResult(mActivity, REQUEST_RESOLVE);
	            }
	            catch (IntentSender.SendIntentException e)
	            {
	            	Log.d(LOG_TAG, "GoogleServicesSC got 'SendIntentException', so connecting again");
	            	mExpectingResolution = false;
	            	Connect();
	            }
	        }
			else
			{
		        if(mConnectedCallback != null)
		        	mConnectedCallback.OnDisconnected();
				Log.d(LOG_TAG, "GoogleServicesSC seems we have no resolution - giving up");
			}
	    }
	}

	/**
	 * The hosting Activity must forward its results here, because the dialogs this class opens
	 * return to that Activity.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{		
		switch(requestCode)
        {
			case SEND_GIFT_CODE:
				if(mGiftSentCallback != null )
				{
					Bundle parameters = new Bundle();
					
					// Any response other than RESULT_OK, including a cancelled dialog, is reported
					// as false; clearing the callback lets SendGift accept a new send.
					parameters.putBoolean("PARAM_0", (responseCode == Activity.RESULT_OK));
							
					mGiftSentCallback.InvokeMe(parameters);
					mGiftSentCallback = null;
				}
				
				break;
            case REQUEST_RESOLVE:
            	// Cleared first so the reconnects below and later failures are handled normally
            	// again.
            	mExpectingResolution = false;
	            if (responseCode == Activity.RESULT_OK)
	            {
	                Log.d(LOG_TAG, "GoogleServicesSC resolution was successful, so connecting again");
	                Connect();
	            }
	            else if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
	            {
	            	Log.d(LOG_TAG, "GoogleServicesSC resolution was RECONNECT_REQUIRED, so reconnecting.");
	                Connect();
	            }
	            else if(responseCode == Activity.RESULT_CANCELED)
				{
	            	Log.d(LOG_TAG, "GoogleServicesSC got a cancellation result, so disconnecting.");
					// Cleared so that later automatic connection failures stay silent until the
					// user calls Login again. Disconnect reports only a connected client, so a
					// sign-in that never connected is reported failed here.
					mUserInitiatedSignIn = false;
					if(!IsConnected() && mConnectedCallback != null)
						mConnectedCallback.OnDisconnected();
					Disconnect();
				}
	            else
	            {
	            	// Any other code counts as a failed resolution and is reported as false
	            	// without retrying.
	            	Log.d(LOG_TAG, "resolution was failed, response code is " + responseCode + ", so giving up.");
			        if(mConnectedCallback != null)
					{
			        	mConnectedCallback.OnDisconnected();
					}
	            }
            	break;
            case REQUEST_QUESTS:
            	// data is read only for RESULT_OK; with no break, a quest result then also runs
            	// the default branch's reconnect check.
            	if(responseCode == Activity.RESULT_OK)
            	{
            		Quest quest = data.getParcelableExtra("quest");

            		// quest states 4 and 3 are reported to the callback
            		switch(quest.getState())
            		{
            		case 4:
            		case 3:
	            		if(mQuestStatusCallback != null)
	            			mQuestStatusCallback.Call(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId(), mPlayerId, quest.getState());
            			break;
            		}
            	
            	}
            default:
                // Reached by the achievement and leaderboard screens and by any unlisted code; it
                // disconnects and reports false but keeps the auto-sign-in flag, so the next
                // onStart connects again.
                if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
                {
                    // reconnect required. Disconnect.
                    if (mGoogleApiClient.isConnected())
                	{
                        mGoogleApiClient.disconnect();
				        if(mConnectedCallback != null)
				        	mConnectedCallback.OnDisconnected();

                	}
                }                	
				break;
				
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		if(connectionResult != null)
		{
	        Log.d(LOG_TAG, "GoogleServicesSC connection failure:");
	        Log.d(LOG_TAG, "LOG_TAG code: " + errorCodeToString(connectionResult.getErrorCode()));
	        Log.d(LOG_TAG, "LOG_TAG resolvable: " + connectionResult.hasResolution());
	        Log.d(LOG_TAG, "LOG_TAG details: " + connectionResult.toString());
	        
	        // Automatic connects from onStart stay silent on failure, and no callback is told of
	        // them.
	        if (mUserInitiatedSignIn)
	        {
	        	ResolveConnectionResult(connectionResult);
	        }
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
        Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        if(person != null)
        	mPlusId = person.getId();

        Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
        if(player != null)
        	mPlayerId = player.getPlayerId();

        // The callback fires after mPlusId and mPlayerId are read, so a handler that reads
        // GetPlusId at this point sees the new value.
        if(mConnectedCallback != null)
        	mConnectedCallback.OnConnected();
        
        // Listeners are registered again on each connect.
        Games.Quests.registerQuestUpdateListener(mGoogleApiClient, this);

		Games.Requests.registerRequestListener(mGoogleApiClient, mRequestListener);

		// Checks for gifts that were already waiting when the client connected and raises the same
		// notice as a live arrival; the buffer is read and released only on STATUS_OK.
		Games.Requests.loadRequests(mGoogleApiClient, 0, GameRequest.TYPE_GIFT, 0)
			.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
				@Override
				public void onResult(Requests.LoadRequestsResult reqs) {
					if (reqs.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
						GameRequestBuffer requests = reqs.getRequests(GameRequest.TYPE_GIFT);
						int size = requests.getCount();
						if( size > 0 )
							OnGiftsReceived();
						
			    		requests.release();
					}
				}
			});

		// Saved as true, so later launches connect automatically from onStart.
		SetAutoSignIn(true);
	}

	/**
	 * A suspension is only logged; ids and flags stay as they are, and no callback is told.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.d(LOG_TAG, "GoogleServicesSC connection suspended");
	}

	@Override
	public void onQuestCompleted(Quest quest)
	{
		if(mQuestStatusCallback != null)
		{
			// Passes the quest's current state unfiltered, unlike the quest-list path, which
			// reports only states 4 and 3.
			mQuestStatusCallback.Call(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId(),
					mPlayerId, quest.getState());		
		}
	}

    private void SetAutoSignIn(Boolean autoSignIn)
	{
    	mAutoSignIn = autoSignIn;
    	
		SharedPreferences settings = mActivity.getSharedPreferences(GOOGLE_SC_FILENAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(GOOGLE_SC_AUTO_SIGN_IN, autoSignIn);
	    // commit writes synchronously, so the flag is on disk before this returns.
	    editor.commit(); 
	}
    
    private Boolean AutoSignIn()
	{
    	SharedPreferences settings = mActivity.getSharedPreferences(GOOGLE_SC_FILENAME, Context.MODE_PRIVATE);
    	// Defaults to false when the key is absent, so on first launch nothing connects until
    	// Login.
    	mAutoSignIn = settings.getBoolean(GOOGLE_SC_AUTO_SIGN_IN, false);

    	return mAutoSignIn;
	}

    
	/**
	 * Used for the failure log; a listed code gives its constant's name with the number in
	 * brackets, while an unlisted code such as 9999 gives "Unknown error code 9999".
	 */
	static String errorCodeToString(int errorCode)
	{
		String errorName;
		
		switch( errorCode )
		{
		case ConnectionResult.SUCCESS:
			errorName = "SUCCESS(" + errorCode + ")";
			break;
		case ConnectionResult.SERVICE_MISSING:
			errorName = "SERVICE_MISSING(" + errorCode + ")";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			errorName = "SERVICE_VERSION_UPDATE_REQUIRED(" + errorCode + ")";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			errorName = "SERVICE_DISABLED(" + errorCode + ")";
			break;
		case ConnectionResult.SIGN_IN_REQUIRED:
			errorName = "SIGN_IN_REQUIRED(" + errorCode + ")";
			break;
		case ConnectionResult.INVALID_ACCOUNT:
			errorName = "INVALID_ACCOUNT(" + errorCode + ")";
			break;
		case ConnectionResult.RESOLUTION_REQUIRED:
			errorName = "RESOLUTION_REQUIRED(" + errorCode + ")";
			break;
		case ConnectionResult.NETWORK_ERROR:
			errorName = "NETWORK_ERROR(" + errorCode + ")";
			break;
		case ConnectionResult.INTERNAL_ERROR:
			errorName = "INTERNAL_ERROR(" + errorCode + ")";
			break;
		case ConnectionResult.SERVICE_INVALID:
			errorName = "SERVICE_INVALID(" + errorCode + ")";
			break;
		case ConnectionResult.DEVELOPER_ERROR:
			errorName = "DEVELOPER_ERROR(" + errorCode + ")";
			break;
		case ConnectionResult.LICENSE_CHECK_FAILED:
			errorName = "LICENSE_CHECK_FAILED(" + errorCode + ")";
			break;
		default:
			errorName = "Unknown error code " + errorCode;
			break;
		}
		
		return errorName;
	}
}
