/*
 * Pairs a value fixed at construction with a normal and an HD icon URL, both set afterwards and
 * null until then.
 */
package com.my.android.adman.models;

public class IconStatusModel {

	private String value;
	private String iconUrl;
	private String iconHDUrl;
	
	public IconStatusModel(String value) {
		this.value = value;
	}
	
	public String getIconHDUrl() {
		return iconHDUrl;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getValue() {
		return value;
	}
	
	public void setIconHDUrl(String iconHDUrl) {
		this.iconHDUrl = iconHDUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
