package com.my.android.adman;

import com.my.android.adman.models.BannerModel;
import com.my.android.adman.utils.IDestroyable;

import java.util.Map;

/**
 * Contract for an ad layout: set it up with init(), fetch data with load(), then control playback
 * with start, pause, resume and stop. destroy() comes from IDestroyable.
 */
public interface IAdman extends IDestroyable {
	/** Returns all collected parameters, which are sent to server */
	public Map <String, String> getCollectedParams();
	
	/** Initializes the adman layout with specified parameters */
	public void init(AdmanParams params);
	
	/** Requests data for the layout from server */
	public void load();
	
	/** Notifies layout that it is paused */
	public void pause();
	
	/** Notifies layout that it is resumed */
	public void resume();
	
	/** Starts the ad of the specified zone */
	public void start(String zone);
	
	/** Starts the ad of the specified zone with the specified banners */
	public void start(String zone, BannerModel[] banners);
	
	/** Stops the layout */
	public void stop();
}
