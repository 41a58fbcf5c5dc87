package com.my.android.adman.parsers;

/**
 * The ad server may answer with its JSON inside an HTML page.
 */
public class FormatConverter {
	/**
	 * Text that does not start with a tag passes through. Otherwise the tags are dropped, the HTML
	 * entities of the page's text turned back into characters, and the JSON object taken out of it.
	 */
	public static String fromHTMLToJSON(String data) {
		if (!data.startsWith("<")) return data;
		String text = data.replaceAll("(?s)<!--.*?-->|<[^>]*>", "");
		text = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
		int start = text.indexOf('{');
		int end = text.lastIndexOf('}');
		return start >= 0 && end > start ? text.substring(start, end + 1) : text.trim();
	}
}
