/*
 * Runs the game as an Android activity backed by native code. The static block loads the native
 * libraries when the class is first used, before any instance exists. The overrides then supply
 * configuration: strings read through ResValuesManager, a balance group id from app metadata, and
 * a few fixed answers. Statistics details are stored and the session start is posted to the UI
 * thread.
 */
package com.sellarix.epicforces;

import android.os.Bundle;

import com.welberex.GameActivity;
import com.welberex.ResValuesManager;

public class EpicForcesActivity extends GameActivity {
	static {
	    // Load order matters: a native library must be loaded after the libraries it links
	    // against. So the shared C++ runtime goes first and the game's own library last.
	    System.loadLibrary("gnustl_shared");
		System.loadLibrary("amagic");
		System.loadLibrary("openal");
		System.loadLibrary("vpx");
		System.loadLibrary("EpicForces");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	protected void onStart() {
		super.onStart();		
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}		

	@Override
    protected String getFlurryAPIKey(){
    	return ResValuesManager.getStringValue(this, "flurryAPIKey");    	
    }
  
    @Override
    protected String getFlurryUserId(){
    	return GetUniqueId();
    }
  
	@Override
    public boolean IsSupportedGles2() { return true; }
		
	@Override
	public String GetGivenBalanceGroupId() {
		String groupId = getValueFromAppMetadata("BALANCE_GROUP_ID");
    	// A missing BALANCE_GROUP_ID metadata entry comes back as null and is turned into an empty
    	// string.
    	return (groupId == null) ? "" : groupId;
    }
    
    @Override
    public String GetRemoteUpdatableResourcesFolder(){
    	return ResValuesManager.getRemoteUpdatableResourcesFolder(this);    	
    }
    
    @Override
    public String GetWelberexServicesPath(){
    	return ResValuesManager.getWelberexServicesPath(this);    	
    }
    
    @Override
    public String GetWelberexServicesProtocolVersion(){
    	return ResValuesManager.getWelberexServicesProtocolVersion(this);
    }
	
    @Override
    public boolean UseLocalDownloadableResources(){
    	String res = ResValuesManager.useLocalDownloadableResources(this);
    	// Only the exact value "yes" enables local resources. Null, "Yes" or any other text gives
    	// false.
    	return (res == null) ? false : res.equals(new String("yes"));
    }
    
    
	@Override
	public void SetStatisticsDetails(String details) {
		// The details are stored before the session start is posted, so StartStatisticsSesion runs
		// on the UI thread after this method has returned.
		m_details = details;
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				StartStatisticsSesion();
			}
		});
	}

	@Override
	public void StartOfflineNotifications() {}
	
	private String m_details = null;
}
