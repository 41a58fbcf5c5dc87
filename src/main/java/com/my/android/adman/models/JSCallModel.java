/*
 * Represents a call passed between a web page and the app. parseCall turns a URL that starts with
 * FROM_JS_PREFIX into a type and a list of string parameters. getArrayParams then copies a chosen
 * range of those parameters into an array.
 */
package com.my.android.adman.models;

import java.util.ArrayList;
import java.util.Arrays;

public class JSCallModel {

	public static final String FROM_JS_PREFIX = "adman://";
	public static final String TO_JS_PREFIX = "javascript:admanHandler";

	private String type;
	private ArrayList<String> params;
	
	public JSCallModel(String type) {
		this.type = type;		
	}

	public JSCallModel(String type, ArrayList<String> params) {
		this(type);
		this.params = params;
	}
	
	public JSCallModel(String type, String param) {
		this(type);
		
		params = new ArrayList<String>();
		params.add(param);
	}
	
	public JSCallModel(String type, String param1, String param2) {
		this(type);
		
		params = new ArrayList<String>();
		params.add(param1);
		params.add(param2);
	}
	
	public static boolean isJSCall(String url) {
		return url.startsWith(FROM_JS_PREFIX);
	}
	
	public static JSCallModel parseCall(String url) {
		JSCallModel jsCall = null;
		
		if(isJSCall(url)) {				
			String params = url.substring(FROM_JS_PREFIX.length());			
			
			String[] paramsArray = params.split(",");
			
			// Wrapped in a new ArrayList because the Arrays.asList view has a fixed size and the
			// remove call below would throw.
			ArrayList<String> paramsList = new ArrayList<String>(Arrays.asList(paramsArray));
			
			String type = paramsList.remove(0);
			
			jsCall = new JSCallModel(type, paramsList);
		}
		
		return jsCall;
	}
	
	/**
	 * from below 0 becomes 0; to that is negative or past the end becomes the end. Returns null
	 * rather than an empty array when the range is empty. Example: 3 params with (1, -1) returns
	 * elements 1 and 2.
	 */
	public String[] getArrayParams(int from, int to) {
		String[] paramsArray = null;
		int paramsCount = params.size();
		
		if(from < 0) {
			from = 0;
		}	

		if(to < 0 || to > paramsCount) {
			to = paramsCount;
		}
		
		if(to > from) {
			paramsArray = new String[to - from];
			
			for(int ii = from, jj = 0; ii < to; ii++, jj++) {
				paramsArray[jj] = params.get(ii);
			}
		}
		
		return paramsArray;
	}

	public ArrayList<String> getParams() {
		return params;
	}

	public String getType() {
		return type;
	}
}
