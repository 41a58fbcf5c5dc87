/*
 * Shows a full-screen web page of other games. The static open methods start it from the service's
 * stored Context, with a catalog number that defaults to 1. The page URL carries the app id, the
 * catalog, a fixed platform value of 8, the device language and the current Unix time. Link clicks
 * are intercepted: a link carrying a package name either launches that installed app or opens its
 * store address. onStart and onStop forward the lifecycle to MRGService.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.List;

@Deprecated
public class MRGSMoreGames extends Activity
{
	WebView mWebView;
	public static void open(){
		MRGSMoreGames.open(1);
	}
	
	public static void open(int catalog){
		Intent intent = new Intent(MRGService.instance().getContext(), MRGSMoreGames.class);
		intent.putExtra("catalog", catalog);
		// FLAG_ACTIVITY_NEW_TASK is needed because the stored Context may not be an Activity, and
		// Android requires the flag when starting from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MRGService.instance().getContext().startActivity(intent);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout view = new RelativeLayout(this);		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.FILL_PARENT );
		view.setLayoutParams(params);
		mWebView = new WebView(this);
		String appId = MRGSApplication.instance().getAppId(); 
		// An intent without a "catalog" extra falls back to catalog 1, matching open().
		int catalog = this.getIntent().getIntExtra("catalog", 1);
		int platform = 8;
		String preferredLang = MRGSDevice.instance().getLanguage();
		String install = "";
		// The t parameter takes the current Unix time, so each opening requests a different URL.
		String urlString = String.format("https://mrgs.my.com/pub/moregames/?app_id=%s&catalog=%d&platform=%d&language=%s&install=%s&t=%d",
				appId, catalog, platform, preferredLang, install, MRGS.timeUnix());
		mWebView.loadUrl(urlString); 
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
	               RelativeLayout.LayoutParams.FILL_PARENT)); 
		mWebView.setWebViewClient(new MRGSMoreGamesWebViewClient());
		view.addView(mWebView);
		setContentView(view, view.getLayoutParams());	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through the page history. Only when there is none does the activity
	    // handle the key normally and close.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	    	mWebView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	protected void onStart() {
		super.onStart();
		MRGService.instance().sendGAScreen(MRGSMoreGames.class.getName());
		// The screen view is reported before the service is told this activity started.
		MRGService.instance().onStart(this);
	}	
	
	protected void onStop() {
		super.onStop();
		MRGService.instance().onStop(this);
	}
	
	private class MRGSMoreGamesWebViewClient extends WebViewClient {
		// Links of the form "...|packageName|storeUrl" open the installed app or its store page
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The link is split on a literal "|". Fewer than three parts means an ordinary link,
			// which loads in the same WebView. For example, "a|pkg|store" gives package "pkg" and
			// store address "store".
			String[] parts = url.split("\\|");
			if (parts.length < 3) {
    			view.loadUrl(url);
    			return true;
    		}
    		String bundleId = parts[1];
    		// Every installed application is scanned. A package name equal to the second part
    		// launches that app through its launch intent.
    		List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    		for (ApplicationInfo appInfo : packages) {     				
    			String name = appInfo.packageName;
    			if (name.equals(bundleId)) {
    				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
    				startActivity(launchIntent);
    				return true;
    			}
    		}
    		// If no installed app matches, the third part opens with ACTION_VIEW; any parts after
    		// the third are ignored.
    		String storeUrl = parts[2]; 
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse(storeUrl));    		
    		startActivity(intent);
    		return true;
    	}
	}
}
