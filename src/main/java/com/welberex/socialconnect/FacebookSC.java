/*
 * Wraps the Facebook SDK's active Session for an Android activity. It opens and closes the login
 * session, asks for extra permissions, and runs Graph requests, dialogs and Open Graph publishing.
 * The owning activity must forward onCreate, onStart, onStop, onActivityResult and
 * onSaveInstanceState, so that an active session exists and receives login results; most other
 * methods call Session.getActiveSession() with no null check. Results reach the caller through
 * JNICallback.InvokeMe as a Bundle whose "PARAM_0" is a success flag and whose "PARAM_1", where
 * present, carries the payload. Graph requests and dialogs are started on the UI thread.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welberex.JNICallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSC
{
	private static final String LOG_TAG="FacebookSC";
	
	/**
	 * Request code passed with the login request; onActivityResult forwards every result to the
	 * session, whatever its code.
	 */
	private static final int REQUEST_CODE = 1467425727;
	/**
	 * Requested at login when publishing is allowed; otherwise BASIC_PERMISSIONS is used.
	 */
	private static final List<String> ALL_PERMISSIONS = Arrays.asList("basic_info", "publish_actions", "publish_stream");
	private static final List<String> BASIC_PERMISSIONS = Arrays.asList("basic_info"); 
	
	/**
	 * Shared callback with no JNICallback. It is attached between onStart and onStop, logs state
	 * changes and replaces the active session after a failed login, but reports to no one.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	Activity m_activity = null;
	
	public FacebookSC(Activity activity)
	{
		m_activity = activity;
	}
	/**
	 * Keeps an already active session. Otherwise it restores one from saved state or creates a new
	 * one, and makes it active so the later calls have one to use.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
        Session session = Session.getActiveSession();
        if (session == null)
        {
            if (savedInstanceState != null)
            {
                session = Session.restoreSession(m_activity, null, statusCallback, savedInstanceState);
            }
            
            if (session == null)
            {
                session = new Session(m_activity);
            }
            
            Session.setActiveSession(session);
        }
	}
	
    public void onStart()
    {
    	// Must pair with onStop; it assumes onCreate has already set an active session.
    	Session.getActiveSession().addCallback(statusCallback);
    }

    public void onStop()
    {
    	Session.getActiveSession().removeCallback(statusCallback);
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        Session.getActiveSession().onActivityResult(m_activity, requestCode, resultCode, data);
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
        Session session = Session.getActiveSession();
        // Stores the session in the bundle so onCreate can restore it after the activity is
        // recreated.
        Session.saveSession(session, outState);
    }
	    
    public boolean IsAuthorised()
    {
    	return Session.getActiveSession().isOpened();
    }
    
    /**
     * Takes one of three paths. A cached token (CREATED_TOKEN_LOADED) is opened for reading
     * without UI and with no permission list. Otherwise nothing happens unless show_ui is true,
     * and on_login is then never called. With UI, a session that is neither opened nor closed is
     * opened with ALL_PERMISSIONS or BASIC_PERMISSIONS. An opened or closed session goes through
     * Session.openActiveSession with login UI allowed.
     */
    public void Login(boolean show_ui,final JNICallback on_login, final boolean allow_publish)
    {
    	Log.d(LOG_TAG, "Logging in");
        Session session = Session.getActiveSession();
        
        if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
        {
        	session.openForRead(new Session.OpenRequest(m_activity).setCallback(new SessionStatusCallback(on_login)));
        }
        else
        {

	        if (show_ui)
	        {
		        if (!session.isOpened() && !session.isClosed())
		        {
		            try
		            {
		                Session.OpenRequest openRequest = new Session.OpenRequest(m_activity).setCallback(
		                		new SessionStatusCallback(on_login)).setPermissions(allow_publish?ALL_PERMISSIONS:BASIC_PERMISSIONS)
		                		.setDefaultAudience(SessionDefaultAudience.FRIENDS).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setRequestCode(REQUEST_CODE);
		                // openForPublish is used for both permission lists.
		                session.openForPublish(openRequest);
		            }
		            catch (Exception e)
		            {
		            	Log.e(LOG_TAG, e.toString());
		            	// Only this failure path reports directly; success and later failures
		            	// arrive through SessionStatusCallback.
		            	if (on_login!=null)
		            	{
		            		Bundle values = new Bundle();
		            		values.putBoolean("PARAM_0", false);
		            		on_login.InvokeMe(values);
		            	}
		            }
		        }
		        else
		        {
		        	Session.openActiveSession(m_activity, true, new SessionStatusCallback(on_login));
		        }
	        }
        }
    }
    
    public void Logout()
    {
    	Log.d(LOG_TAG, "Logging out");
        Session session = Session.getActiveSession();
        if (!session.isClosed())
        {
            // Also clears the cached token, so a session created later starts without one.
            session.closeAndClearTokenInformation();
        }
    }    
    
    public void RequestReadPermissions(String[] permissions)
    {
    	RequestPermissions(true, permissions);
    }
    
    public void RequestPublishPermissions(String[] permissions)
    {
    	RequestPermissions(false, permissions);
    }
    
    /**
     * Does nothing unless the session is open and lacks at least one requested permission.
     * Example: a session holding [basic_info] that is asked for [basic_info, email] fails
     * containsAll and requests both. No JNICallback is taken, so the outcome shows only through
     * the session's state callbacks.
     */
    private void RequestPermissions(boolean forRead, String[] permissions)
    {
    	Log.d(LOG_TAG, "RequestPermissions called");
    	List<String> requestedPermissions = Arrays.asList(permissions);
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
        	List<String> sessionPermissions = session.getPermissions();
        	if (!sessionPermissions.containsAll(requestedPermissions))
        	{
        		Log.d(LOG_TAG, "Ready to request publish permitions");
        		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_activity, requestedPermissions);
	        	if (forRead)
	        	{
	        		session.requestNewReadPermissions(newPermissionsRequest);
	        	}
	        	else
	        	{
	        		session.requestNewPublishPermissions(newPermissionsRequest);
	        	}
        	}
        }    	
    }
    
    public void RequestFriendsList(final JNICallback callback)
    {
    	// The request is both built and started on the UI thread.
    	m_activity.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run()
			{
				Session session = Session.getActiveSession();
				Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() 
		    	{
					@Override
					public void onCompleted(final List<GraphUser> users, Response response) 
					{
						// On success, PARAM_1 holds one Bundle per friend under keys PARAM_0,
						// PARAM_1 and so on, each with "id" and "name". No count is stored, so a
						// reader stops at the first missing key; two friends give PARAM_0 and
						// PARAM_1.
						final Bundle values = new Bundle();
						if (response.getError() != null) 
						{
							values.putBoolean("PARAM_0", false);
							values.putBundle("PARAM_1", new Bundle());
						}
						else
						{
							values.putBoolean("PARAM_0", true);
							Bundle list = new Bundle();
							
						    for ( int i = 0; i < users.size(); i++ )
						    {
						        final GraphUser user = users.get(i);
								Bundle info = new Bundle();
								info.putString("id", user.getId());
								info.putString("name", user.getName());
								list.putBundle("PARAM_"+i, info);
							}
							values.putBundle("PARAM_1", list);
						}
						
						// The callback is posted back to the UI thread instead of running inside
						// onCompleted.
						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								callback.InvokeMe(values);
							}
						});						
					}
				}).executeAsync();
				
				
			}
		});
    }
    
    /**
     * Sends a GET to the Graph path url with params and returns the top-level response fields as
     * strings in PARAM_1; nested objects and arrays arrive as their toString text.
     */
    public void RequestOpenGraph(final String url,final Bundle params,final JNICallback callback)
    {
    	Log.d(LOG_TAG, "FB RequestOpenGraph: " + url);
        Session session = Session.getActiveSession();
		// The request is built on the calling thread but started on the UI thread below.
		final Request request = new Request(session, url, params, HttpMethod.GET, new Request.Callback()
        {
        	@Override
            public void onCompleted(Response response)
            {
                Bundle values = new Bundle();
                FacebookRequestError error = response.getError();
                
                if (error != null)
                {
            		values.putBoolean("PARAM_0", false);
            		values.putBundle("PARAM_1", new Bundle());
                }
                else
                {
                    Map<String, Object>  map = response.getGraphObject().asMap();
                    Bundle fields = new Bundle();
                	for (Map.Entry<String,Object> entry : map.entrySet())
                	{
                		fields.putString(entry.getKey(), entry.getValue().toString());
                		Log.d(LOG_TAG, "FB RequestOpenGraph response: " + entry.getKey() + "  " + entry.getValue().toString());
                	}
            		values.putBoolean("PARAM_0", true);
                    values.putBundle("PARAM_1", fields);
                }
                callback.InvokeMe(values);

            }
        });
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					request.executeAsync();
				}
				catch (Throwable e)
				{
					// If starting the request throws, only a log line is written and callback is
					// never invoked.
					Log.e(LOG_TAG, "execute async: " + e);
				}
			}
		});
    }
    
    /**
     * Sends a GET to url with no parameters and reports in PARAM_1 whether the response's "data"
     * field is non-empty.
     */
    public void RequestUserLikesGroup(final String url,final JNICallback callback)
    {
    	Log.d(LOG_TAG, "FB RequestUserLikesGroup: " + url);
        Session session = Session.getActiveSession();
		final Request request = new Request(session, url, new Bundle(), HttpMethod.GET, new Request.Callback()
        {
        	@Override
            public void onCompleted(Response response)
            {
                Bundle values = new Bundle();
                FacebookRequestError error = response.getError();
                
                if (error == null)
                {
                    Map<String, Object>  map = response.getGraphObject().asMap();
                    
                    // Defaults to false, so a response with no "data" key still reports success
                    // with PARAM_1 false.
                    values.putBoolean("PARAM_1", false);
                	for (Map.Entry<String,Object> entry : map.entrySet())
                	{
						Log.d(LOG_TAG, "FB RequestOpenGraph response: " + "\"" + entry.getKey() + "\"  \"" + entry.getValue().toString()+"\"");
                		// The key match ignores case. The length test works on the string form: an
                		// empty array prints as "[]", length 2, and gives false, while any element
                		// makes the string longer.
                		if (entry.getKey().equalsIgnoreCase("data"))
                		{
                			// a non-empty "data" array means the user likes the group
                			values.putBoolean("PARAM_1", entry.getValue().toString().length()>2);
                			break;
                		}
                	}
            		values.putBoolean("PARAM_0", true);
                }
                else
                {
            		values.putBoolean("PARAM_0", false);
            		values.putBoolean("PARAM_1", false);
                }
                callback.InvokeMe(values);
            }
        });
		
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					request.executeAsync();
				}
				catch (Throwable e)
				{
					Log.e(LOG_TAG, "execute async: " + e);
				}
			}
		});
    }
    
    /**
     * Sends a GET and, on success, expects an "id" field and a picture.data.url value, returned in
     * PARAM_1 as "id" and "url"; "is_silhouette" is always false.
     */
    public void RequestUserPic(final String url,final Bundle params,final JNICallback callback)
    {
    	Log.d(LOG_TAG, "RequestUserPic: " + url);
        Session session = Session.getActiveSession();
		final Request request = new Request(session, url, params, HttpMethod.GET, new Request.Callback()
        {
        	@Override
            public void onCompleted(Response response)
            {
        		Log.d(LOG_TAG, "Request.Callback.onCompleted, response: "+response);
                Bundle values = new Bundle();
                FacebookRequestError error = response.getError();
                
                if (error != null)
                {
            		values.putBoolean("PARAM_0", false);
            		values.putBundle("PARAM_1", new Bundle());
                }
                else
                {
            		// Success is set before parsing. A missing or malformed picture still gives
            		// PARAM_0 true with an empty PARAM_1, and a null graph object gives no PARAM_1
            		// at all.
            		values.putBoolean("PARAM_0", true);
                	GraphObject object = response.getGraphObject();
                	if (object!=null)
                	{
                		try
                		{
		                	JSONObject picture = object.getInnerJSONObject().getJSONObject("picture");
		                	picture = picture.getJSONObject("data");
		                	Bundle userPic = new Bundle();
		                	userPic.putString("id", object.asMap().get("id").toString());
		                	userPic.putString("url", picture.getString("url"));
		                	userPic.putBoolean("is_silhouette", false);
		            		values.putBundle("PARAM_1", userPic);
                		}
                		catch (Throwable e)
                		{
                			values.putBundle("PARAM_1", new Bundle());
                		}
                	}
                }
                callback.InvokeMe(values);

            }
        });
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					request.executeAsync();
				}
				catch (Throwable e)
				{
					Log.e(LOG_TAG, "execute async: " + e);
				}
			}
		});
    }
    
    public void RequestDialogAction(final String action, final Bundle params,final JNICallback callback)
    {
    	// params is read here on the calling thread, so it must not be null.
    	Log.d(LOG_TAG, "RequestDialogAction: " + action + "?" + params.toString());
    	m_activity.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run()
			{
				try 
				{
					Session session = Session.getActiveSession();
		        	// An error gives an empty PARAM_1; otherwise the dialog's own result Bundle is
		        	// passed through as PARAM_1.
		        	WebDialog.OnCompleteListener dialogCallback = new WebDialog.OnCompleteListener()
					{
						@Override
						public void onComplete(Bundle values,
								FacebookException error)
						{
							Bundle resValues = new Bundle();
							
							Log.d(LOG_TAG, "DialogCallback, values: " + values+" , error = "+error);
							if (error!=null)
							{
								resValues.putBoolean("PARAM_0", false);
								resValues.putBundle("PARAM_1", new Bundle());
							}
							else
							{
								resValues.putBoolean("PARAM_0", true);
								resValues.putBundle("PARAM_1", values);
							}
							try
							{
								// Unlike the request methods, this one allows a null callback.
								if (callback!=null)
								{
									callback.InvokeMe(resValues);
								}
							}
							catch (Throwable e)
							{
								Log.e(LOG_TAG, "WebDialog.OnCompleteListener: " + e);
								e.printStackTrace();
							}
						}
					};
		        	// The dialog is built and shown inside the runOnUiThread block, as it is a UI
		        	// component.
		        	WebDialog dialog = new WebDialog.Builder(m_activity, session,action, params).setOnCompleteListener(dialogCallback).build();
		        	dialog.show();
				}
				catch (Throwable e)
				{
					Log.e(LOG_TAG, "execute async: " + e);
				}
			}
		});
    }
    
    /**
     * Publishes an Open Graph story as two POSTs in one batch: one creates the object, the other
     * the action. It reads the story keys objectType, objectTitle, objectLink, objectDescription,
     * objectPicture, objectName and actionType. Nothing is reported back, because both request
     * callbacks are empty.
     */
    public void PublishOpenGraphStory(final Bundle story)
    {
        m_activity.runOnUiThread(new Runnable() 
    	{
        
			@Override
			public void run()
			{
				
				RequestBatch requestBatch = new RequestBatch();
	
				JSONObject objectParams = new JSONObject();
		        // A JSONException returns before any request is built, so nothing is sent.
		        try 
				{
		        	objectParams.put("title", story.getString("objectTitle"));
					objectParams.put("url", story.getString("objectLink"));
					objectParams.put("description", story.getString("objectDescription"));
					objectParams.put("image", story.getString("objectPicture"));
				}
				catch (JSONException e)
				{
					return;
				}
				
				Bundle objectWrapper = new Bundle();
				objectWrapper.putString("object", objectParams.toString());
				
				Request.Callback objectCallback = new Request.Callback()
				{
				    @Override
				    public void onCompleted(Response response)
				    {
				    }
				};
				
				// The object is posted to me/objects/ followed by objectType, with its fields
				// JSON-encoded under "object".
				Request objectRequest = new Request(Session.getActiveSession(), "me/objects/"+story.getString("objectType"), objectWrapper, HttpMethod.POST, objectCallback);
				// The action's parameter refers to this batch entry name.
				objectRequest.setBatchEntryName("objectCreate");
				requestBatch.add(objectRequest);
				
				// the action refers to the object created earlier in the same batch
				Bundle actionParams = new Bundle();
				// The parameter name is the story's objectName; for example, objectName "level"
				// sends level={result=objectCreate:$.id}.
				actionParams.putString(story.getString("objectName"), "{result=objectCreate:$.id}");
				
				Request.Callback actionCallback = new Request.Callback()
				{
				    @Override
				    public void onCompleted(Response response)
				    {
				    }
				};
				
				Request actionRequest = new Request(Session.getActiveSession(), story.getString("actionType"), actionParams, HttpMethod.POST, actionCallback);	
				requestBatch.add(actionRequest);
				
				// Both requests go out in one call, so the action can use the id of the object
				// created in the same batch.
				requestBatch.executeAsync();
			}
		});
    }
    
    
    /**
     * Turns session state changes into a JNICallback result. PARAM_0 is true only for OPENED and
     * OPENED_TOKEN_UPDATED. The callback is invoked for those two and for CLOSED_LOGIN_FAILED but
     * not for a plain CLOSED, so closing after Logout is not reported.
     */
    private class SessionStatusCallback implements Session.StatusCallback
    {
    	private JNICallback callback = null;
    	public SessionStatusCallback(){}
    	public SessionStatusCallback(JNICallback _callback)
    	{
    		callback = _callback;
    	}
		@Override
		public void call(Session session, SessionState state,
				Exception exception)
		{
			Log.d(LOG_TAG, "SessionStatusCallback: state = "+state+", Exception: "+exception);
			// Intermediate states such as OPENING are ignored.
			if (state.isOpened() || state.isClosed())
			{
				Bundle values = new Bundle();
				switch (state)
				{
					case OPENED:
					case OPENED_TOKEN_UPDATED:
						values.putBoolean("PARAM_0", true);
						break;
					// Swapping in a new Session leaves it in CREATED state, so the next Login with
					// UI opens it again.
					case CLOSED_LOGIN_FAILED:
						// replace the failed session, then fall through
						Session.setActiveSession(new Session(m_activity));
					case CLOSED:
						values.putBoolean("PARAM_0", false);
						break;
					case CREATED:
					case CREATED_TOKEN_LOADED:
					case OPENING:
					default:
						  values.putBoolean("PARAM_0", false);
						  break;
				}
				
				// Exceptions from the callback are caught and logged so they do not propagate into
				// the SDK's state handling.
				try
				{
					switch (state)
					{
						case OPENED:
						case OPENED_TOKEN_UPDATED:
						case CLOSED_LOGIN_FAILED:
							if (callback!=null)
							{
				            	callback.InvokeMe(values);
							}
							break;
						case CLOSED:
						case CREATED:
						case CREATED_TOKEN_LOADED:
						case OPENING:
						default:
							break;
					}
				}
				catch (Throwable e)
				{
					Log.e(LOG_TAG, "SessionStatusCallback: " + e);
					e.printStackTrace();
				}
			}
		}
    }
}
