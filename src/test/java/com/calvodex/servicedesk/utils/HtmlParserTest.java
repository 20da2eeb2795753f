/*
 * Feeds small HTML strings to HtmlParser and checks the rewritten markup and what it records.
 * Inline media URLs lose their key query and are collected with their tokens, and unsafe or
 * wrongly typed image paths are blanked. API image links are removed or turned into static
 * inlineimages URLs, matching anchors lose their href, and plain text is extracted.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class HtmlParserTest {
	/**
	 * TreeMaps print in key order, which the string comparisons rely on; JUnit makes a new
	 * instance, so new maps, for each test.
	 */
	private final Map<String, String> urls = new TreeMap<>(), tokens = new TreeMap<>();
	private final HtmlParser p = new HtmlParser();

	@Test
	public void tokensPerSource() throws Exception {
		assertEquals("<img src='/api/v3/images/t' data-video-id='/api/v3/videos/v'>",
				p.processInlineMediaUrls("<img src='/api/v3/images/t?key=a' data-video-id='/api/v3/videos/v?key=b'>", urls, tokens));
		// urls maps each image path to the video path on the same tag, and tokens maps each path
		// to the key removed from it.
		assertEquals("{/api/v3/images/t=/api/v3/videos/v}{/api/v3/images/t=a, /api/v3/videos/v=b}", "" + urls + tokens);
	}

	@Test
	public void escapesAndWrongExtensionsStripped() throws Exception {
		// The path with .. and the .txt file are blanked; only a.png is expected to be recorded,
		// though ze/b.png stays in the markup.
		assertEquals("<img src='/inlineimages/a.png'><img src=''><img src=''><img src='/inlineimages/ze/b.png'>", p.processInlineMediaUrls(
				"<img src='/inlineimages/a.png'><img src='/inlineimages/../a.png'><img src='/inlineimages/a.txt'><img src='/inlineimages/ze/b.png'>", urls));
		assertEquals("[/inlineimages/a.png]", urls.keySet().toString());
	}

	@Test
	public void absoluteUrlsReducedToPaths() throws Exception {
		assertEquals("<img src='/api/v3/images/a' data-video-id='/api/v3/videos/v'><img src='http://o/p'><img src='x'>", p.processInlineMediaUrls(
				"<img src='http://h/api/v3/images/a?key=k' data-video-id='http://h/api/v3/videos/v?key=w'><img src='http://o/p'><img src='x'>", urls, tokens));
		assertEquals("{/api/v3/images/a=/api/v3/videos/v}{/api/v3/images/a=k, /api/v3/videos/v=w}", "" + urls + tokens);
	}

	@Test
	public void apiImagesRemoved() {
		// Output comes back as a whole document with double-quoted attributes, whereas input with
		// no API image is returned as given.
		assertEquals("<html> <head></head> <body>  <img src=\"/b\"> </body></html>",
				p.removeImageAPIURLs("<img src='/api/v3/images/a'><img src='http://h/api/v3/x'><img src='/b'>"));
		assertEquals("<b>x</b>", p.removeImageAPIURLs("<b>x</b>"));
	}

	@Test
	public void apiImagesToStaticUrls() throws Exception {
		String html = "<img src='/api/v3/images/a?key=k'><img src='http://h/api/v3/images/b'><img src='http://h/sd/inlineimages/c'>";
		assertEquals("<img src='http://s/inlineimages/a'><img src='http://s/inlineimages/b'><img src='/inlineimages/c'>", p.fixImageUrls(html, "http://s"));
		assertEquals(html.replace("http://h/sd", ""), p.fixImageUrls(html, null));
	}

	@Test
	public void linksDisabledAndStyled() {
		// The html, head and body wrappers are stripped before comparing; the grey underline style
		// is appended after the existing one.
		assertEquals("<a style=\"color:red;color:grey;text-decoration:underline;\">x</a><a href=\"/b\">y</a>", p.disableClickableActionForAnchorTag(
				"<a href='/a.do?id=1' style='color:red;'>x</a><a href='/b'>y</a>", "a.do").replaceAll("\\s*</?(html|head|body)>\\s*", ""));
	}

	@Test
	public void plainText() {
		assertEquals("Hi there", p.getPlainTextFromHtml("<p>Hi <b>there</b></p>"));
	}
}
