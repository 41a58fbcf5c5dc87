package com.my.android.adman.net;

/**
 * The ad data request. It is not repeated by Sender: AdmanAdapter decides about a retry itself.
 */
public class AdRequest extends AbstractRequest {
	private String response;
	private String finalUrl;
	private String error;

	public AdRequest(String url) {
		super(url, 0);
	}

	@Override
	protected void onResponse(String response, String finalUrl) {
		this.response = response;
		this.finalUrl = finalUrl;
		error = null;
	}

	@Override
	protected void onFailure(String error) {
		this.error = error;
	}

	public String getResponse() {
		return response;
	}

	/** The URL the data finally came from, after redirects. */
	public String getFinalUrl() {
		return finalUrl;
	}

	public String getError() {
		return error;
	}
}
