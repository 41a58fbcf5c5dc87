/*
 * Loads ad data from a server, keeps the parsed result, and sends per-banner show, click and
 * custom-event statistics. Call init first, because update needs its context and params. update
 * either reuses data that has not expired or queues a single AdRequest through Sender. That
 * request's callback resends it after a failure, or passes the response to processData, which
 * converts it to JSON, builds an AdmanDBModel and has RBParser fill it. The db and adRequest
 * fields are the shared state: the getters and stat handlers read db, and a non-null adRequest
 * blocks any second request.
 */
package com.my.android.adman;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.my.android.adman.factories.RequestsFactory;
import com.my.android.adman.info.CellInfo;
import com.my.android.adman.info.DeviceInfo;
import com.my.android.adman.info.LocationInfo;
import com.my.android.adman.info.WiFiInfo;
import com.my.android.adman.models.AdmanDBModel;
import com.my.android.adman.models.BannerModel;
import com.my.android.adman.models.SectionModel;
import com.my.android.adman.net.AbstractRequest;
import com.my.android.adman.net.AdRequest;
import com.my.android.adman.net.Sender;
import com.my.android.adman.parsers.FormatConverter;
import com.my.android.adman.parsers.RBParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance hands out one lazily created shared instance, but the constructor stays public, so
 * separate instances can also be made.
 */
public class AdmanAdapter implements IAdmanAdapter {
	/**
	 * onUpdate fires once fresh data has parsed, or at once when cached data is still valid;
	 * onError carries the message for an empty response, a JSON failure, or a request that keeps
	 * failing.
	 */
	public static interface UpdateListener {
		void onUpdate();
		void onError(String errorMessage);
	}

	private static AdmanAdapter instance;
	
	private Context context;
	private AdmanParams params;
	/**
	 * Null until a response parses; update sets it back to null before refetching, as do a parse
	 * error and destroy, so every reader checks for null.
	 */
	private AdmanDBModel db;
	/**
	 * The one request in flight; while it is non-null, update queues nothing new.
	 */
	private AdRequest adRequest;
	private UpdateListener updateListener;
	
	/**
	 * The identity check ignores callbacks from any request that is no longer the current one.
	 */
	private AbstractRequest.OnExecuteListener onExecuteListener = new AbstractRequest.OnExecuteListener() {
		@Override
		public void onExecute(AbstractRequest request) {
			if(request == adRequest) {
				if(adRequest.isSuccess()) {
					Sender.addRBCounter(1818133, context);
					
					// The listener is detached and adRequest cleared before parsing, so a later
					// update can queue a fresh request.
					request.setOnExecuteListener(null);
					String response = adRequest.getResponse();
					String finalUrl = adRequest.getFinalUrl();
					adRequest = null;
					processData(response, finalUrl);
				} else {
					Sender.addRBCounter(1818134, context);
					
					// While the request's failure count is below 2 it is queued again; from 2
					// onward the error goes to the listener and no further retry happens.
					if(request.getFailExecutions() < 2) {
						Sender.addRequest(request, context);
					} else {
						request.setOnExecuteListener(null);
						// The error is read before adRequest is cleared, because adRequest and
						// request are the same object here.
						String errorMessage = adRequest.getError();
						adRequest = null;
						if(updateListener != null) {
							updateListener.onError(errorMessage);
						}
					}
				}
			}
		}
	};
	
	public AdmanAdapter() {
		Tracer.d("AdmanAdapter created. Version: " + AdmanVersion.VERSION);
	}
	
	public static AdmanAdapter getInstance() {
		if(instance == null) {
			instance = new AdmanAdapter();
		}
		return instance;
	}
	
	/**
	 * RBParser fills db, limited to the formats in params; on a JSONException db is dropped, so
	 * hasData turns false and the next update refetches.
	 */
	private void parseData(JSONObject json) {
		Tracer.d("parse json");
		
		try {
			RBParser.parse(json, db, params.getFormats(), context);
			Tracer.d("json parsed successfully");
			if(updateListener != null) {
				updateListener.onUpdate();
			}
		} catch(JSONException e) {
			Tracer.d("parse json error. message: " + e.getMessage());
			Sender.addRBCounter(1818136, context);
			// The report uses db's URL, so it must run before db is nulled on the next line.
			Sender.addMessage("Parse error", getClass().getName(), 40, e.getClass().getSimpleName(), db.getUrl(), context);
			db = null;
			if(updateListener != null) {
				updateListener.onError(e.getMessage());
			}
		}
	}
	
	/**
	 * A null or whitespace-only response becomes an "Empty response" error; db is created only
	 * after the JSON parses, so a conversion error leaves it null.
	 */
	private void processData(String data, String finalUrl) {
		if(data != null) {
			data = data.trim();
		}
		if(data == null || data.equals("")) {
			Tracer.d("data is empty");
			if(updateListener != null) {
				updateListener.onError("Empty response");
			}
		} else {
			data = FormatConverter.fromHTMLToJSON(data);
			
			Tracer.d("Converting to JSON...");
			try {
				JSONObject json = new JSONObject(data);
				Tracer.d("done");
				
				db = new AdmanDBModel();
				// The final URL and the raw converted text are kept; getData returns the raw text.
				db.setUrl(finalUrl);
				db.setRawData(data);
				parseData(json);
			} catch (JSONException e) {
				Tracer.d(e.getMessage());
				Sender.addRBCounter(1818135, context);
				Sender.addMessage("Convert to JSON error", getClass().getName(), 40, e.getClass().getSimpleName(), finalUrl, context);
				if(updateListener != null) {
					updateListener.onError(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * With a section id, only the banner in that section is counted. Without one, every section
	 * holding that banner id sends a stat, so a banner found in two sections counts twice. Nothing
	 * happens when no data is loaded.
	 */
	private void sendStatForBanner(String bannerId, String event, String sectionId) {
		if(db != null) {
			BannerModel banner;
			if(sectionId != null) {
				SectionModel section = db.getSection(sectionId);
				if(section != null) {
					banner = section.getBanner(bannerId);
					if(banner != null) {
						Sender.addStat(banner.getStats(), event, context);
					}
				}
			} else {
				for(SectionModel section : db.getSections()) {
					banner = section.getBanner(bannerId);
					if(banner != null) {
						Sender.addStat(banner.getStats(), event, context);
					}
				}
			}
		}
	}
	
	/**
	 * Prefers the market link and falls back to the tracking link. If no activity handles the
	 * link, it retries once with the tracking link and null: for example, a failing market link
	 * leads to startActivity(tracking, null), and if that fails too, trackingLink is null and the
	 * retries stop.
	 */
	private void startActivity(String marketLink, String trackingLink) {
		String link = (marketLink == null || marketLink.equals("")) ? trackingLink : marketLink;
		if(link != null && !link.equals("")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			// NEW_TASK is needed because context is the application context, not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch(ActivityNotFoundException e) {
				Tracer.d(e.getMessage());
				if(trackingLink != null && !trackingLink.equals(link)) {
					startActivity(trackingLink, null);
				}
			}
		}
	}
	
	@Override
	public void adClickHandler(String bannerId) {
		adClickHandler(bannerId, null);
	}

	@Override
	public void adClickHandler(String bannerId, String sectionId) {
		if(sectionId != null) {
			Tracer.d("Ad clicked. adId: " + bannerId + " in section " + sectionId);
		} else {
			Tracer.d("Ad clicked. adId: " + bannerId);
		}
		sendStatForBanner(bannerId, "click", sectionId);
	}

	@Override
	public void adShowsHandler(String bannerId) {
		adShowsHandler(bannerId, null);
	}

	@Override
	public void adShowsHandler(String bannerId, String sectionId) {
		if(sectionId != null) {
			Tracer.d("Ad shows. adId: " + bannerId + " in section " + sectionId);
		} else {
			Tracer.d("Ad shows. adId: " + bannerId);
		}
		sendStatForBanner(bannerId, "playbackStarted", sectionId);
	}

	@Override
	public void adShowsHandler(String[] bannerIds) {
		adShowsHandler(bannerIds, null);
	}

	@Override
	public void adShowsHandler(String[] bannerIds, String sectionId) {
		for(String bannerId : bannerIds) {
			if(sectionId != null) {
				Tracer.d("Ad shows. adId: " + bannerId + " in section " + sectionId);
			} else {
				Tracer.d("Ad shows. adId: " + bannerId);
			}
			sendStatForBanner(bannerId, "playbackStarted", sectionId);
		}
	}

	/**
	 * Detaching the listener keeps a pending request's completion from reaching this adapter; init
	 * must run again before update.
	 */
	@Override
	public void destroy() {
		context = null;
		params = null;
		if(adRequest != null) {
			adRequest.setOnExecuteListener(null);
			adRequest = null;
		}
		updateListener = null;
		db = null;
	}

	@Override
	public void eventHandler(String event, String[] params) {
		Tracer.d("Event from app: " + event);
		if(params.length > 0) {
			sendStatForBanner(params[0], event, params.length > 1 ? params[1] : null);
		}
	}

	@Override
	public Map<String, String> getCollectedParams() {
		// Later putAll calls overwrite equal keys; location is added as "latitude,longitude" with
		// its provider only when one is known.
		Map<String, String> map = Collections.synchronizedMap(new HashMap<String, String>());
		map.putAll(DeviceInfo.getMap());
		LocationInfo.AdmanLocation location = LocationInfo.getLocation(context);
		if(location != null) {
			map.put("location", location.location.getLatitude() + "," + location.location.getLongitude());
			map.put("location_provider", location.provider);
		}
		map.putAll(WiFiInfo.getWiFiEnvironmentMap(context));
		map.putAll(CellInfo.getCellEnvironmentMap(context));
		return map;
	}

	protected AdmanDBModel getDB() {
		return db;
	}

	@Override
	public String getData() {
		return db != null ? db.getRawData() : null;
	}

	@Override
	public SectionModel getSection(String sectionId) {
		return db != null ? db.getSection(sectionId) : null;
	}

	@Override
	public ArrayList<SectionModel> getSections() {
		// Returns an empty list rather than null when nothing is loaded.
		return db != null ? db.getSortedSections() : new ArrayList<SectionModel>();
	}
	
	public UpdateListener getUpdateListener() {
		return updateListener;
	}
	
	/**
	 * Records the click, then launches the app named by the bundle id if it is installed, sending
	 * a stat to a network tracking link first; otherwise it opens the market or tracking link.
	 */
	public void handlerClick(BannerModel banner) {
    	Sender.addStat(banner.getStats(), "click", context);
		
		Intent intent = null;
		if(banner.getBundleId() != null && !banner.getBundleId().equals("")) {
			intent = context.getPackageManager().getLaunchIntentForPackage(banner.getBundleId());
		}
		if(intent != null) {//application is installed - start it
			if(banner.getTrackingLink() != null && URLUtil.isNetworkUrl(banner.getTrackingLink())) {
				Sender.addStat(banner.getTrackingLink(), context);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {//send to Market
			startActivity(banner.getMarketLink(), banner.getTrackingLink());
		}
	}

	@Override
	public boolean hasData() {
		return db != null;
	}

	@Override
	public void init(Context context, AdmanParams params) {
		Tracer.d("initialize...");
		
		this.context = context.getApplicationContext();
		params.setResponseType("json");
		this.params = params;
		
		DeviceInfo.collect(context);
		Sender.addRBCounter(1818139, context);

		Tracer.d("initialized");
	}
	
	public void setUpdateListener(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	@Override
	public void update() {
		update(false);
	}
	
	@Override
	public void update(boolean force) {
		// Refetches when forced, when nothing is loaded, or when the data has expired; db is
		// cleared first, so hasData reads false meanwhile. If a request is already pending, that
		// request's result serves this call too.
		if(force || db == null || db.isExpired()) {
			db = null;
			if(adRequest == null) {
				adRequest = RequestsFactory.getAdRequest(params);
				adRequest.setOnExecuteListener(onExecuteListener);
				Sender.addRequest(adRequest, context);
			}
		} else {
			if(updateListener != null) {
				updateListener.onUpdate();
			}
		}
	}
}
