/*
 * Turns a JSON response into section and banner models on an AdmanDBModel. parse stores an
 * optional top-level HTML wrapper, then filters the top-level keys and creates a SectionModel for
 * each accepted key through dbModel.addSection. Each section's settings object fills section
 * fields and icon statuses, and its banners array yields BannerModels with optional stat entries.
 * A JSON error inside one banner, stat entry, icon status or settings block is logged with Tracer,
 * reported through Sender with the key being read at that moment, and then skipped. Errors in the
 * shape of a section itself propagate out of parse.
 */
package com.my.android.adman.parsers;

import android.content.Context;

import com.my.android.adman.Tracer;
import com.my.android.adman.models.AdmanDBModel;
import com.my.android.adman.models.BannerModel;
import com.my.android.adman.models.IconStatusModel;
import com.my.android.adman.models.SectionModel;
import com.my.android.adman.models.StatModel;
import com.my.android.adman.net.Sender;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the parser keeps no state between calls; everything it learns is
 * written into the models passed in.
 */
public class RBParser {
	
	/**
	 * Keys read at the top level of the response and at the top level of each section object.
	 */
	private static class JSONToken {
		public static final String HTML_WRAPPER = "html_wrapper";
		public static final String INDEX = "index";
		public static final String SETTINGS = "settings";
		public static final String BANNERS = "banners";
	}
	
	/**
	 * Keys of a section's settings object; VALUE, ICON and ICON_HD are also read inside each
	 * icon_status entry.
	 */
	private static class JSONTokenSettings {
		public static final String TITLE = "title";
		public static final String ICON = "icon";
		public static final String ICON_HD = "icon_hd";
		public static final String BUBBLE_ICON = "bubble_icon";
		public static final String BUBBLE_ICON_HD = "bubble_icon_hd";
		public static final String LABEL_ICON = "label_icon";
		public static final String LABEL_ICON_HD = "label_icon_hd";
		public static final String ICON_STATUS = "icon_status";
		public static final String VALUE = "value";
	}
	
	/**
	 * Keys of one banner object; TYPE and URL are also read inside each entry of a banner's
	 * statistics array.
	 */
	private static class JSONTokenBanner {
		public static final String ID = "id";
		public static final String BANNER_ID = "bannerID";
		public static final String TYPE = "type";
		public static final String URL = "url";
		public static final String HTML = "html";
		public static final String HAS_NOTIFICATION = "hasNotification";
		public static final String BANNER = "Banner";
		public static final String BUBBLE_ID = "bubble_id";
		public static final String BUNDLE_ID = "bundle_id";
		public static final String REQUIRE_CATEGORY_HIGHLIGHT = "RequireCategoryHighlight";
		public static final String EXTERN_ID = "extern_id";
		public static final String ICON = "icon";
		public static final String ICON_HD = "icon_hd";
		public static final String ICON_23X23 = "icon23x23";
		public static final String ICON_46X46 = "icon46x46";
		public static final String ICON_57X57 = "icon57x57";
		public static final String ICON_114X114 = "icon114x114";
		public static final String ITEM_HIGHLIGHT = "ItemHighlight";
		public static final String TRACKING_LINK = "trackingLink";
		public static final String MARKET_LINK = "marketUrl"; 
		public static final String MAIN = "Main";
		public static final String MRGS_ID = "mrgs_id";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String TIMEOUT = "timeout";
		public static final String REQUIRE_WIFI = "RequireWifi";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String LABEL_TYPE = "labelType";
		public static final String URL_SCHEME = "urlscheme";
		public static final String STATUS = "status";
		public static final String SUB_ITEM = "subitem";
		public static final String STATISTICS = "statistics";
	}
	
	/**
	 * Fallback filter for top-level keys, used by parse only when the caller's list of names is
	 * empty.
	 */
	private final static String[] PREFIXES = {"standard", "showcase"};
	
	/**
	 * Matches by prefix only: indexOf returns 0 just when the name starts with the prefix, so
	 * "standard_main" passes while "my_standard" gives 3 and fails.
	 */
	private static boolean isSectionName(String name) {
		boolean result = false;
		for (String prefix : PREFIXES) {
			if (name.indexOf(prefix) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Builds one StatModel per entry that has both type and url; entries missing either key are
	 * skipped without a report. A failing entry is reported on its own and the loop goes on, so
	 * one bad entry never drops the banner.
	 */
	private static void parseBannerStats(BannerModel banner, JSONArray array, String dataUrl, Context context) {
		int n = array.length();
		for (int i = 0; i < n; ++i) {
			// Reset for each entry so a report names only the key that failed in this entry; it
			// stays null when the element itself is not an object.
			String field = null;
			try {
				JSONObject statJSON = array.getJSONObject(i);
				if (statJSON.has(JSONTokenBanner.TYPE) && statJSON.has(JSONTokenBanner.URL)) {
					field = JSONTokenBanner.TYPE;
					String type = statJSON.getString(JSONTokenBanner.TYPE);
					field = JSONTokenBanner.URL;
					String url = statJSON.getString(JSONTokenBanner.URL);
					banner.addStat(new StatModel(type, url));
				}
			} catch (JSONException e) {
				String errorMessage = "Banner stats parse error bannerID:" + banner.getId();
				if (field != null)
					errorMessage += " field:" + field;
				Tracer.d(errorMessage + " message: " + e.getMessage());
				// Item-level reports all pass 30 here, while the invalid index report in parse
				// passes 40.
				Sender.addMessage(errorMessage, RBParser.class.getName(), 30, e.getClass().getSimpleName(), dataUrl, context);
			}
		}
	}
	
	/**
	 * Reads each element as one banner and adds it to the section only after every present key has
	 * been read. A JSON error partway through drops that whole banner, reports the key being read,
	 * and moves on to the next element.
	 */
	private static void parseBanners(JSONArray array, SectionModel section, String dataUrl, Context context) {
		int n = array.length();
		for (int i = 0; i < n; i++) {
			String bannerId = null;
			String field = null;
			try {
				JSONObject bannerJSON = array.getJSONObject(i);
				
				// The id comes from "id" when present, otherwise from "bannerID"; if
				// getJSONObject(i) throws, field is still null and the report omits it.
				field = JSONTokenBanner.ID;
				if (bannerJSON.has(JSONTokenBanner.ID)) {
					bannerId = bannerJSON.getString(JSONTokenBanner.ID);
					field = JSONTokenBanner.ID;
				} else {
					field = JSONTokenBanner.BANNER_ID;
					if (bannerJSON.has(JSONTokenBanner.BANNER_ID))
						bannerId = bannerJSON.getString(JSONTokenBanner.BANNER_ID);
				}

				// A banner whose id the section already holds is skipped silently, so the first
				// occurrence of an id in the array wins; for example, two elements with id "7"
				// leave only the first.
				if (bannerId != null && section.getBanner(bannerId) == null) {
					BannerModel banner = new BannerModel(bannerId);
					
					// Each optional key follows the same pattern: field names the key, then it is
					// read only if present. getBoolean and getInt throw when the value cannot be
					// coerced, which aborts the banner with that key in the report.
					field = JSONTokenBanner.TYPE;
					if (bannerJSON.has(JSONTokenBanner.TYPE))
						banner.setType(bannerJSON.getString(JSONTokenBanner.TYPE));
						
					field = JSONTokenBanner.HTML;
					if (bannerJSON.has(JSONTokenBanner.HTML))
						banner.setHtml(bannerJSON.getString(JSONTokenBanner.HTML));
					
					field = JSONTokenBanner.HAS_NOTIFICATION;
					if (bannerJSON.has(JSONTokenBanner.HAS_NOTIFICATION))
						banner.setHasNotification(bannerJSON.getBoolean(JSONTokenBanner.HAS_NOTIFICATION));
					
					field = JSONTokenBanner.BANNER;
					if (bannerJSON.has(JSONTokenBanner.BANNER))
						banner.setBanner(bannerJSON.getBoolean(JSONTokenBanner.BANNER));
					
					field = JSONTokenBanner.BUBBLE_ID;
					if (bannerJSON.has(JSONTokenBanner.BUBBLE_ID))
						banner.setBubbleId(bannerJSON.getString(JSONTokenBanner.BUBBLE_ID));
					
					field = JSONTokenBanner.BUNDLE_ID;
					if (bannerJSON.has(JSONTokenBanner.BUNDLE_ID))
						banner.setBundleId(bannerJSON.getString(JSONTokenBanner.BUNDLE_ID));
					
					field = JSONTokenBanner.REQUIRE_CATEGORY_HIGHLIGHT;
					if (bannerJSON.has(JSONTokenBanner.REQUIRE_CATEGORY_HIGHLIGHT))
						banner.setRequireCategoryHighlight(bannerJSON.getBoolean(JSONTokenBanner.REQUIRE_CATEGORY_HIGHLIGHT));
					
					field = JSONTokenBanner.EXTERN_ID;
					if (bannerJSON.has(JSONTokenBanner.EXTERN_ID))
						banner.setExternId(bannerJSON.getString(JSONTokenBanner.EXTERN_ID));
					
					field = JSONTokenBanner.ICON;
					if (bannerJSON.has(JSONTokenBanner.ICON))
						banner.setIconUrl(bannerJSON.getString(JSONTokenBanner.ICON));
					
					field = JSONTokenBanner.ICON_HD;
					if (bannerJSON.has(JSONTokenBanner.ICON_HD))
						banner.setIconHDUrl(bannerJSON.getString(JSONTokenBanner.ICON_HD));
					
					field = JSONTokenBanner.ICON_23X23;
					if (bannerJSON.has(JSONTokenBanner.ICON_23X23))
						banner.setIcon23x23Url(bannerJSON.getString(JSONTokenBanner.ICON_23X23));
					
					field = JSONTokenBanner.ICON_46X46;
					if (bannerJSON.has(JSONTokenBanner.ICON_46X46))
						banner.setIcon46x46Url(bannerJSON.getString(JSONTokenBanner.ICON_46X46));
					
					field = JSONTokenBanner.ICON_57X57;
					if (bannerJSON.has(JSONTokenBanner.ICON_57X57))
						banner.setIcon57x57Url(bannerJSON.getString(JSONTokenBanner.ICON_57X57));
					
					field = JSONTokenBanner.ICON_114X114;
					if (bannerJSON.has(JSONTokenBanner.ICON_114X114))
						banner.setIcon114x114Url(bannerJSON.getString(JSONTokenBanner.ICON_114X114));
					
					field = JSONTokenBanner.ITEM_HIGHLIGHT;
					if (bannerJSON.has(JSONTokenBanner.ITEM_HIGHLIGHT))
						banner.setItemHighlight(bannerJSON.getBoolean(JSONTokenBanner.ITEM_HIGHLIGHT));
					
					field = JSONTokenBanner.TRACKING_LINK;
					if (bannerJSON.has(JSONTokenBanner.TRACKING_LINK))
						banner.setTrackingLink(bannerJSON.getString(JSONTokenBanner.TRACKING_LINK));
					
					field = JSONTokenBanner.MARKET_LINK;
					if (bannerJSON.has(JSONTokenBanner.MARKET_LINK))
						banner.setMarketLink(bannerJSON.getString(JSONTokenBanner.MARKET_LINK));
					
					field = JSONTokenBanner.MAIN;
					if (bannerJSON.has(JSONTokenBanner.MAIN))
						banner.setMain(bannerJSON.getBoolean(JSONTokenBanner.MAIN));
					
					field = JSONTokenBanner.MRGS_ID;
					if (bannerJSON.has(JSONTokenBanner.MRGS_ID))
						banner.setMrgsId(bannerJSON.getInt(JSONTokenBanner.MRGS_ID));
					
					field = JSONTokenBanner.WIDTH;
					if (bannerJSON.has(JSONTokenBanner.WIDTH))
						banner.setWidth(bannerJSON.getInt(JSONTokenBanner.WIDTH));
					
					field = JSONTokenBanner.HEIGHT;
					if (bannerJSON.has(JSONTokenBanner.HEIGHT))
						banner.setHeight(bannerJSON.getInt(JSONTokenBanner.HEIGHT));
					
					field = JSONTokenBanner.TIMEOUT;
					if (bannerJSON.has(JSONTokenBanner.TIMEOUT))
						banner.setTimeout(bannerJSON.getInt(JSONTokenBanner.TIMEOUT));
					
					field = JSONTokenBanner.REQUIRE_WIFI;
					if (bannerJSON.has(JSONTokenBanner.REQUIRE_WIFI))
						banner.setRequireWifi(bannerJSON.getBoolean(JSONTokenBanner.REQUIRE_WIFI));
					
					field = JSONTokenBanner.TITLE;
					if (bannerJSON.has(JSONTokenBanner.TITLE))
						banner.setTitle(bannerJSON.getString(JSONTokenBanner.TITLE));
					
					field = JSONTokenBanner.DESCRIPTION;
					if (bannerJSON.has(JSONTokenBanner.DESCRIPTION))
						banner.setDescription(bannerJSON.getString(JSONTokenBanner.DESCRIPTION));
					
					field = JSONTokenBanner.LABEL_TYPE;
					if (bannerJSON.has(JSONTokenBanner.LABEL_TYPE))
						banner.setLabelType(bannerJSON.getString(JSONTokenBanner.LABEL_TYPE));
					
					field = JSONTokenBanner.URL_SCHEME;
					if (bannerJSON.has(JSONTokenBanner.URL_SCHEME))
						banner.setUrlScheme(bannerJSON.getString(JSONTokenBanner.URL_SCHEME));
					
					field = JSONTokenBanner.STATUS;
					if (bannerJSON.has(JSONTokenBanner.STATUS))
						banner.setStatus(bannerJSON.getString(JSONTokenBanner.STATUS));
					
					field = JSONTokenBanner.SUB_ITEM;
					if (bannerJSON.has(JSONTokenBanner.SUB_ITEM))
						banner.setSubItem(bannerJSON.getBoolean(JSONTokenBanner.SUB_ITEM));

					// Errors inside single stat entries are handled in parseBannerStats; only a
					// statistics value that is not an array aborts the banner here.
					field = JSONTokenBanner.STATISTICS;
					if (bannerJSON.has(JSONTokenBanner.STATISTICS)) {
						JSONArray statsArray = bannerJSON.getJSONArray(JSONTokenBanner.STATISTICS);
						parseBannerStats(banner, statsArray, dataUrl, context);
					}
					
					// Reached only when every read above succeeded, so a partly filled banner is
					// never added.
					section.addBanner(banner);
				} else if (bannerId == null) {
					Tracer.d("Banner parse error: no banner id");
					Sender.addMessage("Banner parse error: no banner id", RBParser.class.getName(), 30, null, dataUrl, context);
				}
				
			} catch (JSONException e) {
				String errorMessage = "Banner parse error";
				if (bannerId != null)
					errorMessage += " bannerID:" + bannerId;
				if (field != null)
					errorMessage += " field:" + field;
				Tracer.d(errorMessage + " message: " + e.getMessage());
				Sender.addMessage(errorMessage, RBParser.class.getName(), 30, e.getClass().getSimpleName(), dataUrl, context);
			}
		}
	}
	
	/**
	 * Creates an IconStatusModel for each entry that has a value; entries without a value are
	 * skipped silently. The optional icon URLs are read before the status is added, so a failing
	 * icon key drops that status only.
	 */
	private static void parseIconStatuses(JSONArray array, SectionModel section, String dataUrl, Context context) {
		int n = array.length();
		for (int i = 0; i < n; i++) {
			String value = null;
			String field = null;
			try {
				JSONObject iconStatusJSON = array.getJSONObject(i);

				field = JSONTokenSettings.VALUE;
				if (iconStatusJSON.has(JSONTokenSettings.VALUE)) {
					value = iconStatusJSON.getString(JSONTokenSettings.VALUE);
					
					IconStatusModel status =  new IconStatusModel(value);
					
					field = JSONTokenSettings.ICON;
					if (iconStatusJSON.has(JSONTokenSettings.ICON))
						status.setIconUrl(iconStatusJSON.getString(JSONTokenSettings.ICON));
					
					field = JSONTokenSettings.ICON_HD;
					if (iconStatusJSON.has(JSONTokenSettings.ICON_HD))
						status.setIconHDUrl(iconStatusJSON.getString(JSONTokenSettings.ICON_HD));
					
					section.addIconStatus(status);
				}
				
			} catch (JSONException e) {
				// Includes the section type so reports from different sections can be told apart.
				String errorMessage = "Icon status parse error" + " sectionType:" + section.getType();
				if (value != null)
					errorMessage += " value:" + value;
				if (field != null)
					errorMessage += " field:" + field;
				Tracer.d(errorMessage + " message: " + e.getMessage());
				Sender.addMessage(errorMessage, RBParser.class.getName(), 30, e.getClass().getSimpleName(), dataUrl, context);
			}
		}
	}
	
	/**
	 * Reads settings before banners. A settings value that is not an object, or a banners value
	 * that is not an array, throws out of here and out of parse, stopping any sections not yet
	 * processed.
	 */
	private static void parseSectionObject(JSONObject jsonObject, SectionModel section, String dataUrl, Context context) throws JSONException {
		
		if (jsonObject.has(JSONToken.SETTINGS)) {
			JSONObject settingsJSON = jsonObject.getJSONObject(JSONToken.SETTINGS);
			parseSettingsObject(settingsJSON, section, dataUrl, context);
		}
		
		if (jsonObject.has(JSONToken.BANNERS)) {
			JSONArray bannersArray = jsonObject.getJSONArray(JSONToken.BANNERS);
			parseBanners(bannersArray, section, dataUrl, context);
		}
	}
	
	/**
	 * A single try covers every key, so the first failing key stops the remaining settings keys
	 * from being read. Values set on the section before that point are kept, and errors inside
	 * single icon statuses are caught within parseIconStatuses instead.
	 */
	private static void parseSettingsObject(JSONObject jsonObject, SectionModel section, String dataUrl, Context context) {
		
		String field = null;
		try {
			field = JSONTokenSettings.TITLE;
			if (jsonObject.has(JSONTokenSettings.TITLE))
				section.setTitle(jsonObject.getString(JSONTokenSettings.TITLE));
			
			field = JSONTokenSettings.ICON;
			if (jsonObject.has(JSONTokenSettings.ICON))
				section.setIconUrl(jsonObject.getString(JSONTokenSettings.ICON));
			
			field = JSONTokenSettings.ICON_HD;
			if (jsonObject.has(JSONTokenSettings.ICON_HD))
				section.setIconHDUrl(jsonObject.getString(JSONTokenSettings.ICON_HD));
			
			field = JSONTokenSettings.BUBBLE_ICON;
			if (jsonObject.has(JSONTokenSettings.BUBBLE_ICON))
				section.setBubbleIconUrl(jsonObject.getString(JSONTokenSettings.BUBBLE_ICON));
			
			field = JSONTokenSettings.BUBBLE_ICON_HD;
			if (jsonObject.has(JSONTokenSettings.BUBBLE_ICON_HD))
				section.setBubbleIconHDUrl(jsonObject.getString(JSONTokenSettings.BUBBLE_ICON_HD));
			
			field = JSONTokenSettings.LABEL_ICON;
			if (jsonObject.has(JSONTokenSettings.LABEL_ICON))
				section.setLabelIconUrl(jsonObject.getString(JSONTokenSettings.LABEL_ICON));
			
			field = JSONTokenSettings.LABEL_ICON_HD;
			if (jsonObject.has(JSONTokenSettings.LABEL_ICON_HD))
				section.setLabelIconHDUrl(jsonObject.getString(JSONTokenSettings.LABEL_ICON_HD));
			
			field = JSONTokenSettings.ICON_STATUS;
			if (jsonObject.has(JSONTokenSettings.ICON_STATUS)) {
				JSONArray array = jsonObject.getJSONArray(JSONTokenSettings.ICON_STATUS);
				parseIconStatuses(array, section, dataUrl, context);
			}

		} catch (JSONException e) {
			// field is always set here, because each read is preceded by an assignment to it.
			String errorMessage = "Section settings parse error" + " sectionType:" + section.getType() + " field:" + field;
			Tracer.d(errorMessage + " message: " + e.getMessage());
			Sender.addMessage(errorMessage, RBParser.class.getName(), 30, e.getClass().getSimpleName(), dataUrl, context);
		}
	}
	
	/**
	 * A non-empty names list is the only filter for section keys; an empty list switches to the
	 * prefix rule in isSectionName. Exceptions thrown by JSON reads outside the per-item handlers
	 * reach the caller.
	 */
	public static void parse(JSONObject jsonObject, AdmanDBModel dbModel, ArrayList<String> names, Context context) throws JSONException {
		
		// The wrapper is stored before any section is built.
		if (jsonObject.has(JSONToken.HTML_WRAPPER))
			dbModel.setHtml(jsonObject.getString(JSONToken.HTML_WRAPPER));
		
		// org.json returns null from names() for an object with no keys, so an empty response adds
		// no sections.
		JSONArray sections = jsonObject.names();
		if (sections != null) {
			int n = sections.length();
			int knownTypesSize = names.size();
			for (int i = 0; i < n; ++i) {
				// Every top-level key, html_wrapper included, goes through the filter below.
				String type = sections.getString(i);

				// With names ["standard_main"], only that key is accepted; with an empty list,
				// "showcase_top" is accepted and "promo" is not.
				boolean ok = false;
				if (knownTypesSize > 0)
					ok = names.contains(type);
				else
					ok = isSectionName(type);
				if (!ok)
					continue;
				
				JSONObject sectionJSON = jsonObject.getJSONObject(type);
				
				// Stays -1 when the section has no index key or its value is not an integer. An
				// invalid value is reported and the section is still added with -1.
				int index = -1;
				if (sectionJSON.has(JSONToken.INDEX)) {
					try {
						index = sectionJSON.getInt(JSONToken.INDEX);
					} catch (JSONException e) {
						String errorMessage = "Section parse error: invalid index value, section name: " + type;
						Tracer.d(errorMessage + " message: " + e.getMessage());
						Sender.addMessage(errorMessage, RBParser.class.getName(), 40, e.getClass().getSimpleName(), dbModel.getUrl(), context);
					}
				}
				SectionModel section = dbModel.addSection(type, index);
				// The URL of dbModel is what all nested reports get as their dataUrl argument.
				parseSectionObject(sectionJSON, section, dbModel.getUrl(), context);
			}
		}
	}
}
