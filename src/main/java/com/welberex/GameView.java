/*
 * Hosts a native game engine inside an Android OpenGL ES 2.0 surface and bridges it to the Java
 * side. A background thread runs the one-time native init. The render thread then keeps calling
 * renderGame: it initialises native GL once init has ended, applies the stored surface size, and
 * on later frames runs queued tasks, passes on pending text and updates the engine. Lifecycle,
 * focus, touch, key and soft-keyboard input are forwarded to native calls, and most other public
 * methods wrap calls on the hosting activity. mRendererLock serialises native calls made from
 * these threads, and the atomic flags mNativeInitEnded and mGLInited set the order in which work
 * may begin.
 */
package com.welberex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.welberex.Billing.MoneyBankListener;
import com.welberex.mediaplayer.MoviePlayerActivity;
import com.welberex.mediaplayer.MoviesSubtitleItem;
import com.welberex.pack.ResFileReader;
import com.welberex.socialconnect.FacebookSC;
import com.welberex.socialconnect.GoogleServicesSC;
import com.welberex.socialconnect.OdnoklassnikiSC;
import com.welberex.socialconnect.TwitterSC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Besides rendering, the view renders text to PNG for the engine and starts the movie activity.
 * Init must run before most methods, since they dereference mActivity.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
public class GameView extends GLSurfaceView
{
	// ---------------------------------------------------------------------------
	// Debug
	// ---------------------------------------------------------------------------

	private final static String LOG_TAG = "GameView";

	// ---------------------------------------------------------------------------
	// Private Members
	// ---------------------------------------------------------------------------

	private GameActivity mActivity = null;

	/**
	 * Held around native calls from the init thread, the render thread and lifecycle callbacks so
	 * that two of them never run in the engine at once; Lock and Unlock expose it to other code.
	 */
	private ReentrantLock mRendererLock = new ReentrantLock(); 
	/**
	 * Set by initOpenGL after nativeInitGL succeeds; until then renderGame retries GL init each
	 * frame and resizeGame only stores the size.
	 */
	private AtomicBoolean mGLInited = new AtomicBoolean(false);
	/**
	 * Guards StartNativeInit with compareAndSet so the init thread starts at most once, even if
	 * the method is called again or concurrently.
	 */
	private AtomicBoolean mNativeInitStarted = new AtomicBoolean(false);
	/**
	 * Set only after the init thread has released mRendererLock; every lifecycle and GL entry
	 * point checks it before calling native code.
	 */
	private AtomicBoolean mNativeInitEnded = new AtomicBoolean(false);
	/**
	 * Set when a movie activity is launched and cleared in onResume, when the view comes back to
	 * the foreground.
	 */
	private boolean mPlayingMovie = false;
	/**
	 * Config kept from the first glSurfaceCreated so renderGame can hand it to initOpenGL later.
	 */
	private EGLConfig mGLConfig = null;
	/**
	 * Surface size stored by resizeGame while GL is not yet initialised, replayed by renderGame
	 * right after initOpenGL.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Read by onCreateInputConnection and onCheckIsTextEditor, so the IME only attaches while
	 * ShowSoftKeyboard(true) is in effect.
	 */
	private boolean m_keyboardShowed = false;
	
	private AppProperties m_gameProperties = null;	
	/**
	 * Zero means no suffix in getDataPackName; a value n in range selects dataPackSuffix[n-1]. It
	 * is also passed to nativeInit.
	 */
	private int textureCompressionType = 0;
	/**
	 * Cached once from the first surface's GL_EXTENSIONS and reused for OnGLReady and nativeInit.
	 */
	private String m_glExtensionsString = null;

	/**
	 * Latest text from OnEditTextChanged waiting for the render thread; null means nothing
	 * pending.
	 */
	private String mEditString = null;
	/**
	 * Protects mEditString between the thread calling OnEditTextChanged and the render thread
	 * consuming it.
	 */
	private ReentrantLock mEditLock = new ReentrantLock();

	// ---------------------------------------------------------------------------
	// Members and variables
	// ---------------------------------------------------------------------------

	// extension of data pack for different texture compression
	private static String dataPackSuffix[] = {"etc", "pvrtc", "atc", "dxt"};


	// ---------------------------------------------------------------------------
	// EGL - checkEglError
	// ---------------------------------------------------------------------------
	private static void checkEglError(String prompt, EGL10 egl)
	{
		// eglGetError returns the pending error and resets it to EGL_SUCCESS, so the loop logs
		// what is queued and then stops.
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
		{
			Log.e("gameview",String.format("%s: EGL error: 0x%x", prompt,error));
		}
	}

	// ---------------------------------------------------------------------------
	// EGL - ContextFactory
	// ---------------------------------------------------------------------------
	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{        		
		/**
		 * The attribute key EGL uses for the requested client API version; the list below asks for
		 * version 2.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		/**
		 * Builds an ES 2.0 context with no shared context. The attribute list is key/value pairs
		 * ending in EGL_NONE. Any error is only logged, and the returned context may be
		 * EGL_NO_CONTEXT.
		 */
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
		{
			Log.w("gameview", "creating OpenGL ES 2.0 context");
			checkEglError("Before eglCreateContext", egl);
			int[] attrib_list =	{ EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			egl.eglDestroyContext(display, context);
		}
	}

	// ---------------------------------------------------------------------------
	// Interface Definitions
	// ---------------------------------------------------------------------------

	public interface GameViewCB
	{
		/**
		 * Called from glSurfaceCreated when a surface is created before GL is initialised, with
		 * the cached extensions string (may be null if the driver returned none).
		 */
		void OnGLReady(final String extensionsString);
	}

	// ---------------------------------------------------------------------------
	// Task list member for use queuing up one-off actions to happen later on the
	// gl thread
	// ---------------------------------------------------------------------------
	enum GlThreadTasks
	{
		/**
		 * Returned by GetGlThreadTask when the queue is empty; ExecuteGlThreadTask has no case for
		 * it, so it does nothing.
		 */
		GTT_NONE,
		GTT_ResumeMusic,
		GTT_PauseMusic,
		/**
		 * Queued at the front by glSurfaceCreated when a surface is recreated after GL was already
		 * initialised; executing it calls onContextLost so the engine rebuilds its GL state.
		 */
		GTT_OnContextRestored,
	}

	// ---------------------------------------------------------------------------
	// List Of "Special" GL-thread Tasks
	// ---------------------------------------------------------------------------
	List<GlThreadTasks> m_aGlThreadTasks = new CopyOnWriteArrayList<GlThreadTasks>();

	/**
	 * Set in Init; used only in glSurfaceCreated.
	 */
	private GameViewCB m_cb;

	// ---------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Handle rendering
		setEGLContextFactory(new ContextFactory());
		// GLSurfaceView requires the context factory and config chooser to be set before
		// setRenderer, and setRenderMode after it, so this order cannot change.
		setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 16, 0));
		setRenderer(new GameRenderer(this));
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		
        // setPreserveEGLContextOnPause exists only from API 11; on older devices the context may
        // be lost on pause and is handled through glSurfaceCreated.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	setPreserveEGLContextOnPause(true);
        }
	}

	
	/**
	 * Renders the text into a PNG image.
	 */  
	public byte[] GetImageFromText(String text, String fontName, int fontSize, int horAlignment, boolean isShort, int objectWidth, int objectHeight, String fontColor)
	{  
		
		// An empty string is swapped for a space so the TextView still has text to measure and lay
		// out before the bitmap is created from its size.
		if(text.equals("") == true) text = " ";
		
		TextView textView = new TextView(mActivity);
		// fontSize is in pixels. Color.parseColor throws on an unrecognised colour string.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		textView.setTextColor(Color.parseColor(fontColor));
		textView.setBackgroundColor(Color.TRANSPARENT);
		boolean hasFont = false;
		try {
			// Looks for "<fontName>.ttf" in the assets "fonts" folder; if listing fails, hasFont
			// stays false and the default typeface is used.
			hasFont = Arrays.asList(mActivity.getAssets().list("fonts")).contains(fontName + ".ttf");
		} catch (IOException e) {
		}
        if(hasFont) {
        	Typeface typeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + fontName + ".ttf");
        	Log.v("image text", "typeface created: " + fontName);
        	textView.setTypeface(typeface, Typeface.NORMAL);
        } else Log.v("image text", "typeface not created: " + fontName);
		textView.setText(text.subSequence(0, text.length())); 
		textView.setMaxWidth(objectWidth); 
		if(isShort) 
		{
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
				
		// Convert Spanned Text in to Bitmap
		textView.measure(objectWidth, objectHeight); 

		int width = textView.getMeasuredWidth();
		int height = textView.getMeasuredHeight();

		// ARGB_8888 keeps the transparent background as alpha in the PNG; the quality 100 is
		// ignored for lossless PNG.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		textView.layout(0, 0, width, height);
		textView.draw(canvas);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}  
	
	/**
	 * Initialize from the GLSurfaceView
	 */
	void Init(GameActivity context, GameViewCB cb)
	{
		// Must be called before StartNativeInit, rendering or any activity wrapper, since they all
		// dereference mActivity.
		mActivity = context;
		m_cb = cb;
		m_gameProperties = new AppProperties(mActivity);
	}
	
	/**
	 * Main Native Init
	 */
	@SuppressWarnings("deprecation")
	public void StartNativeInit()
	{
		// The flag is set before the files-dir check, so if getFilesDir returns null a later call
		// does not try again.
		if (mNativeInitStarted.compareAndSet(false, true))
		{
			// get data folder
			File filesDir = mActivity.getFilesDir();
			if (filesDir == null)
			{
				Log.e(LOG_TAG, "Can't getFilesDir(), maybe SD Card problem");
				return;
			}					
			
			String dataDir = filesDir.getPath(); 
			String dataDirWithSlash = new String(dataDir + "/");
			// User data lives in "<filesDir>/<app_name>/user"; mkdirs on that path also creates
			// the parent folder.
			String appDataDir = new String(dataDirWithSlash + mActivity.getResources().getString(R.string.app_name));
			String userDataDir = new String(appDataDir + "/user");						
			
			File userDataDirFile = new File(userDataDir, "");
			userDataDirFile.mkdirs();

			// create all_data folder for apk extruction
			File allDataDir = new File(appDataDir, "");
			allDataDir.mkdirs();
			
			// Size and features are read here on the calling thread and captured as finals for the
			// init thread.
			final int scrWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
			final int scrHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
			
			final String[]  supportedFeatures = SupportedFeaturesHelper.getSupportedFeatures();
			
			Thread thread = new Thread()
			{
				public void run()
				{
				    // Holding the renderer lock during nativeSetResolutionAndPPI and nativeInit
				    // keeps other locked native calls waiting; mNativeInitEnded is only set after
				    // unlock, so flag-gated callers start afterwards.
				    mRendererLock.lock();
				    
				    nativeSetResolutionAndPPI( scrWidth, scrHeight, getScreenPhysicalDPI() );
				    
				    // startup calls nativeInit:
				    nativeInit(	AppData.GetPackFilesManager().GetSupportedLanguage(),
				    			AppData.GetPackFilesManager().GetDataFolder(),
				    			userDataDir,
				    			AppData.GetPackFilesManager().GetPlatformType(),
				    			textureCompressionType, 
				    			m_glExtensionsString,
				    			mActivity.GetUniqueId(),
				    			supportedFeatures);
				    
				    mRendererLock.unlock();
				    mNativeInitEnded.set(true);
				}
			};
			thread.start();
		}
	}

	/**
	 * Lets other code hold mRendererLock across its own native calls; each Lock needs a matching
	 * Unlock on the same thread, as ReentrantLock requires.
	 */
	public void Lock()
	{
		mRendererLock.lock();
	}
	
	public void Unlock()
	{
		mRendererLock.unlock();
	}
	
	public boolean IsNativeInited()
	{
		return mNativeInitEnded.get();
	}

	public void StopLogos( boolean hide_game_logo )
	{
		mActivity.StopLogos(hide_game_logo);
	}

	public void SetProgressValue(double val)
	{
		mActivity.SetProgressValue(val);
	}

	public void OpenEmailApp()
	{
	    try
	    {
	        mActivity.showNewsSubscriber();
	    } catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
	}

	public void ShowBrowser( String url, int urlID )
	{
	    try
	    {
	        mActivity.ShowBrowser( url, urlID );
	    } catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
	}

	/**
	 * Returns true unless the activity call throws, in which case the trace is printed and false
	 * returned.
	 */
	public boolean CopyToClipboard(String text)
	{
	    try
	    {
	        mActivity.CopyToClipboard(text);
	    	return true;
	    } catch (Throwable e)
	    {
	        e.printStackTrace();
	    }

	 	return false;
	}

	// ---------------------------------------------------------------------------
	// Game Life Cycle: on Start()
	// ---------------------------------------------------------------------------
	public void onStart()
	{
		// Lifecycle events arriving before native init has ended are dropped rather than queued.
		if( mNativeInitEnded.get() )
		{
			mRendererLock.lock();
			nativeOnStart();
			mRendererLock.unlock();
		}
	}

	// ---------------------------------------------------------------------------
	// Game Life Cycle: on Stop()
	// ---------------------------------------------------------------------------
	public void onStop()
	{
		if( mNativeInitEnded.get() )
		{
			mRendererLock.lock();
			nativeOnStop();
			mRendererLock.unlock();
		}
	}

	// ---------------------------------------------------------------------------
	// Game Life Cycle: on Pause()
	// ---------------------------------------------------------------------------
	public void onPause()
	{
		/*
		 * Tell the renderer that it's about to be paused so it can clean up.
		 */
		super.onPause();
		// super.onPause runs first to pause the GL thread, then the engine is told under the lock.
		if( mNativeInitEnded.get() )
		{
			mRendererLock.lock();
			nativeOnPause();
			mRendererLock.unlock();
		}
	}

	// ---------------------------------------------------------------------------
	// Game Life Cycle: on Resume()
	// ---------------------------------------------------------------------------
	public void onResume()
	{
		/*
		 * Tell the renderer that it's about to be resumed so it can reinitialize itself.
		 */
		super.onResume();
		// Returning from the movie activity resumes this view, which is where the movie flag set
		// in PlayMovieFromPack is cleared.
		mPlayingMovie = false;
		if( mNativeInitEnded.get() )
		{
			mRendererLock.lock();
			nativeOnResume();
			mRendererLock.unlock();
		}
	}

	// ---------------------------------------------------------------------------
	// Game Life Cycle: on Focus Changed()
	// ---------------------------------------------------------------------------
	public void onFocusChanged(boolean hasFocus)
	{
		if( mNativeInitEnded.get() )
		{
			mRendererLock.lock();
			nativeOnFocusChanged(hasFocus);
			mRendererLock.unlock();
		}
	}
	
	public String getDataPackName( String packName )
	{
		// Only values above zero and below the array length add a suffix; e.g. type 2 turns "data"
		// into "data_pvrtc", while 0 returns the name unchanged.
		if (textureCompressionType < dataPackSuffix.length &&
			textureCompressionType > 0)
		{
			packName += "_" + dataPackSuffix[textureCompressionType-1];
		}
				
		return packName;
	}

	// set extension for data pack
	public void setTextureCompressionType(int textureCompressionType)
	{
		this.textureCompressionType = textureCompressionType;
	}
	
	public void afterLogos()
	{
		// Before GL is initialised the activity is asked to show the game view, so the surface can
		// be created; afterwards it goes on to the loading screen.
		if (!mGLInited.get())
			mActivity.requestShowGameView();
		else
			mActivity.launchLoadingScreen();
	}

	// ---------------------------------------------------------------------------
	// Init OpenGL on the native side once native init has finished
	// ---------------------------------------------------------------------------
	public void initOpenGL(EGLConfig eglConfig)
	{
		// The eglConfig argument is not used. If native init has not ended, nothing happens and
		// mGLInited stays false, so renderGame calls this again on the next frame.
		if( mNativeInitEnded.get() )
		{
			mRendererLock.lock();
			Log.w(LOG_TAG, "EGL INIT");
		    nativeInitGL();
			mGLInited.set(true);
			mRendererLock.unlock();
		}
	}

	// ---------------------------------------------------------------------------
	// Show GameView layout on the UI thread
	// ---------------------------------------------------------------------------
	public void showGameLayout()
	{
		mActivity.runOnUiThread(new Runnable() {

			public void run()
			{
				mActivity.showGameLayout();
			}

		});
	}

	// ---------------------------------------------------------------------------
	// Game Render loop. Here we actually do use nativeUpdate() to make the call into
	// the game engine code
	// ---------------------------------------------------------------------------
	public void renderGame()
	{
		// On the first frame where initOpenGL succeeds, mGLInited becomes true, so the resizeGame
		// call right after takes its native branch with the stored size. For example, a stored
		// 1080x1920 reaches nativeResize on that same frame.
		if (!mGLInited.get())
		{
			initOpenGL(mGLConfig);
			resizeGame(mWidth, mHeight);
		}
		else
		{
			// do auxiliary task
			ExecuteGlThreadTask();

			mRendererLock.lock();

			// get values from EditText
			mEditLock.lock();
			// Pending text is delivered to the engine once and cleared, so each edit is sent a
			// single time.
			if (mEditString != null)
			{
				nativeOnTextEdited(mEditString);
				mEditString = null;
			}
			mEditLock.unlock();

			// Without window focus the engine gets nativeStandBy instead of a full update.
			if (!mActivity.hasWindowFocus())
			{
				nativeStandBy();
			}
			else
			{
				nativeUpdate();
			}
			mRendererLock.unlock();
		}
	}

	public void glSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// retrieve GL-extensions string here for future use:
		if (m_glExtensionsString == null)
			m_glExtensionsString = gl.glGetString(GL10.GL_EXTENSIONS);

		// A surface created after GL init means the context was recreated; the restore task goes
		// to the front of the queue so it runs on the next frame, before other queued tasks.
		if (mGLInited.get())
		{
			AddGlThreadTask(GlThreadTasks.GTT_OnContextRestored, true);
			requestRender();
		}
		else
		{
			mGLConfig = config;
			
			m_cb.OnGLReady(m_glExtensionsString);
		}
	}

	public void onContextLost()
	{
		nativeContextLost();
	}

	public void resizeGame(int width, int height)
	{
		// Before GL init only the size is stored for renderGame; afterwards the engine gets the
		// surface size plus the platform resource size from the pack files manager.
		if (!mGLInited.get())
		{
			mWidth = width;
			mHeight = height;
		}
		else
		{
			mRendererLock.lock();

			Log.w(LOG_TAG, "EGL RESIZE " + width + ":" + height);
			Point resSize = AppData.GetPackFilesManager().GetPlatformResourceSize();
			nativeResize(width, height, resSize.x, resSize.y);

			mRendererLock.unlock();
		}
	}

	// ---------------------------------------------------------------------------
	// Adding task to queue (executed inside GL thread), method 1
	// ---------------------------------------------------------------------------
	void AddGlThreadTask(GlThreadTasks task)
	{
		// Adds to the end of the queue; the two-argument form can put urgent tasks first.
		AddGlThreadTask(task, false);
	}

	// ---------------------------------------------------------------------------
	// Adding task to queue (executed inside GL thread), method 2
	// ---------------------------------------------------------------------------
	void AddGlThreadTask(GlThreadTasks task, boolean bToBegin)
	{
		Log.d(LOG_TAG, "qqq: AddGlThreadTask " + task);
		if (bToBegin)
		{
			// The list is a CopyOnWriteArrayList, so tasks can be added from other threads while
			// the GL thread reads and removes them.
			m_aGlThreadTasks.add(0, task);
		}
		else
		{
			m_aGlThreadTasks.add(task);
		}
	}

	// ---------------------------------------------------------------------------
	// Getting task from queue (executed inside GL thread)
	// ---------------------------------------------------------------------------
	GlThreadTasks GetGlThreadTask()
	{
		GlThreadTasks ret = GlThreadTasks.GTT_NONE;

		// "pop" 1st element out:
		if (!m_aGlThreadTasks.isEmpty())
		{
			// Pops the head and then removes every other copy of the same task. For example,
			// [PauseMusic, ResumeMusic, PauseMusic] returns PauseMusic and leaves [ResumeMusic].
			ret = m_aGlThreadTasks.get(0);
			m_aGlThreadTasks.remove(0);
			Log.d(LOG_TAG, "qqq: GetGlThreadTask " + ret);

			// or if there are several: lets fully "empty" them to do nothing on
			// the NEXT frame(s):
			while (true == m_aGlThreadTasks.remove(ret))
			{
			}
		}

		return ret;
	}

	// ---------------------------------------------------------------------------
	// Executing task queued up (executed inside GL thread)
	// ---------------------------------------------------------------------------
	void ExecuteGlThreadTask()
	{
		GlThreadTasks task = GetGlThreadTask();

		// GTT_NONE matches no case, so an empty queue does nothing this frame.
		switch (task)
		{
			case GTT_ResumeMusic:

				nativeOnResumeMusic();

				break;

			case GTT_PauseMusic:

				nativeOnPauseMusic();

				break;

			case GTT_OnContextRestored:

				onContextLost();

				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;

		switch (keyCode)
		{
			// HOME is reported as handled and not passed on; BACK goes to the engine and also
			// returns true, so the default back handling does not run.
			case KeyEvent.KEYCODE_HOME:
				break;
			case KeyEvent.KEYCODE_BACK:
				nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
				break;
			default:
				bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		boolean bRet = true;

		// Only BACK key-up reaches the engine; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
		}
		else
		{
			bRet = super.onKeyUp(keyCode, event);
		}

		return bRet;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
	    boolean bRet = true;

	    // The engine gets event code 0 for press, 2 for move and 1 for release, each with
	    // coordinates and a pointer id.
	    final int event_action = (event.getAction() & MotionEvent.ACTION_MASK);

	    switch (event_action)
		{
			case MotionEvent.ACTION_DOWN:
				
				nativeOnTouchEvent(0, event.getX(), event.getY(), event.getPointerId(0));
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				int iPointerCount = event.getPointerCount();
				// One move event carries every active pointer, so each one is reported separately.
				for (int i=0; i<iPointerCount; i++) 
				{
					nativeOnTouchEvent(2, event.getX(i), event.getY(i), event.getPointerId(i));
				}
				
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				
				// UP and CANCEL both report a release of pointer index 0 and then clear all native
				// touch tracks.
				nativeOnTouchEvent(1, event.getX(), event.getY(), event.getPointerId(0));
				
				// reset native touch tracks once the gesture is over:
				nativeClearTouchTracks();
				
				break;				
			case MotionEvent.ACTION_POINTER_DOWN:
				
				// The pointer index sits in the action's high bits; e.g. action 0x0105 gives index
				// 1 with masked action ACTION_POINTER_DOWN.
				final int pointer_down_index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				nativeOnTouchEvent(0, event.getX(pointer_down_index), event.getY(pointer_down_index), event.getPointerId(pointer_down_index));
				
				break;				
			case MotionEvent.ACTION_POINTER_UP:
				
				final int pointer_up_index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				nativeOnTouchEvent(1, event.getX(pointer_up_index), event.getY(pointer_up_index), event.getPointerId(pointer_up_index));
				
				break;				
		    // Other actions are reported as not handled.
		    default: bRet = false;
	    };

	    return bRet;
	}
	
	public void showEditText()
	{
		mActivity.showEditText();
	}
	
	public void hideEditText()
	{
		mActivity.hideEditText();
	}
	
	public boolean isGameViewShown()
	{
		return mActivity.isGameViewShown();
	}
	
	public int getScreenDPI()
	{
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		return dm.densityDpi;
	}

	
	public int getScreenPhysicalDPI()
	{
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// Uses the smaller of the horizontal and vertical physical densities, truncated; e.g. xdpi
		// 403.4 and ydpi 405.0 give 403. This value goes to nativeSetResolutionAndPPI.
		return (int)(Math.min(dm.xdpi, dm.ydpi));
	}
	
	public void ShowToRatingRequest(boolean showChoice)
	{
	    try
	    {
	        // Wrappers like this print any Throwable from the activity and return normally, so a
	        // failure does not propagate to the caller.
	        mActivity.showRateMyApp(showChoice);
	    } catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
	}
	
	public void GameFeedHide()
	{
	    try
	    {
	        mActivity.GameFeedHide();
	    } catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
	}

	public void GameFeedShow()
	{
	    try
	    {
	        mActivity.GameFeedShow();
	    } catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
	}

	public void EnableGameCenterAPI(int api)
	{
		try
		{
			if( !mActivity.IsAmazonVersion() )
			{
				switch( api )
				{
					case 0:
						mActivity.EnableOpenFeint();
						break;
					case 1:
						mActivity.EnableOpenFeint();
						break;
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public void ShowDashboard(int api, int winID)
	{
		try
		{
			if( !mActivity.IsAmazonVersion() )
			{
				switch( api )
				{
					case 0:
						break;
					case 1:
						break;
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public void SubmitAchievement(int api, String achieve)
	{
		try
		{
			if( !mActivity.IsAmazonVersion() )
			{
				switch( api )
				{
					case 0:
						break;
					case 1:
						break;
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public void SubmitHighscore(int api, int score, String leaderboard)
	{
		try
		{
			if( !mActivity.IsAmazonVersion() )
			{
				switch( api )
				{
					case 0:
						break;
					case 1:
						break;
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public void RetrieveScore(int api, int range, int leaderBoardId)
	{
	}



	public void OnEditTextChanged(String s)
	{
		mEditLock.lock();
		// Only the latest string between two frames survives; renderGame consumes it under the
		// same lock.
		mEditString = s;
		mEditLock.unlock();
	}

	
	public void ShowAarkiOffers(final int productId)
	{
		
	}

	public void RequestAarkiRewards(int productId)
	{
	}

	//
	// Flurry
	//
	
	public void ShowFlurryOffers(String offersPlace)
	{
		try
		{
			mActivity.ShowFlurryOffers(offersPlace);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private FlurryRewardAPI flurryRewardAPI;
	public void EnableFlurryRewardAPI()
	{
	}
	
    public void RequestFlurryRewards(long lastInstallTime)
    {
        try
        {
            mActivity.RequestRewards(this, lastInstallTime);
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    } 
    
    
    public void InstallExternalApk(java.io.File file)
    {
        mActivity.InstallExternalApk(mActivity, file);
    } 
    
    public void RequestGlobalTimestamp(String strNtpServerName)
    {
    }

    public void UnpackAndInstallWallpaper( String strResId )
    {
    	String strDataFolder = AppData.GetPackFilesManager().GetDataFolder();
    	AssetFileDescriptor wallpapersFd = null;
		try {
			// An IOException while opening the pack stops here; a null descriptor is only logged.
			wallpapersFd = AppData.GetPackFilesManager().GetAssetFileDescriptor("dataWallpapers.afgpack", null);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
    	
    	if( wallpapersFd == null )
    	{
    		Log.e("GameView", "xxx: can not load wallpapers!");
    	}
    	else
    	{
			ResFileReader reader = null;
			try {
				reader = new ResFileReader(wallpapersFd.createInputStream());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
	        
	        // The resource named strResId is written as "<dataFolder>/<strResId>.apk"; e.g. "w1"
	        // becomes "w1.apk" in the data folder.
	        File outFile = new File(strDataFolder, strResId + ".apk");
	        reader.ExtructResource(strResId, outFile);
	        reader.Close();
	        if( outFile.isFile() && outFile.canRead() )
	        {
	        	Log.d("GameView", "xxx: outFile.isFile true");
	        }
	        else
	        {
	        	Log.d("GameView", "xxx: outFile.isFile false");
	        }
	        if( outFile.canWrite() )
	        {
	        	Log.d("GameView", "xxx: can write it!");
	        }
	        else
	        {
	        	Log.e("GameView", "xxx: can not write it!!!!!!");
	        }
			// The install request is made first; deleteOnExit only marks the file for deletion
			// when the VM exits normally.
			InstallExternalApk(outFile);
			outFile.deleteOnExit();
    	}
    }
	
	public void Twitter_Logout()
	{
		new TwitterSC(getContext()).Twitter_Logout();
	}

	public boolean Twitter_IsAuthValid()
	{
	    return !new TwitterSC(getContext()).IsTweetAuthValid();
	}
	
	public int Twitter_Authenticate(String strUser, String strPass)
	{
	    return 0;
	}
	
	public int Twitter_SendMessage(String strMessage)
	{
	    return 0;
	}

	public int Sposorpay_RequestRewards(String strAppID, String strSecretKey, String strSecurityToken, String strPlayer, String strOfferTypes)
	{
		  Log.d(LOG_TAG, "Sposorpay_RequestRewards");
		try
		{
			// Returns the activity's result, or 0 when the call throws.
			return mActivity.SponsorPayCallRewarder(strAppID, strSecretKey, strSecurityToken, strPlayer, strOfferTypes);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}

	    return 0;
	}

	public int Sposorpay_RequestCurrency(String strAppID, String strSecurityToken, String strPlayer)
	{
		  Log.d(LOG_TAG, "Sposorpay_RequestCurrency strAppID = " + strAppID);
		try
		{
			return mActivity.SponsorPayGetCurrency(strAppID, strSecurityToken, strPlayer);
		} catch (Throwable e)
		{
			Log.e("GameView", "Exception at mActivity.SponsorPayGetCurrency: " + e);
			e.printStackTrace();
		}

	    return 0;
	}

	public int Sposorpay_RequestFeatures(String strAppID, String strPlayer,String strSecurityToken) 
	{
		Log.d(LOG_TAG, "Sposorpay_RequestFeatures");
		// Unlike the methods above, exceptions here and in the next two methods reach the caller.
		return mActivity.SponsorPayRequestFeatureUnlockStatus(strAppID, strPlayer,strSecurityToken);
	}
	
	public void Sposorpay_ShowSponsorPayFeatureUnlockWall(String strAppID, String strSecurityToken, String strPlayer, String strOfferTypes, String unlockItemId, String unlockItemName)
	{
		Log.d(LOG_TAG, "Sposorpay_ShowSponsorPayFeatureUnlockWall");
		mActivity.ShowSponsorPayFeatureUnlockWall(strAppID, strSecurityToken, strPlayer, strOfferTypes, unlockItemId, unlockItemName);
	}
	
	public void Sposorpay_ShowOfferwall(String strAppID, String strSecurityToken, String strPlayer, String strOfferTypes)
	{
		Log.d(LOG_TAG, "Sposorpay_ShowOfferwall");
		mActivity.ShowSponsorPayOfferwall(strAppID, strSecurityToken, strPlayer, strOfferTypes);
	}

	public void HeyZapChekin(String strText) 
	{
	}
	
	public void PlayMovieFromPack(final String packName, final int offset, final int size, final ArrayList<MoviesSubtitleItem> subtitles, final float volume) 
	{
		// The flag is set before the activity starts, so IsMoviePlaying reports true immediately;
		// onResume clears it.
		mPlayingMovie = true;
		final Bundle bundle = new Bundle();
		bundle.putString("packName", packName);
		bundle.putInt("offset", offset);
		bundle.putInt("size", size);
		bundle.putFloat("volume", volume);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setClassName(getContext(), MoviePlayerActivity.class.getName());
		intent.putExtras(bundle);
		intent.putParcelableArrayListExtra("subtitles", subtitles);
		// startActivity is posted to the UI thread, since this method may be called from another
		// thread.
		mActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				getContext().startActivity(intent);
			}
		});		
	}
	
	public void StopMovie(){
	}

	public boolean IsMoviePlaying() 
	{
		return mPlayingMovie;
	}

	public FacebookSC GetFacebookSC() {
		return mActivity.GetFacebookSC();
	}

	public Bundle GameProperties() {
		// Returns an empty Bundle if Init has not created the properties yet.
		return m_gameProperties != null ? m_gameProperties.Properties() : new Bundle();
	}

	public OdnoklassnikiSC GetOdnoklassnikiSC() {
		return mActivity.GetOdnoklassnikiSC();
	}
	
	public GoogleServicesSC GetGoogleServicesSC() {
		return mActivity.GetGoogleServicesSC();
	}
	
	public MoneyBankListener GetMoneyBank() {
		return mActivity.GetMoneyBank();
	}

	public long GetCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public void OpenSendMessageWindow(String body, String subject) {
	    try
	    {
	        mActivity.OpenSendMessageWindow(body, subject);
	    } catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
	}
	public void terminateGame() {
		mActivity.terminateGame();
	}

	public void startMoreGamesModule()
	{
	}

	public void showInterstitial(String location) {
		mActivity.showInterstitial(location);
	}
	
	public void showInterstitial() {
		showInterstitial(null);
	}
	
	/**
	 * Implemented in the native library; being private, these are called only from this class,
	 * several of them under mRendererLock.
	 */
	private native void nativeClearTouchTracks();
	private native void nativeContextLost();
	private native void nativeInit(String locale, String dataPath, String userDataPath, int platform, int textureCompressionType, String glExtensions, String uniqueId, String[] supportedFeatures);
	private native void nativeInitGL();	
	private native int nativeOnPause();
	private native int nativeOnResume();
	private native void nativeOnTextEdited(String text);
	private native void nativeOnTouchEvent(int touchEvent, float x, float y, int pointerId);
	private native int nativeResize(int width, int height, int resWidth, int resHeight);
    private native void nativeSetResolutionAndPPI(int width, int height, int dpi);
	private native void nativeStandBy();
	private native void nativeUpdate();

	/**
	 * Public native entry points; this class itself calls nativeOnStart, nativeOnStop,
	 * nativeOnFocusChanged, nativeOnKeyEvent and the two music calls.
	 */
	public native String nativeGetProfileName();
    public native int nativeOnDestroy();
    public native int nativeOnFocusChanged(boolean hasFocus);
    public native int nativeOnGlobalTimestamp(long ntpTimestamp);
	public native void nativeOnKeyEvent(int keyEvent, int keyCode, int unicodeChar);
	public native void nativeOnMoreGamesDataReceived();
	public native void nativeOnPauseMusic();
    public native void nativeOnRated(int result);
	public native void nativeOnResumeMusic();
	public native int nativeOnRetrieveScore(double[] jniHighscores);
    public native void nativeOnReward(long currentCount);
    public native void nativeOnRewardComplete();
    public native void nativeOnSponsorpayCurrency(int status, String otherCurrency, double currency, String id);
	public native void nativeOnSponsorpayFeatures(int status, String[] Features);
    public native void nativeOnSponsorpayOffers(int all, String defaultString);
	public native void nativeOnStart();
	public native void nativeOnStop();
    public native void nativeOnSubmitAchievement(String achievementId, boolean achSubmitSuccess);
    public native void nativeOnSubmitHighscore(int highValue, String leaderboardId, boolean submitSuccess);

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) 
	{
		InputConnection connection;
		// With no keyboard requested, no connection is returned, so the IME cannot attach to this
		// view.
		if( !m_keyboardShowed )
			 connection = null;
		else
		{
			outAttrs.actionLabel = "";
			outAttrs.hintText = "";
			outAttrs.initialCapsMode = 0;
			outAttrs.initialSelStart = -1;
			outAttrs.initialSelEnd = -1;
			outAttrs.label = "";
			outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			// TYPE_NULL puts the IME in key-event mode, and IME_FLAG_NO_EXTRACT_UI stops the
			// fullscreen extract editor from appearing.
			outAttrs.inputType = InputType.TYPE_NULL;
			connection = new BaseInputConnection(this, false);
		}
		return connection;
	}
	public void ShowSoftKeyboard(boolean keyboardShowed)
	{
		// The flag is set before showing the keyboard so that onCreateInputConnection and
		// onCheckIsTextEditor already allow the IME to attach.
		m_keyboardShowed = keyboardShowed;
		InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if( keyboardShowed)
	        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		else
			 inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }



	public void ReportToAppsFlyerAPI(String product_name, String product_price) {
		mActivity.ReportPurchaseInfo(product_name, product_price);
	}
	
	/**
	 * Mirrors the keyboard flag, so the view only counts as a text editor while the soft keyboard
	 * is requested.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return m_keyboardShowed;
	}
}
