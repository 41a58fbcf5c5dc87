/*
 * Holds the settings for an ad request: the pad id, the response type (default "html"), a list of
 * formats with no duplicates, a cache period (default 0) and a map of extra request parameters.
 */
package com.my.android.adman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdmanParams {
	private int padId;
	private String responseType;
	private ArrayList<String> formats;
	private AdRequestParams requestParams;
	private int cachePeriod;
	
	public AdmanParams() {
		padId = 0;
		responseType = "html";
		formats = new ArrayList<String>();
		requestParams = new AdRequestParams();
		cachePeriod = 0;
	}
	
	public AdmanParams(int padId) {
		this();
		this.padId = padId;
	}
	
	/**
	 * Returns false and adds nothing for a duplicate, so formats stay unique in insertion order.
	 */
	public boolean addFormat(String format) {
		if(formats.contains(format)) {
			return false;
		}
		
		formats.add(format);
		return true;
	}
	
	public void addFormats(String[] arrFormats) {
		for(String format : arrFormats) {
			addFormat(format);
		}
	}
	
	public int getCachePeriod() {
		return cachePeriod;
	}
	
	/**
	 * Returns the live list, so changes to it alter these params.
	 */
	public ArrayList<String> getFormats() {
		return formats;
	}
	
	public int getPadId() {
		return padId;
	}
	
	public AdRequestParams getRequestParams() {
		return requestParams;
	}
	
	public String getResponseType() {
		return responseType;
	}
	
	public void setCachePeriod(int cachePeriod) {
		this.cachePeriod = cachePeriod;
	}
	
	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public static class AdRequestParams {
		private Map<String, String> map;
		
		public AdRequestParams() {
			map = Collections.synchronizedMap(new HashMap<String, String>());
		}
		
		public void addParam(String key, String value) {
			map.put(key, value);
		}
		
		/**
		 * Joins the values with commas, such as ["a","b","c"] into "a,b,c"; an empty list stores
		 * "". It replaces any earlier value for the key.
		 */
		public void addParam(String key, List<String> values) {
			String joined = "";
			boolean first = true;
			for(String value : values) {
				if(first) {
					joined += value;
					first = false;
				} else {
					joined += "," + value;
				}
			}
			Tracer.d(joined);
			map.put(key, joined);
		}
		
		public void addParams(Map<String, String> params) {
			map.putAll(params);
		}
		
		public void clear() {
			map.clear();
		}
		
		public Map<String, String> getRequestMap() {
			return map;
		}
	}
}
