/*
 * Asks the Flurry rewards Installs endpoint about this device, using its Android ID as UDID, and
 * hands the results to a GameView's native layer. It passes on the server time, read from the
 * response Date header, and every install timestamp in the XML body in ascending order, then calls
 * nativeOnRewardComplete. The threaded entry points lock on the view, so native callbacks from
 * these threads do not interleave. flurryTime caches the server time; 0 means it has not been
 * obtained.
 */
package com.welberex;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FlurryRewardAPI {
	
	
	private String apiAccessCode;
	private String apiKey;
	private Context context;
	private long flurryTime;
	/**
	 * Matches the HTTP Date header layout; Locale.ENGLISH keeps day and month names parseable
	 * whatever the device locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
	private final String LOG_TAG = "FlurryRewardAPI";
	
	
	public FlurryRewardAPI (Context context, String apiAccessCode, String apiKey) {
		this.context = context;
		this.apiAccessCode = apiAccessCode;
		this.apiKey = apiKey;
		this.flurryTime = 0;
	}
	
	public void RequestRewardsInThread(final GameView view, final long lastInstallTime) {
		
		Thread thread = new Thread() {
			public void run() {
				synchronized (view) {
					RequestRewards(view, lastInstallTime);
				}
			};
		};
		thread.start();
		
	}
	
	public void RequestFlurryTimeInThread(final GameView view) {
		
		// No request is made once a server time is cached. A failed fetch leaves 0, which is still
		// passed to the view, and a later call tries again.
		if (flurryTime == 0) {
			Thread thread = new Thread() {
				public void run() {
					synchronized (view) {
						
						// Passing null makes getFlurryTime send its own request.
						flurryTime = getFlurryTime(null);
						view.nativeOnReward(flurryTime);
					}
				};
			};
			thread.start();
		}
		
	}
	
	/**
	 * The access code, key and Android ID are concatenated into the query string without encoding,
	 * and the response is requested as XML.
	 */
	private HttpGet getFlurryRequest() {
		String apiCallUrl = "https://api.flurry.com/rewards/Installs?" + "apiAccessCode="
				+ apiAccessCode + "&apiKey=" + apiKey + "&UDID="
				+ getUdId() + "&phoneIdPrefix=AND";
		
		HttpGet httpGet = new HttpGet(apiCallUrl);
		httpGet.addHeader("Accept", "application/xml");
		return httpGet;
	}
	
	/**
	 * Parses the first non-null Date header into epoch milliseconds. Any failure, including a
	 * missing header that leaves strDate null, is printed and gives 0.
	 */
	private long getFlurryTime(HttpResponse httpResponse) {
		
		long res = 0;
		
		try {
			if (httpResponse == null) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = getFlurryRequest();
				httpResponse = httpClient.execute(httpGet);
			}
			
			HeaderIterator headerIter = 
				httpResponse.headerIterator("Date");
			
			String strDate = null;
			while (headerIter.hasNext()) {
				Header header = headerIter.nextHeader();
				if (header != null) {
					strDate = header.getValue();
					break;
				}
			}
			
			Date date = dateFormat.parse(strDate);
			res = date.getTime();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	
	/**
	 * Sends the request and, when lastInstallTime is 0 and no time is cached, takes the server
	 * time from the same response. It then parses the install timestamps and sorts them. When
	 * lastInstallTime is 0 the server time goes to the view before them. The finally block shuts
	 * the client down and always calls nativeOnRewardComplete, even after a network error.
	 */
	public void RequestRewards(GameView view, long lastInstallTime) {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = getFlurryRequest();
		
		Log.d(LOG_TAG, httpGet.getRequestLine().toString());
		
		
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
			
			if (lastInstallTime == 0 && flurryTime == 0) {	
				flurryTime = getFlurryTime(httpResponse);
			}
			
			Log.d(LOG_TAG, httpResponse.getStatusLine().toString());
			
			FlurryResponseHandler responseHandler = new FlurryResponseHandler();
			try {
				Xml.parse(httpResponse.getEntity().getContent(), Xml.Encoding.UTF_8, responseHandler);
				ArrayList<Long> timeStamps = responseHandler.getInstallsTimeStamps();
				
				Collections.sort(timeStamps);
				
				if (lastInstallTime == 0) {	
					view.nativeOnReward(flurryTime);
				}
				
				for (Long timeStamp : timeStamps) {
					Log.d(LOG_TAG, "<-----------Install time stamp--------------->: " + timeStamp);
					view.nativeOnReward(timeStamp);
				}
			
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "Http request error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Http request error");
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
			view.nativeOnRewardComplete();
		}
 		
	}
	
	private String getUdId() {
		
		ContentResolver contentResolver = context.getContentResolver();
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		
	}
	
	/**
	 * SAX handler collecting the text of every installTimestamp element, matched
	 * case-insensitively by local name, as a long.
	 */
	private class FlurryResponseHandler extends DefaultHandler {
		
		private final String TAG_NAME_INSTALL = "installTimestamp";
		private ArrayList<Long> installTimeStamps = new ArrayList<Long>();
		private String tagContent;
		
		@Override
		public void startElement(String uri, String localName,
				String qName, Attributes attributes) {
			
			
			if (localName.equalsIgnoreCase(TAG_NAME_INSTALL)) {
				// A matching start tag resets the buffer; SAX may deliver the text in several
				// chunks, so characters appends to it.
				tagContent = new String();
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// The buffer is null outside a matching element, so other text is ignored.
			if (tagContent != null) {
				tagContent += String.copyValueOf(ch, start, length);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equalsIgnoreCase(TAG_NAME_INSTALL)) {
				// Text that is not a number throws NumberFormatException, which none of
				// RequestRewards' catches take, though its finally block still runs.
				installTimeStamps.add(Long.parseLong(tagContent.trim()));
				tagContent = null;
			}
		}
		
		public ArrayList<Long> getInstallsTimeStamps() {
			return installTimeStamps;
		}
		
	}

}
