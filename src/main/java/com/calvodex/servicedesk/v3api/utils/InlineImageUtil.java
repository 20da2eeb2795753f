package com.calvodex.servicedesk.v3api.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InlineImageUtil {
	/** v3 API path of an inline image or video; group 1 is its file path in the inlineimages folder (no "." or ".." parts); no "inline" in it, see HtmlParser.fixImageUrls. */
	public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("/api/v3/(?:images|videos)((?:/[\\w-]+(?:\\.[\\w-]+)*)+)");
	private static final InlineImageUtil INSTANCE = new InlineImageUtil();

	public static InlineImageUtil getInstance() {
		return INSTANCE;
	}

	/** path + "/inlineimages/..." for a v3 API inline-image path (its query dropped); any other src comes back as it is. */
	public String convertAPIToStaticUrl(String src, String path) {
		Matcher m = INLINE_IMAGE_URL_PATTERN.matcher(src.split("\\?")[0]);
		return m.matches() ? path + "/inlineimages" + m.group(1) : src;
	}
}
