package com.my.android.adman.resources;

import com.my.android.adman.Tracer;
import com.my.android.adman.net.AbstractRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The jQuery that the controller injects into the ad page, read from the org.webjars:jquery package.
 */
public class AdmanResources {
	private static final String WEBJAR = "META-INF/resources/webjars/jquery/";
	private static final String WEBJAR_PROPERTIES = "META-INF/maven/org.webjars/jquery/pom.properties";
	private static String jquery;

	public static synchronized String getJquery() {
		if (jquery == null) {
			ClassLoader loader = AdmanResources.class.getClassLoader();
			try {
				Properties properties = new Properties();
				InputStream in = loader.getResourceAsStream(WEBJAR_PROPERTIES);
				properties.load(in);
				in.close();
				jquery = AbstractRequest.readAll(loader.getResourceAsStream(WEBJAR + properties.getProperty("version") + "/jquery.min.js"));
			} catch (IOException | NullPointerException e) {
				Tracer.d("jquery not found");
				return "";
			}
		}
		return jquery;
	}
}
