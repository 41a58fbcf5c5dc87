package com.my.android.adman;

import android.content.Context;

import com.my.android.adman.models.SectionModel;
import com.my.android.adman.utils.IDestroyable;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter between the app and the ad data: it loads sections from the server, looks them up and
 * records banner stats.
 */
public interface IAdmanAdapter extends IDestroyable{
	/** Records that specified banner has been clicked */
	public void adClickHandler(String bannerId);
	/**
	 * In AdmanAdapter a null sectionId means the banner is looked up in every section.
	 */
	public void adClickHandler(String bannerId, String sectionId);
	
	/** Records that specified banner has been played */
	public void adShowsHandler(String bannerId);
	public void adShowsHandler(String bannerId, String sectionId);
	
	/** Records that series of banners being played */
	public void adShowsHandler(String[] bannerIds);
	/**
	 * Each id is recorded as its own "playbackStarted" stat.
	 */
	public void adShowsHandler(String[] bannerIds, String sectionId);
	
	/** Records that event with specified name has occurred */
	public void eventHandler(String eventName, String[] params);
	
	/** Returns all collected parameters, which are sent to server */
	public Map <String, String> getCollectedParams();

	/** Gets uninterpreted data from server */
	public String getData();
	
	/** Gets section by its id */
	public SectionModel getSection(String sectionId);
	
	/** Gets all sections from the database */
	public ArrayList<SectionModel> getSections();
	
	/** Returns boolean value indicating whether there is data values from server already loaded to the database */
	public boolean hasData();
	
	/** Initializes the adapter with specified Context and corresponding parameters for the request to the server */
	public void init(Context context, AdmanParams parameters);
	
	/** Requests data for the underlying database from server */
	public void update();
	
	/** Requests data for the underlying database from server, flag <b>force</b> controls loading even if database is filled with data */
	public void update(boolean force);
	
}
