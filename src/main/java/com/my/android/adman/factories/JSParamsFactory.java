/*
 * Builds the page's start call from the loaded sections: the zone comes first, followed by the ids
 * of the given banners that some section holds.
 */
package com.my.android.adman.factories;

import com.my.android.adman.models.AdmanDBModel;
import com.my.android.adman.models.BannerModel;
import com.my.android.adman.models.SectionModel;

import java.util.ArrayList;

/**
 * The parameters of the page's start call for a zone with given banners.
 */
public class JSParamsFactory {
	/**
	 * The zone followed by the ids of those banners that a section of the loaded data holds, or null
	 * when there is no data or none of the banners is in it.
	 */
	public static ArrayList<String> getStartParams(String zone, BannerModel[] banners, AdmanDBModel db) {
		if (db == null) return null;
		// The zone goes in first, so size 1 means no banner was found.
		ArrayList<String> result = new ArrayList<String>();
		result.add(zone);
		// Ids follow the order of the banners array; break stops after the first section that has
		// the banner, so an id is added once even if several sections hold it.
		for (BannerModel banner : banners) {
			for (SectionModel section : db.getSections()) {
				if (section.getBanner(banner.getId()) != null) {
					result.add(banner.getId());
					break;
				}
			}
		}
		// For zone "z" with banners a and b, where only b is in a section, the result is
		// ["z","b"]; with neither it is null.
		return result.size() > 1 ? result : null;
	}
}
