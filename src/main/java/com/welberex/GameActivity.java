/*
 * An abstract Android activity that hosts a native game view, decides whether game data must be
 * downloaded, and relays calls between the game and platform services. The constructor reads
 * /proc/meminfo once. onCreate sets up the feature-gated services (push, social networks, ads,
 * properties) and inflates the layout; nothing starts the game until GameView reports OnGLReady.
 * From there, DownloadData(String) either calls LoadGame directly or asks the user to download,
 * through CountDownloadingSizeTask and DownloaderActivity, and then reaches LoadGame through
 * onActivityResult. LoadGame starts native init and runs the logo fade chain. Methods the game may
 * call from other threads post to mHandler or mViewCommandHandler, so view work runs on the UI
 * thread.
 */
package com.welberex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.welberex.Billing.MoneyBankListener;
import com.welberex.biglib.facades.AnalyticsFacade;
import com.welberex.biglib.payments.PaymentFacade;
import com.welberex.biglib.utils.sponsorpay.SponsorPayHelper;
import com.welberex.platform.AwPlatform;
import com.welberex.properties.WelberexProperties;
import com.welberex.socialconnect.FacebookSC;
import com.welberex.socialconnect.GoogleServicesSC;
import com.welberex.socialconnect.OdnoklassnikiSC;
import com.welberex.sponsorpay.CurrencyListener;
import com.welberex.statistics.WelberexStatisticsAPI;
import com.welberex.statistics.FlurryReportAPI;
import com.welberex.statistics.KontagentAPI;
import com.welberex.subscriber.SubscriberActivity;
import com.azakh.zge.AssetsFileDescriptorData;
import com.chartboost.sdk.Chartboost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Implements TextWatcher so the hidden edit field's text reaches the game, and GameView.GameViewCB
 * so GameView can report OnGLReady. Subclasses can override the protected hooks such as
 * localizePictures, getFlurryUserId, getProgressBarVisibility and StartOfflineNotifications.
 */
public abstract class GameActivity extends Activity implements TextWatcher, GameView.GameViewCB {
	protected static final String LOG_TAG = "GameActivity";

	/**
	 * Preferences file and key for the first-run flag: onStart reads it with a default of true and
	 * writes false the first time, so the first-run block there runs once per install.
	 */
	private static final String USER_DETAILS_PREFRENCES_ID = "UserDetails";
	private static final String FIRST_RUN_PREFRENCES_VALUE_ID = "FirstRun";

	// Visual Elements
	private ViewGroup mGameLayout;

	/**
	 * Container whose background is set to each logo drawable in turn by AnimateBackground; a
	 * touch on it calls SkipAnimation.
	 */
	private ViewGroup mLogoLoading;

	/**
	 * Shows the loading-screen image behind the progress bar; whether it is shown decides what
	 * SetProgressValue and StopLogos do.
	 */
	private ViewGroup mBlackBackground;

	private ProgressBar mProgressBar;

	private GameView mGameView;

	/**
	 * Hidden input field used to collect keyboard text for the game; EDIT_SHOW makes it visible
	 * and EDIT_HIDE hides it again.
	 */
	private EditText mTextEdit;

	/**
	 * Created in onCreate on the UI thread; methods that can be reached from other threads post
	 * Runnables here so dialogs and view changes happen on that thread.
	 */
	private Handler mHandler;

	/**
	 * Drawable id of the logo that StartLogos queues; it stays 0 until localizePictures runs.
	 */
	protected int mResLogoWelberex;

	private int mResLoadingScreen;

	/**
	 * EDIT_SHOW and EDIT_HIDE are message codes handled by mViewCommandHandler.
	 */
	protected static final int EDIT_SHOW = 0;

	protected static final int EDIT_HIDE = 1;

	/**
	 * Last non-empty alert title and message; an ALERT_SHOW whose title and message are both empty
	 * shows these stored values again.
	 */
	private String mMessageTitle;

	private String mMessage;

	protected static final int ALERT_SHOW = 20;

	private boolean billingSupported = false;

	/**
	 * Serves as the monitor that StartGame and destroyGame lock on, and StartGame only begins
	 * native init while it is false.
	 */
	private Boolean m_bCloseApp = false;

	/**
	 * Makes OnGLReady run the data check only once; the first posted run clears it.
	 */
	private boolean m_needAskDownloadData = true;

	private NativeCallsReciever m_nativeReciever = null;

	/**
	 * Each social wrapper stays null unless its feature flag is on and its setup in onCreate
	 * succeeds, so every later use checks for null first.
	 */
	private FacebookSC m_facebook = null;
	private OdnoklassnikiSC m_odnoklassniki = null;
	private GoogleServicesSC m_googlePlayServices = null;
	private MoneyBankListener m_moneyBank = null;
	
	private PushwooshHandler mPushwooshHandler=null;
	
	private Chartboost m_chartboost = null;
	
	private CustomToast toast = null;

	private AwPlatform m_awPlatform = null;

	/**
	 * Typed as Object because it holds either the pre-Honeycomb android.text.ClipboardManager or
	 * android.content.ClipboardManager; CopyToClipboard casts it back using the same SDK check.
	 */
	private Object m_clipboard = null;

	private CurrencyListener m_currencyListener = null;

	/**
	 * Free memory in bytes, computed once in the constructor by calcFreeMemory.
	 */
	private long m_freeMemory = 0;

	public GameActivity() {
		super();
		mGameLayout = null;
		mLogoLoading = null;
		mBlackBackground = null;
		mProgressBar = null;
		mGameView = null;
		mTextEdit = null;
		mHandler = null;
		mGameLayout = null;
		mResLogoWelberex = 0;
		mResLoadingScreen = 0;
		mMessageTitle = null;
		mMessage = null;
		
		// Runs before onCreate, but it only reads a file, so it needs no Context.
		calcFreeMemory();
	}
	
	/**
	 * Adds MemFree, Cached and Buffers, which /proc/meminfo gives in kB, and multiplies by 1024 to
	 * get bytes. For example, 100000 + 50000 + 2000 kB = 152000 kB, which gives 155648000 bytes.
	 * The keys are upper case because readMemInfoFromProc stores them that way.
	 */
	private void calcFreeMemory() 
	{    
		HashMap<String,Long> memInfo=readMemInfoFromProc();

		long memFree	= (memInfo.get("MEMFREE") ).intValue();
		long buffers	= (memInfo.get("BUFFERS") ).intValue();
		long cached	= (memInfo.get("CACHED") ).intValue();

		m_freeMemory = ( memFree + cached + buffers )*1024;

		Log.d(LOG_TAG, "Free memory size is " + String.valueOf( m_freeMemory ) );
	}
	
	
	/**
	 * Parses lines such as "MemFree:   123456 kB": it splits at the colon, trims the value, splits
	 * it on spaces and parses the first token as the kB number. Names are stored upper-cased. When
	 * the file is missing or can't be read, the error is logged and the map comes back partly
	 * filled or empty.
	 */
	private static HashMap<String,Long> readMemInfoFromProc(){
		String memInfoPath = "/proc/meminfo";
		HashMap<String,Long> memInfo=new HashMap<String,Long>();
		try
		{
			FileInputStream fin=new FileInputStream (new File( memInfoPath ));
			BufferedReader bfr =	new BufferedReader( new InputStreamReader( fin ) , 8 );
			String line= null;
			String nameAndValue[];
			String valueTokens[];
			while(null != ( line= bfr.readLine() ) )
			{
				nameAndValue=line.split(":");
				valueTokens=nameAndValue[1].trim().split(" ");
				memInfo.put(nameAndValue[0].toUpperCase(), Long.parseLong(valueTokens[0]) );		// value in kB
				Log.d(LOG_TAG,"KEY = "+nameAndValue[0]+" VALUE = "+String.valueOf( memInfo.get(nameAndValue[0]) ) );
			}
			bfr.close();
		}catch(FileNotFoundException e){
			Log.e(LOG_TAG,"File " + memInfoPath + " was not found!");
		}catch(IOException e){
			Log.e(LOG_TAG,"Unable to read from file");
		}
		return memInfo;
	}
	

	/**
	 * Returns the value captured at construction; it is not re-read from /proc on later calls.
	 */
	public long GetFreeMemorySize() {
		return m_freeMemory;
	}

	protected static final int REQUEST_PURCHASE_FORTUMO = 11;
	protected static final int SUBSCRIBER_SHOW = 5;
	protected static final int SPLASH_SHOW = 2;
	protected static final int SPLASH_HIDE = 3;
	protected static final int GAME_FEED_HIDE = 7;
	protected static final int GAME_FEED_SHOW = 8;
	protected static final int ENABLE_OPEN_FEINT = 9;
	protected static final int SUBMIT_HIGH_SCORE = 30;
	protected static final int RETRIEVE_SCORE = 31;
	protected static final int GAME_SCREEN_SHOW = 32;

	protected static final int RATE_SHOW = 4;
	protected static final int LOADING_SCREEN_SHOW = 6;
	protected static final int OTHER = 6;

	/**
	 * Built when the activity is constructed, so it is bound to the main looper and every command
	 * runs on the UI thread. Each command is caught as a Throwable, so a failing command only
	 * prints a stack trace and the handler keeps working.
	 */
	private Handler mViewCommandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case EDIT_SHOW: {
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// The field is cleared while it is still GONE, so afterTextChanged, which
					// forwards text only while the field is visible, doesn't send this empty
					// string to the game.
					mTextEdit.setText("");
					mTextEdit.setVisibility(View.VISIBLE);
					mTextEdit.requestFocus();
					// SHOW_FORCED opens the keyboard even though the field got focus from code
					// rather than from a touch.
					mgr.showSoftInput(mTextEdit, InputMethodManager.SHOW_FORCED);
				} break;
				case EDIT_HIDE: {
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
					// Keeps the keyboard from reopening by itself, and moves focus to the game
					// layout before the field is hidden, so the hidden field no longer holds
					// focus.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mGameLayout.requestFocus();
					mTextEdit.setVisibility(View.GONE);
				} break;
				case RATE_SHOW: {
					createRateMyApp();
				} break;
				case SUBSCRIBER_SHOW: {
					launchSubscriberActivity();
				} break;
				case LOADING_SCREEN_SHOW: {
					launchLoadingScreen();
				} break;
				case GAME_FEED_HIDE: {
					if (!GameActivity.this.IsAmazonVersion()) {
					}
				} break;
				case GAME_FEED_SHOW: {
					if (!GameActivity.this.IsAmazonVersion()) {
					}
				} break;
				case ENABLE_OPEN_FEINT: {
					if (!GameActivity.this.IsAmazonVersion()) {
					}
				} break;
				case ALERT_SHOW: {
					// Reads the values from the message Bundle. Example: ("Error", "x") is stored
					// and shown; a later ("", "") shows "Error" / "x" again, while ("", "y")
					// replaces both stored values.
					String strMessageTitle = msg.getData().getString("Title");
					String strMessage = msg.getData().getString("Message");
					if (!(strMessageTitle.length() == 0 && strMessage.length() == 0)) {
						mMessageTitle = strMessageTitle;
						mMessage = strMessage;
					}

					showAlert(mMessageTitle, mMessage);
				} break;
				case GAME_SCREEN_SHOW: {
					GameActivity.this.showGameLayout();
				} break;

				default: break;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	/**
	 * Can be called from any thread; the layout switch happens in showGameLayout on the UI thread.
	 */
	public void requestShowGameView() {
		mViewCommandHandler.sendEmptyMessage(GAME_SCREEN_SHOW);
	}


	/**
	 * Returns an empty string while AppData has no pack files manager yet.
	 */
	public String GetDeviceUpdatableResourcesFolder() {
		return AppData.GetPackFilesManager() != null ? AppData.GetPackFilesManager().GetDataSDFolderForUpdatableResources() : "";
	}

	public String GetRemoteUpdatableResourcesFolder() {
		return "";
	}

	public String GetWelberexServicesPath() {
		return "";
	}

	public String GetWelberexServicesProtocolVersion() {
		return "";
	}

	public String GetOdnoklassnikiAppId() {
		return ResValuesManager.getOdnoklassnikiAppId(this);
	}

	public String GetOdnoklassnikiAppSecret() {
		return ResValuesManager.getOdnoklassnikiAppSecret(this);
	}

	public String GetOdnoklassnikiAppKey() {
		return ResValuesManager.getOdnoklassnikiAppKey(this);
	}


	/**
	 * When APK expansions are supported, it goes straight to DownloaderActivity. Otherwise
	 * preDownload first works out the download size and asks the user.
	 */
	public void DownloadData() {
		if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
			runDownload();
		}
		else {
			preDownload();
		}
	}

	
	
	public void preDownload() {

		// The URL list comes from resource values for the current pack files manager; the
		// AsyncTask receives the whole array as its single parameter.
		String[] urls = ResValuesManager.getUrls(this, AppData.GetPackFilesManager());
		new CountDownloadingSizeTask().execute(urls);

	}

	/**
	 * Runs on a worker thread and adds up the Content-Length of each URL the pack files manager
	 * still needs. URLs it doesn't need are skipped. A URL that throws adds nothing. Any redirect
	 * status sets the total to 0 and stops the loop, so the dialog then shows a size of 0.
	 * onPostExecute shows the result on the UI thread.
	 */
	private class CountDownloadingSizeTask extends AsyncTask<String[], Integer, Long > {

		@Override
		protected Long  doInBackground(final String[]... params) {

			String[] urls = params[0];
			long result = 0;
			for ( int i = 0; i < urls.length; i++) {
				if (!AppData.GetPackFilesManager().IsNeedFile(urls[i]) ) {
					continue;
				}

				try {							
					URL url = new URL(urls[i]);
					HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
					httpCon.setInstanceFollowRedirects(true);

					// getResponseCode opens the connection and sends the request; its headers give
					// the length read below.
					int statuscode = httpCon.getResponseCode();
					Log.v("engine", httpCon.getResponseMessage());
					Log.v("engine", "code:"+statuscode);
					if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP
							|| statuscode == HttpURLConnection.HTTP_MOVED_PERM
							|| statuscode == HttpURLConnection.HTTP_SEE_OTHER
							|| statuscode == 307 //HttpURLConnection.HTTP_TEMP_REDIRECT
							) {
						// a redirect leaves the total size unknown
						Log.v("engine", httpCon.getResponseMessage());
						result = 0;
						httpCon.disconnect();
						break ;
					}
					else {
						// Example: two needed files of 10485760 and 5242880 bytes add up to
						// 15728640.
						result += httpCon.getContentLength();
					}
					httpCon.disconnect();

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;    
		}

		@Override
		protected void onPostExecute(final  Long  result) {
			askUserForDownload(result);
			
		}
	}

	/**
	 * Puts the size in whole megabytes into the message by replacing the first '#'. Integer
	 * division truncates: 15728640 / 1024 / 1024 = 15, and anything under 1048576 bytes shows as
	 * 0. OK starts runDownload; cancelling the dialog (for example with Back) finishes the
	 * activity. If building or showing the dialog throws, it reports a failed download and posts a
	 * connection-failed message that quits when dismissed.
	 */
	public void askUserForDownload(long downloadSize) {
		try {
			Resources resource = getResources();
			AlertDialog alertDialog = new AlertDialog.Builder(GameActivity.this).create();
			alertDialog.setTitle(R.string.app_name);
			String mess = resource.getString(R.string.NeedToDownloadMsg);
			mess = mess.replaceFirst("#", Long.toString(downloadSize / 1024 / 1024));
			alertDialog.setMessage(mess);
			alertDialog.setButton(resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
						FlurryReportAPI.ReportDowloadEvent(GameActivity.this, FlurryReportAPI.DownloadEventValue.REQUESTED, null);
					}
					GameActivity.this.runDownload();
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
						FlurryReportAPI.ReportDowloadEvent(GameActivity.this, FlurryReportAPI.DownloadEventValue.CANCELED, null);
					}
					GameActivity.this.finish();
				}
			});    
			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
				FlurryReportAPI.ReportDowloadEvent(this, FlurryReportAPI.DownloadEventValue.SCREEN_SHOWN, null);
				FlurryReportAPI.ReportEvent(this, R.string.DownloadEvent, R.string.DownloadResolutionsParam, AppData.GetPackFilesManager().GetDisplayResolutionString() + " " + AppData.GetPackFilesManager().GetResolution());
			}
			alertDialog.show();
		} catch (Exception e) {
			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
				FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
				FlurryReportAPI.ReportDowloadEvent(this, FlurryReportAPI.DownloadEventValue.FAILED, e.getMessage());
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					GameActivity.this.showMessageAndQuit(getString(R.string.ConnectionFailed));
				}
			});
		}		
	}

	/**
	 * Request code 1 has to match the local constant in onActivityResult, which routes the
	 * download result to afterDownload or finish. overridePendingTransition(0, 0) turns off the
	 * transition animation.
	 */
	void runDownload() {
		final int REQUEST_DOWNLOAD_CODE = 1;
		Intent intent = new Intent(this, DownloaderActivity.class);
		startActivityForResult(intent, REQUEST_DOWNLOAD_CODE);
		overridePendingTransition(0, 0);
	}

	/**
	 * OK and cancel both finish the activity, so the user can't continue past this message.
	 */
	public void showMessageAndQuit(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				GameActivity.this.finish();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				GameActivity.this.finish();
			}
		});       
		alertDialog.show();
	}

	/**
	 * Called from onActivityResult when DownloaderActivity returns RESULT_OK.
	 */
	public void afterDownload() {
		LoadGame();
	}

	/** Inflates the layout and binds the views. */
	void InitiateLayout() {
		setContentView(R.layout.engine);
		// Visual Elements
		mLogoLoading = (ViewGroup) findViewById(R.id.LogoLayoutInMain);
		mProgressBar = (ProgressBar) findViewById(R.id.LogoProgressBarInMain);
		mGameLayout = (ViewGroup) findViewById(R.id.GameLayout);
		mTextEdit = (EditText) findViewById(R.id.EditText);
		// The field starts hidden and reports its edits to this activity's afterTextChanged.
		mTextEdit.setVisibility(View.GONE);
		mTextEdit.addTextChangedListener(this);
		mBlackBackground = (ViewGroup) findViewById(R.id.BlackBackground);
		mGameView = (GameView) findViewById(R.id.GameView);
		// This activity is passed in both arguments; because it implements GameView.GameViewCB,
		// GameView can call OnGLReady on it later.
		mGameView.Init(this, this);
	}

	/**
	 * Order matters: mHandler has to exist before any callback posts to it, and
	 * SupportedFeaturesHelper.Init has to run before the orientation setup and the feature checks
	 * that query it. AppData.Init creates the state that the pack files calls rely on. The game
	 * itself doesn't start here; it waits for OnGLReady.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(this.getClass().getSimpleName(), "GameActivity: onCreate started");
		super.onCreate(savedInstanceState);		
		mHandler = new Handler();
		m_nativeReciever = NativeCallsReciever.Instance(this);
		SupportedFeaturesHelper.Init(this);
		setupOrientationForActivity(this);
		AppData.Init(getApplicationContext());
		m_awPlatform = new AwPlatform(getApplicationContext());
		m_moneyBank = new MoneyBankListener(this);
		AnalyticsFacade.onApplicationStarted(this);

		if (SupportedFeaturesHelper.isPushWooshSupported()) {
			// The Pushwoosh ids come from the manifest meta-data. NoClassDefFoundError is caught
			// so the activity still starts when the library classes are missing at runtime.
			mPushwooshHandler = new PushwooshHandler(this, getValueFromAppMetadata("PUSHWOOSH_APPLICATION_ID"), getValueFromAppMetadata("PUSHWOOSH_SENDER_ID"));
			try {
				mPushwooshHandler.onCreate(savedInstanceState);
			}
			catch (NoClassDefFoundError e) {
				Log.e(LOG_TAG, e.toString());
			}
		}
		
		
		// One catch covers all three services, so a failure in an earlier one skips the later
		// ones. A field that was assigned before its onCreate threw keeps its value.
		try 
		{
			if (SupportedFeaturesHelper.isFacebookEnabled()) {
				m_facebook = new FacebookSC(this);
				m_facebook.onCreate(savedInstanceState);
			}
	
			if (SupportedFeaturesHelper.isOdnoklassnikiEnabled()) {
				m_odnoklassniki = new OdnoklassnikiSC(this);
				m_odnoklassniki.onCreate(GetOdnoklassnikiAppId(), GetOdnoklassnikiAppSecret(), GetOdnoklassnikiAppKey());
			}

			if (SupportedFeaturesHelper.AreGooglePlayServicesEnabled()) {
				String leaderbordId = ResValuesManager.getStringValue(this, "GooglePlayServicesLeaderdbordID");
				m_googlePlayServices = new GoogleServicesSC(this, leaderbordId);
				m_googlePlayServices.onCreate(savedInstanceState);
			}
		}
		catch(Throwable ex) {
			Log.e(LOG_TAG, "Exeption on SocialConnectMng creation: " + ex.getMessage()); 
			ex.printStackTrace();
		}


		if (IsChartBoostAllowed()) {
			try {
				initChartBoost();
			}
			catch(Exception ex) {
				Log.e(LOG_TAG,"Exception: " + ex.getMessage());
			}
		}

		if (SupportedFeaturesHelper.isWelberexPropertiesEnabled()) {
			WelberexProperties.loadProperties(this);
		}

		InitiateLayout();

		// The clipboard manager class changed at Honeycomb, so each SDK range gets its own type;
		// see m_clipboard.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			m_clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		} else {
			m_clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		}

		Log.d(this.getClass().getSimpleName(), "GameActivity: onCreate finished");
	}

	/**
	 * The app id and signature come from the manifest meta-data. If either is missing, an error is
	 * logged and both values are still passed to Chartboost.onCreate. Impressions use activities.
	 */
	private void initChartBoost() {
		
		String strAppId = getValueFromAppMetadata("CHARTBOOST_APP_ID");
		String strAppSignature = getValueFromAppMetadata("CHARTBOOST_APP_SIGNATURE");
		if (strAppId == null || strAppSignature == null) {
			Log.e(LOG_TAG,"Failed to recieve CHARTBOOST_APP_ID or CHARTBOOST_APP_SIGNATURE from manifest");
		}

		m_chartboost = Chartboost.sharedChartboost();
		m_chartboost.onCreate(this,  strAppId, strAppSignature, null);
		m_chartboost.setImpressionsUseActivities(true);

	}

	/**
	 * May be called off the UI thread, so the work is posted to mHandler. The flag is checked and
	 * cleared inside the posted Runnable, so later GL-ready callbacks don't repeat the data check.
	 */
	@Override
	public void OnGLReady(final String glExtensionString) {
		// handled on the UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (GameActivity.this.m_needAskDownloadData) {
					DownloadData(glExtensionString);
					GameActivity.this.m_needAskDownloadData = false;
				}
			}
		});
	}

	/**
	 * Gives the GL extension string to the pack files manager before the resolution check. If the
	 * check fails, nothing further happens. If it passes, the data directory is prepared, and the
	 * game loads at once when the data is ready; otherwise the download flow of DownloadData()
	 * starts.
	 */
	private void DownloadData(final String glExtensionString) {				
		GetPackFilesManager().SetUpGLExtensionsString(glExtensionString);
		if ( GetPackFilesManager().SetUpAndCheckResolutions(this) ) {				
			AppData.GetPackFilesManager().PrepareDataDirectory();
			if (AppData.GetPackFilesManager().IsDataReady()) {							
				LoadGame();
			}
			else {
				DownloadData();
			}
		}		
	}

	/**
	 * Every Chartboost call is behind this check. m_chartboost is assigned only in initChartBoost,
	 * which onCreate calls under the same check.
	 */
	private boolean IsChartBoostAllowed() {
		return !IsAmazonVersion() && SupportedFeaturesHelper.isChartBoostEnabled();
	}
	
	/**
	 * getActiveNetworkInfo returns null when there is no active network; the catch turns the
	 * resulting exception into false.
	 */
	public boolean isOnline() {
		Logger.Debug(LOG_TAG,"isOnline");
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception exception) {
			return false;
		}
	}

	public String getUDID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns whatever TelephonyManager.getDeviceId gives, which can be null on devices without
	 * telephony.
	 */
	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Everything runs under the m_bCloseApp lock and only while that flag is false. The view is
	 * made focusable and given its texture compression type before StartNativeInit. The screen is
	 * kept on, and a Flurry event is reported that is picked by the device's A/B segment.
	 */
	private void StartGame() {
		synchronized (m_bCloseApp) {
			if (!m_bCloseApp) {
				mGameView.setId(777);
				mGameView.setFocusable(true);
				mGameView.setFocusableInTouchMode(true);
				mGameView.setTextureCompressionType(GetPackFilesManager().GetTexturesType());
			
				mGameView.StartNativeInit();
				if (mGameView == null) {
					Log.e(LOG_TAG, "StartGame: mGameView == null");
				}

				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				int iABSegmentId = GetABSegmentIdx();
				if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
					// The segment index, 0 or 1, selects the event name from
					// R.array.AB_SegmentEvents, so that array needs at least two entries.
					FlurryReportAPI.ReportEvent(getResources().getStringArray(R.array.AB_SegmentEvents)[iABSegmentId], "param", "value");
				}
			}
		}
	}

	/**
	 * Java's % keeps the sign, so hash % 2 is -1, 0 or 1, and abs maps the result to 0 or 1. For
	 * example, a hash of -7 gives -1 and then 1, and a hash of 10 gives 0. A device keeps the same
	 * segment as long as its IMEI and ANDROID_ID don't change.
	 */
	public int GetABSegmentIdx() {
		return StrictMath.abs(GetUniqueIdHash() % 2);
	}
	/**
	 * String concatenation turns a null IMEI or ANDROID_ID into the text "null", so the id and its
	 * hash are still produced.
	 */
	public String GetUniqueId() {
		return "UID:" + getIMEI() + getUDID();
	}

	public int GetUniqueIdHash() {
		return GetUniqueId().hashCode();
	}

	/**
	 * Replaces any queue set earlier through SetLogoQueue with just mResLogoWelberex.
	 */
	protected void StartLogos() {
		m_logoResQueue = new LinkedList<Integer>();
		m_logoResQueue.add(mResLogoWelberex);

		// Shows the logo container, hides the other layers, and then starts the fade chain with
		// the first queued logo.
		showLogoLoading();
		AnimateBackground();
	}

	protected void SetLogoQueue(Queue<Integer> q) {
		m_logoResQueue = q;
	}
	/**
	 * Resets the fade state, stops the running animation and hands control to afterLogos; the
	 * queue is left as it is.
	 */
	private void SkipLogo() {
		m_logoFadeState = 0;
		mLogoLoading.clearAnimation();
		mGameView.afterLogos();
	}

	/**
	 * Called on a touch. If no logo is showing and none are queued, the game continues at once.
	 * Otherwise the current logo fades out in 100 ms, the state is set to 0, and at the end
	 * AnimateBackground loads the next logo or finishes. Example: touching during the hold of the
	 * first of two logos fades it quickly, and then the second logo fades in.
	 */
	protected void SkipAnimation() {
		if (m_logoFadeState == 0 && m_logoResQueue.isEmpty()) {
			mGameView.afterLogos();
		} else {
			AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
			fadeAnim.setDuration(100);
			m_logoFadeState = 0;
			Animation.AnimationListener animList = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					AnimateBackground();
				}
			};
			fadeAnim.setAnimationListener(animList);
			mLogoLoading.startAnimation(fadeAnim);
		}
	}

	/**
	 * Names the next step: 0 loads a new logo and fades it in, 1 holds it at full opacity, and 2
	 * fades it out and then returns to 0.
	 */
	private int m_logoFadeState = 0;

	/**
	 * Each step's onAnimationEnd calls this method again, which chains the steps. Each logo takes
	 * 3 seconds: a 1 s fade-in, a 1 s hold and a 1 s fade-out. A queue of two logos therefore
	 * reaches afterLogos after about 6 seconds.
	 */
	protected void AnimateBackground() {
		final long fadeDuration = 1000;
		final long visibleDuration = 1000;
		// The chain ends only between logos (state 0), so the last logo finishes fading out before
		// afterLogos runs.
		if (m_logoFadeState == 0 && m_logoResQueue.isEmpty()) {
			// all logos shown
			mGameView.afterLogos();
		} else {
			AlphaAnimation fadeAnim;
			if (m_logoFadeState == 0) {
				// The emptiness check above guarantees the queue has an element whenever the state
				// is 0.
				mLogoLoading.setBackgroundResource(m_logoResQueue.poll());
				fadeAnim = new AlphaAnimation(0.0f, 1.0f);
				fadeAnim.setDuration(fadeDuration);
				m_logoFadeState = 1;
			} else if (m_logoFadeState == 1) {
				// An alpha change from 1 to 1 shows no visible change and serves only as a timer
				// for the hold.
				fadeAnim = new AlphaAnimation(1.0f, 1.0f);
				fadeAnim.setDuration(visibleDuration);
				m_logoFadeState = 2;
			} else {
				fadeAnim = new AlphaAnimation(1.0f, 0.0f);
				fadeAnim.setDuration(fadeDuration);
				m_logoFadeState = 0;
			}

			Animation.AnimationListener animList = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					AnimateBackground();
				}
			};
			fadeAnim.setAnimationListener(animList);
			mLogoLoading.startAnimation(fadeAnim);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets a subclass that overrides localizePictures pick drawables for the new
		// configuration.
		localizePictures();
	}

	/**
	 * Default drawable ids for the logo and the loading screen; subclasses can override this to
	 * supply others.
	 */
	protected void localizePictures() {
		mResLogoWelberex = R.drawable.logo_welberex;
		mResLoadingScreen = R.drawable.load_game;
	}

	/**
	 * Null until StartLogos or SetLogoQueue assigns it; SkipAnimation and AnimateBackground use it
	 * directly.
	 */
	private Queue<Integer> m_logoResQueue;

	/**
	 * All layers are made visible and the logo is brought to the front before StartGame. Native
	 * init then proceeds while the logo animation plays on top.
	 */
	private void LoadGame() {
		showAllLayoutElements();

		mLogoLoading.bringToFront();
		StartGame();
		setupLogoSplashes();
	}

	/**
	 * Sessions start only when getFlurryUserId returns a non-empty id. The base class returns
	 * null, so a subclass has to override it. The reward API is created once and reused.
	 */
	protected void StartStatisticsSesion(){
		String userId = getFlurryUserId();

		if (userId != null && !userId.equals("")) {

			if (flurryRewardAPI == null) {
				flurryRewardAPI = new FlurryRewardAPI(this,
						getString(R.string.flurry_access_code), getFlurryAPIKey());
			}
			FlurryReportAPI.StartSession(this, getPackageName() + ".ACTION_CATALOG",
					getFlurryAPIKey(), userId);
			if (SupportedFeaturesHelper.isKontagentEnabled()) {
				KontagentAPI.StartSession(this, userId);
			}
			if (SupportedFeaturesHelper.isWelberexStatisticsEnabled()) {
				WelberexStatisticsAPI.StartSession(this, userId);
			}
		}
	}

	
	/**
	 * Called from every onStop, whether or not StartStatisticsSesion actually started a session.
	 */
	protected void EndStatisticsSesion(){
		FlurryReportAPI.EndSession();
		if (SupportedFeaturesHelper.isKontagentEnabled()) {
			KontagentAPI.EndSession();
		}
		if (SupportedFeaturesHelper.isWelberexStatisticsEnabled()) {
			WelberexStatisticsAPI.EndSession();
		}
	}


	/**
	 * A null location shows the default interstitial; otherwise the named location is used.
	 * Nothing happens when Chartboost isn't allowed.
	 */
	public void showInterstitial(String strLocation) {
		
		if (IsChartBoostAllowed()) {
			if (strLocation != null) {
				m_chartboost.showInterstitial(strLocation);
			}
			else {
				m_chartboost.showInterstitial();
			}
		}
	}
	
	@Override
	protected void onRestart() {
		Log.d(LOG_TAG, "onRestart");
		super.onRestart();
	}

	/**
	 * Starts statistics, handles the first-run flag, and then forwards onStart to each service
	 * that exists and to the game view.
	 */
	@Override
	protected void onStart() {
		Log.d(LOG_TAG, "onStart");
		super.onStart();

		StartStatisticsSesion();
		
		SharedPreferences preferences = getSharedPreferences(USER_DETAILS_PREFRENCES_ID, MODE_PRIVATE);
		boolean isFirstRun = preferences.getBoolean(FIRST_RUN_PREFRENCES_VALUE_ID, true);
		if (isFirstRun) {
			// commit writes synchronously before the tracking below runs, so that tracking happens
			// at most once even if it throws.
			preferences.edit().putBoolean(FIRST_RUN_PREFRENCES_VALUE_ID, false).commit();

			if (SupportedFeaturesHelper.isLeadBoltSupported()) {
				LeadBoltTracker.TrackApp(this);
			}
			if (AppData.GetPackFilesManager().GetTextureName() != null && !SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
				FlurryReportAPI.ReportEvent("UsedTextures", "TexturesType", AppData.GetPackFilesManager().GetTextureName());
			}
		}

		if (m_facebook != null) {
			m_facebook.onStart();
		}
		if (m_odnoklassniki != null) {
			m_odnoklassniki.onStart();
		}

		if (SupportedFeaturesHelper.AreGooglePlayServicesEnabled() && m_googlePlayServices != null) {
			m_googlePlayServices.onStart();
		}

		if (IsChartBoostAllowed()) {
			try {
				m_chartboost.onStart(this);
				m_chartboost.startSession();
			}
			catch(Exception ex) {
				Log.e(LOG_TAG,"Exception: " + ex.getMessage());
			}
		}

		if (mGameView != null) {
			mGameView.onStart();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");

		// mPushwooshHandler is created in onCreate under the same feature check.
		if (SupportedFeaturesHelper.isPushWooshSupported())
			mPushwooshHandler.onResume();

		if (mGameView != null) {
			mGameView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (SupportedFeaturesHelper.isPushWooshSupported())
			mPushwooshHandler.onPause();

		Log.d(LOG_TAG, "OnPause");
		if (mGameView != null) {
			mGameView.onPause();
		}
	}

	/**
	 * Hides any toast and schedules offline notifications (a no-op in this class), and then stops
	 * the game view, the statistics, Facebook and Chartboost.
	 */
	@Override
	protected void onStop() {		
		Log.d(LOG_TAG, "OnStop");
		ToastHide();
		StartOfflineNotifications();
		super.onStop();        
		if (mGameView != null) {
			mGameView.onStop();
		}
		EndStatisticsSesion();
		if (m_facebook != null) {
			m_facebook.onStop();
		}

		if (IsChartBoostAllowed()) {
			try {
				m_chartboost.onStop(this);
			}
			catch(Exception ex) {
				Log.e(LOG_TAG,"Exception: " + ex.getMessage());
			}
		}

	}

	/**
	 * Holds a notification's period, title and message. Because it is a non-static inner class,
	 * each instance needs an enclosing GameActivity.
	 */
	public class NotificationInfo {

		private int m_period = -1;
		private String m_title = "";
		private String m_message = "";
		public NotificationInfo(int period, String title, String message)
		{
			m_period = period;
			m_title = title;
			m_message = message;
		} 

		public int GetPeriod() {
			return m_period;
		}

		public String GetTitle() {
			return m_title;
		}

		public String GetMessage() {
			return m_message;
		}

	}

	/**
	 * destroyGame runs last because it can end the process.
	 */
	@Override        
	protected void onDestroy() {
		super.onDestroy();

		if (IsChartBoostAllowed()) {
			try {
				m_chartboost.onDestroy(this);
			}
			catch(Exception ex) {
				Log.e(LOG_TAG,"Exception: " + ex.getMessage());
			}
		}

		Log.w(LOG_TAG, "OnDestroy");
		destroyGame();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(LOG_TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);
		if (m_facebook != null) {
			m_facebook.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Pauses native music when the window loses focus and resumes it when focus returns; the focus
	 * change is then passed to the game view.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(LOG_TAG, "onWindowFocusChanged hasFocus: " + hasFocus);
		if (mGameView != null) {
			if (hasFocus) {
				Log.d(LOG_TAG, "before nativeOnResumeMusic");
				mGameView.nativeOnResumeMusic();
				Log.d(LOG_TAG, "after nativeOnResumeMusic");
			} else {
				mGameView.nativeOnPauseMusic();
			}
			mGameView.onFocusChanged(hasFocus);
		}
	}

	/**
	 * Created lazily in StartStatisticsSesion; RequestRewards does nothing while it is null.
	 */
	private FlurryRewardAPI flurryRewardAPI = null;

	protected String getFlurryAPIKey() {
		return ResValuesManager.getStringValue(this, "flurryAPIKey");
	};

	/**
	 * Returns null in this class, which turns off the statistics sessions and makes
	 * StartSponsorPay fall back to a null user id.
	 */
	protected String getFlurryUserId() {
		return null;
	};

	public void ShowFlurryOffers(final String offersPlace) {
		Log.w(LOG_TAG, "Flurry offers have been temporary turned off");
	}

	public void RequestRewards(GameView view, long lastInstallTime) {
		Log.w(LOG_TAG, "RequestRewards");		
		if (flurryRewardAPI != null) {
			flurryRewardAPI.RequestRewardsInThread(view, lastInstallTime);
		}
	}

	/**
	 * May be called off the UI thread, so it posts. The SilentQuit bool resource chooses between
	 * finishing and destroying at once and asking the user to confirm first.
	 */
	public void terminateGame() {
		boolean silentQuit = ResValuesManager.getBoolValue(this, "SilentQuit");
		if (silentQuit) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					GameActivity.this.finish();
					GameActivity.this.destroyGame();
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showMessageAndQuit();
				}
			});
		}
	}

	/**
	 * Offline notifications and the Odnoklassniki stop happen before payments are torn down. Under
	 * the m_bCloseApp lock, an initialized native side is destroyed and then the whole process is
	 * killed, so nothing after this call runs in that case. The quit paths call finish() and then
	 * this method directly, so the kill can come before onDestroy.
	 */
	public void destroyGame() {

		StartOfflineNotifications();


		if (m_odnoklassniki != null) {
			m_odnoklassniki.onStop();
		}

		PaymentFacade.destroy(this);

		synchronized (m_bCloseApp) {
			if (mGameView != null && mGameView.IsNativeInited()) {
				mGameView.nativeOnDestroy();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	/**
	 * Forwards the whole current text only while the field is visible; see EDIT_SHOW for why that
	 * matters.
	 */
	@Override
	public void afterTextChanged(final Editable s) {
		if (mTextEdit.getVisibility() == View.VISIBLE) {
			mGameView.OnEditTextChanged(s.toString());
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	/**
	 * showEditText and hideEditText can be called from any thread; the work runs in
	 * mViewCommandHandler.
	 */
	public void showEditText() {
		mViewCommandHandler.sendEmptyMessage(EDIT_SHOW);
	}

	public void hideEditText() {
		mViewCommandHandler.sendEmptyMessage(EDIT_HIDE);
	}

	/**
	 * Volume keys change STREAM_MUSIC by one step and show the system volume UI. Other keys go to
	 * the native game. Back finishes the activity only when there is no game view. It always
	 * returns true, so the framework's default key handling never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			int index_increment;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				index_increment = -1;
			} else {
				index_increment = 1;
			}

			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
			int volume_index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_index + index_increment, AudioManager.FLAG_SHOW_UI);

		} else {
			if (mGameView != null) {
				mGameView.nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());		
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}
		return true;
	}

	@Override    
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is first offered to Chartboost; when it consumes the key (for example by closing an
		// ad), the game doesn't see it. Volume key-ups are swallowed because onKeyDown already
		// applied them.
		if (((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))) {
			// Do nothing
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& IsChartBoostAllowed() && m_chartboost.onBackPressed()) {
		} else if (mGameView != null) {
			mGameView.nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {   
			showMessageAndQuit();
		}

		return true;
	}

	public void showNewsSubscriber() {
		mViewCommandHandler.sendEmptyMessage(SUBSCRIBER_SHOW);
	}

	private void launchSubscriberActivity() {
		Intent intent = new Intent(this, SubscriberActivity.class);
		intent.putExtra("Application Name", getString(R.string.app_name));
		startActivity(intent);
	}

	/**
	 * With needAsk, the dialog is built on the UI thread through the handler. Otherwise the store
	 * page opens directly from the calling thread.
	 */
	public void showRateMyApp(boolean needAsk) {
		if (needAsk) {
			mViewCommandHandler.sendEmptyMessage(RATE_SHOW);
		} else {
			ShowBrowser(URL_RATE_ME);
		}
	}

	/**
	 * Ids accepted by ShowBrowser(int).
	 */
	protected static final int URL_MORE_GAMES = 0;
	protected static final int URL_RATE_ME = 2;

	/**
	 * The game receives 0 for rate, 1 for no and 2 for later; only "rate" opens the store page.
	 * The message text depends on whether this is the Amazon build.
	 */
	public void createRateMyApp() {
		AlertDialog alertDialog = new AlertDialog.Builder(GameActivity.this).create();
		Context ctx = getApplicationContext();
		alertDialog.setTitle(ctx.getString(R.string.rate_me_title));
		if (SupportedFeaturesHelper.isAmazonVersion()) {
			alertDialog.setMessage(ctx.getString(R.string.rate_me_text_amazon_store));
		} else {
			alertDialog.setMessage(ctx.getString(R.string.rate_me_text_google_play));
		}
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.rate_me_yes), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(0);
						dialog.dismiss();
						ShowBrowser(URL_RATE_ME);
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.rate_me_no), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(1);
						dialog.dismiss();
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getString(R.string.rate_me_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(2);
						dialog.dismiss();
					}
				});

		alertDialog.show();
	}
	public void showAlert(String title, String message) {

		AlertDialog alertDialog = new AlertDialog.Builder(GameActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	public void ShowBrowser(final String url, final int urlID) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	public void ShowBrowser(final String strUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(strUrl));
		startActivity(intent);
	}

	/**
	 * The int overload maps an id to a URL. More-games uses a store search, or the Amazon listing
	 * on Amazon builds; rate-me uses GetRateUrl.
	 */
	public void ShowBrowser(final int urlID) {
		String navigateUrl = null;
		switch (urlID) {
		case URL_MORE_GAMES:
			if (IsAmazonVersion()) {
				navigateUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName().toLowerCase()  + "&showAll=1";
			} else { 
				navigateUrl = "market://search?q=welberex";
			}
			break;
		case URL_RATE_ME:
			navigateUrl = GetRateUrl();
			break;
		}

		ShowBrowser(navigateUrl);
	}

	/**
	 * Builds the store page URL from the lower-cased package name, with an Amazon form for Amazon
	 * builds. OpenSendMessageWindow appends the same URL.
	 */
	private String GetRateUrl() {
		return IsAmazonVersion() ? "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName().toLowerCase() : "market://details?id=" + getPackageName().toLowerCase();
	}



	public void setBillingSupported(final boolean isBillingSupported) {
		this.billingSupported = isBillingSupported;
	}

	public boolean isBillingSupported() {
		return this.billingSupported;
	}

	/**
	 * The event always goes to Flurry. When enabled, Kontagent receives the same id and parameters
	 * as revenue tracking, and the in-house statistics receive them as an event.
	 */
	public void SendStatisticsEvent(String eventId,
			Map<String, String> parameters,
			boolean timed) {
		FlurryReportAPI.SendEvent(eventId, parameters, timed);
		if (SupportedFeaturesHelper.isKontagentEnabled()) {
			KontagentAPI.TrackRevenue(eventId, parameters);
		}
		if (SupportedFeaturesHelper.isWelberexStatisticsEnabled()) {
			WelberexStatisticsAPI.SendEvent(eventId, parameters);
		}
	}

	public void EndFlurryTimedEvent(String eventId) {
		FlurryReportAPI.EndTimedEvent(eventId);
	}

	public void GameFeedHide() {
		Log.w(LOG_TAG, "..................GameFeedHide");
		mViewCommandHandler.sendEmptyMessage(GAME_FEED_HIDE);
	}

	public void GameFeedShow() {
		Log.w(LOG_TAG, "..................GameFeedShow");
		mViewCommandHandler.sendEmptyMessage(GAME_FEED_SHOW);
	}

	public void EnableOpenFeint() {
		Log.w(LOG_TAG, "..................EnableOpenFeint");
		mViewCommandHandler.sendEmptyMessage(ENABLE_OPEN_FEINT);
	}

	/**
	 * The MIME type comes from the file extension, so an .apk gets the package-archive type and
	 * the installer handles it. NEW_TASK is set because the given context may not be an activity.
	 */
	public void InstallExternalApk(Context context, File file){
		Log.d(LOG_TAG, "Begin InstallExternalApk, strApkPath = " + file.getAbsolutePath());

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		intent.setDataAndType(Uri.fromFile(file), mimetype);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		Log.w("Test","xxx: end InstallExternalApk");
	}

	/**
	 * Returns 0 at once; the SponsorPay start happens later on the UI thread, and any failure
	 * there is only logged. Currency results come through the CurrencyListener bound to mGameView.
	 */
	public int SponsorPayGetCurrency(final String strAppID, final String strSecurityToken, final String strPlayer) {
		Log.d(LOG_TAG, "SponsorPayGetCurrency strAppID = " + strAppID);
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				try {
					StartSponsorPay(strAppID, strSecurityToken, strPlayer);
				} 
				catch (Throwable e) {
					Log.e(LOG_TAG, "Failed to register");
					e.printStackTrace();
				}

			}
		});
		return 0;
	}


	public int SponsorPayCallRewarder(final String strAppID, final String strSecretKey, final String strSecurityToken, final String strPlayer, final String strOfferTypes) {
		Log.e(LOG_TAG, "SponsorPayCallRewarder");
		return -1;
	}

	public int SponsorPayRequestFeatureUnlockStatus(final String strAppID, final String strPlayer, final String strSecurityToken) {
		Log.e(LOG_TAG, "SponsorPayRequestFeatureUnlockStatus: not implemented");
		return -1;
	}

	public void ShowSponsorPayFeatureUnlockWall(String strAppID, String strSecurityToken, String strPlayer, 
			String strOfferTypes, String unlockItemId, String unlockItemName) {
		Log.e(LOG_TAG, "SponsorPayRequestFeatureUnlockStatus: not implemented");
	}

	/**
	 * Starts SponsorPay with the given ids and then shows the offer wall, both on the UI thread.
	 */
	public void ShowSponsorPayOfferwall(final String strAppID, final String strSecurityToken, final String strPlayer, final String strOfferTypes) {
		Log.d(LOG_TAG, "ShowSponsorPayOfferwall");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					StartSponsorPay(strAppID, strSecurityToken, strPlayer);
					SponsorPayHelper.showOfferwall(GameActivity.this);
				}
				catch (Throwable e) {
					Log.e(LOG_TAG, "Failed to register");
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * A null or empty user id falls back to getFlurryUserId. A new CurrencyListener is created on
	 * each call.
	 */
	protected void StartSponsorPay(String appId, String securityToken, String userId) {
		String sponsorPayUserId;
		if (userId == null || userId.isEmpty()) {
			sponsorPayUserId = getFlurryUserId();
		}
		else {
			sponsorPayUserId = userId;
		}
		
		CurrencyListener listener = new CurrencyListener(appId, mGameView);

		SponsorPayHelper.start(this, appId, securityToken, sponsorPayUserId, listener);
	}

	/**
	 * Request code 1 is the DownloaderActivity result: a user cancel finishes the activity,
	 * RESULT_OK loads the game, and any other result does nothing. Every other request code goes
	 * to payments, SponsorPay, Facebook and Google services in that order.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult");

		final int REQUEST_DOWNLOAD_CODE = 1;
		if (requestCode == REQUEST_DOWNLOAD_CODE) {
			if (resultCode == DownloaderActivity.RESULT_USER_CANCELED) {
				finish();
			} else if (resultCode == DownloaderActivity.RESULT_OK) {
				afterDownload();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			PaymentFacade.handlePayResponse(data, requestCode, resultCode);
			SponsorPayHelper.onActivityResult(this, requestCode, resultCode, data);
			if (m_facebook != null) {
				m_facebook.onActivityResult(requestCode, resultCode, data);
			}
			if (SupportedFeaturesHelper.AreGooglePlayServicesEnabled() && m_googlePlayServices != null) {
				m_googlePlayServices.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public boolean IsSupportedGles2() {
		return false;
	}

	public boolean IsAmazonVersion() {
		return SupportedFeaturesHelper.isAmazonVersion();
	}

	/**
	 * Puts the body, a newline and the store URL into a plain-text share intent and lets the user
	 * pick an app; failures are only printed.
	 */
	public void OpenSendMessageWindow(String body, String subject) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			body += "\n";
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body + GetRateUrl());
			startActivity(Intent.createChooser(emailIntent, "Email:"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread and keeps the toast so that ToastHide, which onStop calls, can hide
	 * it; a new toast replaces the stored reference.
	 */
	public void ToastNotification(final String message,final float time, final int gravity) {
		runOnUiThread(new Runnable(){			
			public void run(){
				toast = CustomToast.makeToast(GameActivity.this.getApplicationContext(), message, time);
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	public void ToastHide(){
		if(toast!=null){
			toast.hide();
			toast=null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// The push intent is made current while Pushwoosh handles it and is then replaced with an
		// empty Intent, so later getIntent() calls don't return the push again.
		setIntent(intent);
		
		if (SupportedFeaturesHelper.isPushWooshSupported()) {
			mPushwooshHandler.OnNewIntent(intent);
		}
		
		setIntent(new Intent());
	}

	/**
	 * The dialog can't be cancelled by Back. "Yes" finishes and destroys the game, which kills the
	 * process if native code was initialized; "No" just closes the dialog.
	 */
	public void showMessageAndQuit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_message))                
		.setCancelable(false)                
		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(final DialogInterface dialog, final int id) {          
				GameActivity.this.finish();
				GameActivity.this.destroyGame();                
			}   
		})
		.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(final DialogInterface dialog, final int id) { 
				dialog.cancel();
			}     
		});    
		AlertDialog alert = builder.create();   
		alert.show();
	}

	/**
	 * Static so that any Activity can use it. It applies only when the autorotate feature is on.
	 * From Gingerbread on, it uses sensor landscape if system auto-rotate is enabled and fixed
	 * landscape otherwise; older versions always get fixed landscape. If the setting can't be
	 * read, no orientation is requested.
	 */
	public static void setupOrientationForActivity(final Activity activity) {
		if (SupportedFeaturesHelper.isAutorotateSupported()) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ) {
				try {
					if (Settings.System.getInt(activity.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION) != 0) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}

				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}

			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
	}
	/**
	 * A touch-down skips the current logo. localizePictures must run before StartLogos, because
	 * StartLogos reads mResLogoWelberex.
	 */
	private void setupLogoSplashes() {
		mLogoLoading.setOnTouchListener( new View.OnTouchListener() {			
			@Override
			@TargetApi(Build.VERSION_CODES.FROYO)
			public boolean onTouch(final View v, final MotionEvent event) {
				// Only ACTION_DOWN is consumed, so each press skips once.
				boolean consumed = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					GameActivity.this.SkipAnimation();

					consumed = true;
				}

				return consumed;
			}
		});

		localizePictures();
		StartLogos();
	}

	/**
	 * Makes the logo, game and loading layers visible together before StartGame; the caller then
	 * brings the logo to the front.
	 */
	public void showAllLayoutElements() {
		mLogoLoading.setVisibility(View.VISIBLE);
		mGameLayout.setVisibility(View.VISIBLE);
		mBlackBackground.setVisibility(View.VISIBLE);
	}

	/**
	 * The final state: only the game layout is visible, and it is on top.
	 */
	public void showGameLayout() {		
		Log.w(LOG_TAG,"showGameLayout");
		mGameLayout.setVisibility(View.VISIBLE);
		mGameLayout.bringToFront();
		mBlackBackground.setVisibility(View.GONE);
		mLogoLoading.setVisibility(View.GONE);
	}

	public boolean isGameViewShown() {
		return mGameLayout.isShown();
	}

	public void showLogoLoading() {
		mBlackBackground.setVisibility(View.GONE);
		mGameLayout.setVisibility(View.GONE);
		mLogoLoading.setVisibility(View.VISIBLE);
	}
	/**
	 * Set by StopLogos when the loading screen isn't showing yet, so a later launchLoadingScreen
	 * goes straight to the game.
	 */
	private boolean mStopAnim = false;

	/**
	 * Runs from LOADING_SCREEN_SHOW. If native init has already finished or StopLogos came
	 * earlier, the loading screen is skipped. Otherwise the loading image and progress bar are
	 * shown on top of the game layout.
	 */
	public void launchLoadingScreen() {
		if (mStopAnim || mGameView.IsNativeInited()) {
			showGameLayout();
		} else {
			Log.w(LOG_TAG,"launchLoadingScreen");
			mGameLayout.setVisibility(View.VISIBLE);
			mBlackBackground.setVisibility(View.VISIBLE);
			mBlackBackground.setBackgroundResource(mResLoadingScreen);
			mBlackBackground.bringToFront();
			mProgressBar.setVisibility(getProgressBarVisibility());
		}
	}

	/**
	 * Takes a fraction in 0..1 and truncates it to a whole percent; for example, 0.456 gives 45.
	 * The progress is applied on the UI thread, and only while the loading screen is visible.
	 */
	public void SetProgressValue(final double fraction) {
		final int percent = (int) (fraction*100);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBlackBackground.isShown()) {
					mProgressBar.setProgress(percent);
				}
			}
		});
	}

	/**
	 * If the loading screen is visible, it switches to the game now; otherwise it sets mStopAnim
	 * so launchLoadingScreen switches later.
	 */
	public void StopLogos(boolean hideLogo) {
		mHandler.post(new Runnable() {		
			@Override
			public void run() {
				if (mBlackBackground.isShown()) {
					showGameLayout();
				} else {
					GameActivity.this.mStopAnim = true;
				}
			}
		});
	}

	/**
	 * Hook that lets subclasses hide the progress bar on the loading screen.
	 */
	protected int getProgressBarVisibility() {
		return View.VISIBLE;
	}

	public PackFilesManager GetPackFilesManager() {
		return AppData.GetPackFilesManager();
	}

	/**
	 * Returns an empty string if the package lookup fails; GetAppVersionCode works the same way
	 * with the numeric code.
	 */
	public String GetAppVersion() {
		String versionName = ""; 

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {       
			e.printStackTrace();
		}

		return versionName;

	}

	public String GetAppVersionCode() {
		String versionCode = ""; 

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = String.valueOf(packageInfo.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;

	}

	public String GetGivenBalanceGroupId( )
	{
		return "";
	}

	public void SetStatisticsDetails( String details ){}

	public void SetFlurryAPIKey( String flurryAPIKey, String details){}
	
	/**
	 * Returns the name of the first Google account on the device, or an empty string when there is
	 * none.
	 */
	public String GoogleUsername( )
	{
		String email = "";

		Account[] accounts  = AccountManager.get(this).getAccountsByType("com.google");

		if (accounts.length > 0)
		{
			email = accounts[0].name;
		}
		return email;
	}

	public String MarketURL()
	{
		return "market://details?id=" + getApplicationContext().getPackageName();
	}

	public String KontagentSenderId() 
	{
		if (SupportedFeaturesHelper.isKontagentEnabled()) {
			return KontagentAPI.UserID();
		}
		else {
			return new String();
		}
	}

	/**
	 * Prefers the SIM's country and falls back to the network's country when the SIM value is null
	 * or empty.
	 */
	public String CountryIsoCode() 
	{
		TelephonyManager teleMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		String isoCode = "";
		if (teleMgr != null)
		{
			isoCode = teleMgr.getSimCountryIso();
			if ( isoCode == null || isoCode.length() == 0)
			{
				isoCode = teleMgr.getNetworkCountryIso();
			}
		}

		return isoCode;
	}

	//check for external patch
	public boolean HasExpansionPatch() {     
		// Returns false when the meta-data entry is missing, empty or "0".
		String version = getValueFromAppMetadata("EXPANSION_VERSION_CODE_PATCH");
		return version != null && version.length() != 0 && !version.equals("0");
	}

	public String MarketReferrer( )
	{

		return SupportedFeaturesHelper.isGettingReferrerEnabled() ? ReferralReceiver.Referrer(getApplicationContext()) : "";
	}

	public String ActualLanguage( )
	{
		return AppData.GetPackFilesManager().GetActualLanguage();
	}

	public boolean UseLocalDownloadableResources( )
	{
		return false;
	}

	/**
	 * Wi-Fi counts as connected only when it is available and fully CONNECTED; a connection still
	 * in progress returns false. A missing ConnectivityManager also returns false.
	 */
	public boolean IsWifiConnected() 
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = true;
		if ( connManager != null ) {
			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isConnected = wifi.isAvailable() && (wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED);			
		} else {
			isConnected = false;
		}
		return isConnected;
	}

	/**
	 * Looks up both arrays by name and returns null if either is missing. The result is the
	 * downloadable properties, then the app version, then a compression name. The texture type is
	 * a 1-based index into texture_compression_types: with names [a, b, c], type 2 gives "b", and
	 * a type beyond the array length keeps "pvr".
	 */
	public String[] DownloadManagerProperties()
	{

		int downloadablesResourceId = getResources().getIdentifier("downloadable_resources_properties", "array", getPackageName());
		int texturesResourceId = getResources().getIdentifier("texture_compression_types", "array", getPackageName());

		if (downloadablesResourceId == 0 || texturesResourceId == 0)
		{
			return null;
		}

		String[] downloadables = getResources().getStringArray(downloadablesResourceId);
		ArrayList<String> properties = new ArrayList<String>(Arrays.asList(downloadables)); 
		properties.add(GetAppVersion());

		String[] compressionNames = getResources().getStringArray(texturesResourceId);
		String compression = "pvr";
		int compressionType = AppData.GetPackFilesManager().GetTexturesType();
		if (compressionType <= compressionNames.length)
		{
			compression = compressionNames[compressionType-1];
		}		
		properties.add(compression);

		return properties.toArray(new String[properties.size()]);
	}

	public void CopyToClipboard(String text) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) m_clipboard;
			clipboard.setText(text);
		} else {
			final android.content.ClipboardManager clipboard = (android.content.ClipboardManager) m_clipboard;
			clipboard.setText(text);
		}
	}

	public FacebookSC GetFacebookSC() {
		return m_facebook;
	}
	
	public OdnoklassnikiSC GetOdnoklassnikiSC() {
		return m_odnoklassniki;
	}
	
	public MoneyBankListener GetMoneyBank() {
		return m_moneyBank;
	}

	public GoogleServicesSC GetGoogleServicesSC() {
		return m_googlePlayServices;
	}

	public void SendPurchaseInfo(String signedData, String signature) {
	}

	/**
	 * Only the price is passed to Pushwoosh, and only when push is supported.
	 */
	public void ReportPurchaseInfo(String product_name, String product_price) {
	if (SupportedFeaturesHelper.isPushWooshSupported()) {
		mPushwooshHandler.ReportPurchaseInfo(product_price);
	}


	}

	/**
	 * Hook called from onStop and destroyGame; it does nothing in this class.
	 */
	public void StartOfflineNotifications() {
	}

	public AssetsFileDescriptorData GetAssetsFileDescriptorData(String name)
	{
		// Locking on the activity keeps concurrent callers, such as native threads, from using the
		// pack files manager at the same time.
		synchronized (this) {
			return GetPackFilesManager().GetAssetsFileDescriptorData(name);
		}
	}

	public String GetResValue(String key) 
	{
		return ResValuesManager.getStringValue(this, key);
	}

	public boolean IsApplicationInstalled(String packageName) {
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	
	/**
	 * Returns null when the package has no meta-data or the lookup fails.
	 */
	public static Bundle GetAppMetadata(Context context) {
		Bundle metaData = null;
		try 
		{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			metaData = appInfo.metaData;
		} 
		catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
		}
		return metaData;
	}

	/**
	 * Uses toString, so non-string meta-data such as the integer 3 comes back as "3"; a missing
	 * key gives null.
	 */
	public String getValueFromAppMetadata(String key) {
		String data = null;
		Bundle metaData = GetAppMetadata(this);
		if (metaData != null)
		{
			Object metaObject = metaData.get(key);
			if (metaObject != null)
				data = metaObject.toString();
		}
		return data;
	}

	/**
	 * Decodes any image BitmapFactory accepts and re-encodes it as PNG, where the quality value
	 * has no effect because PNG is lossless. Any failure, including an undecodable input, returns
	 * null.
	 */
	byte [] ConvertJPGtoPNG(byte[] jpg)
	{
		byte[] result = null;
		try
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
			ByteArrayOutputStream png_stream = new ByteArrayOutputStream();   
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png_stream);
			result = png_stream.toByteArray();
		}
		catch (Exception ex)
		{

		}

		return result;		
	}

	/**
	 * Center-crops to a square before encoding. Example: 640x480 gives size 480, x offset (640 -
	 * 480) / 2 = 80 and y offset 0. Square input is encoded unchanged, and failures return null.
	 */
	byte[] ConvertJpgToSquarePng(byte[] jpg)
	{
		byte[] result = null;
		try
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
			int width =  bitmap.getWidth();
			int height = bitmap.getHeight();
			if(width != height)
			{
				int size = (width < height) ? width : height;
				int xoff = 0;
				int yoff = 0;
				xoff = (width < height) ? 0 : (width - height) / 2;
				yoff = (width < height) ? (height - width) / 2 : 0;
				bitmap = Bitmap.createBitmap(bitmap, xoff, yoff, size, size);
			}
			ByteArrayOutputStream png_stream = new ByteArrayOutputStream();   
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png_stream);
			result = png_stream.toByteArray();
		}
		catch (Exception ex)
		{
		}

		return result;
	}
	protected static final int ERR_BILLING_RESPONSE = -1;
}
