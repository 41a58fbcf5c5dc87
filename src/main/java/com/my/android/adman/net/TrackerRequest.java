package com.my.android.adman.net;

/**
 * An event of the application tracker (install, install_referrer), repeated up to twice on failure.
 */
public class TrackerRequest extends AbstractRequest {
	public TrackerRequest(String url) {
		super(url, 2);
	}
}
