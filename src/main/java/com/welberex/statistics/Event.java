/*
 * A serializable analytics event: name, timestamp, session id and a string parameter map. It can
 * carry a stored MD5 hash; when none is set, the hash is computed from the event's text form.
 */
package com.welberex.statistics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Event implements Serializable{
	
	private static final long serialVersionUID = -4203147168010325416L;
	private String name = "";
	private long timeStamp = 0;
	private Map<String, String> params = new HashMap<String, String>();
	private String sessionID = "";
	private String md5hash = "";
	
	public Event(String eventName, long timeStamp, String sessionID, Map<String, String> paramsMap) {
		this.name = eventName;
		this.timeStamp = timeStamp;
		this.sessionID = sessionID;
		// A null map keeps the empty default, so params starts out non-null.
		if (paramsMap != null) {
			this.params = paramsMap;
		}
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParams() {
		// Replaces a null map with an empty one, so toString and callers always get a map.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		return params;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	@Override
	public String toString() {
		// Yields text such as "START_SESSION, 1700, abc, {networkStatus=...}". getMd5Hash hashes
		// this text, so any field change changes the hash.
		return getName() + ", " + getTimeStamp() + ", " + getSessionID() + ", " + getParams().toString();
	}

	public String getSessionID() {
		return sessionID;
	}
	
	public String getMd5Hash(){
		// A stored hash wins. Otherwise the hash is recomputed from toString on every call and is
		// not cached.
		return md5hash.isEmpty() ? TextUtils.getMD5(toString()) : md5hash;
	}
	
	public void setMd5Hash(String md5){
		this.md5hash = md5;
	}
	
}
