/*
 * Holds a banner stat, a pair of event type and URL, with value equality.
 */
package com.my.android.adman.models;

/**
 * One stat of a banner: the event type it counts and the URL pinged for it. Two stats with the
 * same type and URL are equal, so a banner keeps each once.
 */
public class StatModel {
	private String type;
	private String url;

	public StatModel(String type, String url) {
		this.type = type;
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StatModel)) return false;
		StatModel other = (StatModel) o;
		// Either field may be null; two nulls count as equal.
		return (type == null ? other.type == null : type.equals(other.type))
				&& (url == null ? other.url == null : url.equals(other.url));
	}

	@Override
	public int hashCode() {
		// Matches equals: type's hash × 31 plus url's hash, with 0 for a null field.
		return (type == null ? 0 : type.hashCode()) * 31 + (url == null ? 0 : url.hashCode());
	}
}
