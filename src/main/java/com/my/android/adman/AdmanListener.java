package com.my.android.adman;

/**
 * Every callback is a no-op, so a subclass overrides only the events it needs. Ad callbacks pass
 * the ad id, and start, stop, pause and resume also pass extra params.
 */
public abstract class AdmanListener {
	/** Called when the ad layout is requesting size */
	public void requestSize(int width, int height) {}
	
	/** Called when the ad layout is requesting to be enlarged to full screen */
	public void requestFullscreen() {}
	
	/** Called when the ad layout is resuming */
	public void onResume() {}
	
	/** Called when the ad layout is closed */
	public void onClose() {}
	
	/** Called when playback of the ad is paused */
	public void onPause() {}
	
	/** Called when playback of the ad is stopped */
	public void onStop() {}
	
	/** Called when an ad click is registered */
	public void onAdClick(String adId, String clickunderUrl) {}

	/** Called when the ads are initialized */
	public void onInit() {}
	
	/** Called when playback starts */
	public void onStart() {}
	
	/** Called when notifications availability changes */
	public void onHasNotification(String id, boolean hasNotification) {}
	
	/** Called when an ad starts */
	public void onAdStart(String adId, String[] params) {}
	
	/** Called when an ad is stopped */
	public void onAdStop(String adId, String[] params) {}
	
	/** Called when an ad playback is completed */
	public void onAdComplete(String adId, String[] params) {}
	
	/** Called when an ad is paused */
	public void onAdPause(String adId, String[] params) {}
	
	/** Called when an ad is resumed */
	public void onAdResume(String adId, String[] params) {}
	
	/** Called when an ad fails */
	public void onAdError(String adId, String errorMessage) {}
	
	/** Called when the layout has no ad to show */
	public void onNoAd() {}
	
	/** Called when playback has been completed */
	public void onComplete() {}
	
	/** Called when an error occurs */
	public void onError() {}
	
	/** Called when the layout starts loading */
	public void onLoadStart() {}
	
	/** Called when loading is completed */
	public void onLoadComplete(int bannersCount, String[] formatsWithNotification) {}
	
	/** Called when loading fails */
	public void onLoadError() {}
}
