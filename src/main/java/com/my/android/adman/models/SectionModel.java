/*
 * Holds one section of the loaded data: its banners by id, its icon statuses and its settings.
 * JSParamsFactory looks banners up here by id to decide which ones the page's start call names.
 */
package com.my.android.adman.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One section (format) of the loaded data: its type, index (-1 = unsorted), settings, banners by
 * id in arrival order and icon statuses.
 */
public class SectionModel {
	private String type;
	private int index;
	private String title;
	private String iconUrl;
	private String iconHDUrl;
	private String bubbleIconUrl;
	private String bubbleIconHDUrl;
	private String labelIconUrl;
	private String labelIconHDUrl;
	/**
	 * A LinkedHashMap keeps the order of arrival; adding a banner whose id is already there
	 * replaces it but keeps its first position.
	 */
	private LinkedHashMap<String, BannerModel> banners = new LinkedHashMap<String, BannerModel>();
	private ArrayList<IconStatusModel> iconStatuses = new ArrayList<IconStatusModel>();

	/**
	 * Only type and index are set here; title and icon URLs stay null until set.
	 */
	public SectionModel(String type, int index) {
		this.type = type;
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public void addBanner(BannerModel banner) {
		banners.put(banner.getId(), banner);
	}

	public BannerModel getBanner(String bannerId) {
		// Null when no banner has that id.
		return banners.get(bannerId);
	}

	public void addIconStatus(IconStatusModel status) {
		iconStatuses.add(status);
	}

	public ArrayList<IconStatusModel> getIconStatuses() {
		// A copy, so callers cannot change the section's list.
		return new ArrayList<IconStatusModel>(iconStatuses);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setIconHDUrl(String iconHDUrl) {
		this.iconHDUrl = iconHDUrl;
	}

	public void setBubbleIconUrl(String bubbleIconUrl) {
		this.bubbleIconUrl = bubbleIconUrl;
	}

	public void setBubbleIconHDUrl(String bubbleIconHDUrl) {
		this.bubbleIconHDUrl = bubbleIconHDUrl;
	}

	public void setLabelIconUrl(String labelIconUrl) {
		this.labelIconUrl = labelIconUrl;
	}

	public void setLabelIconHDUrl(String labelIconHDUrl) {
		this.labelIconHDUrl = labelIconHDUrl;
	}
}
