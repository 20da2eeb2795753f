/*
 * Rewrites image and video references in HTML content, using jsoup to locate tags.
 * processInlineMediaUrls shortens inline media URLs to their paths and records each kept image
 * path with its paired video path. It also records any query token and blanks inline-image paths
 * that fail a folder and extension check. processInlineMediaUrls and fixImageUrls read attributes
 * from the parsed tree but edit the content string. removeImageAPIURLs and
 * disableClickableActionForAnchorTag edit the tree and return it serialized.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

    private static Logger logger = Logger.getLogger(HtmlParser.class.getName());
    private static HtmlParser parser = null;

    /**
     * Builds a new parser on every call and stores it in the static field.
     */
    public static HtmlParser getInstance() throws Exception {
        parser = new HtmlParser();
        return parser;
    }
    
    /**
     * Fills the caller's maps in place: inlineURLs maps each kept image path to its video path,
     * which may be null, and imgSrcVsToken maps each path to its token.
     */
    public String processInlineMediaUrls(String content, Map<String, String> inlineURLs, Map<String, String> imgSrcVsToken) throws Exception {
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for (Element image : imageElements) {
            // Only a relative /api/v3/ or /inlineimages/ source, other than /inlineimages/ze/, is
            // kept here. Absolute URLs give null and go to the URL-parsing branch below.
            String imageSrc = (!image.attr("src").startsWith("/api/v3/") && !image.attr("src").startsWith("/inlineimages/")) || image.attr("src").startsWith("/inlineimages/ze/") ? null : image.attr("src");
            String videoSrc = image.attr("data-video-id").startsWith("/api/v3/") ? image.attr("data-video-id") : null;
            if (imageSrc != null && imageSrc.contains("?")) {
                String imageSrcCopy = imageSrc;
                // Example: /api/v3/x/img.png?key=abc gives token abc and source /api/v3/x/img.png.
                // The token is everything after the first '=', and String.replace rewrites every
                // occurrence in content.
                String imgToken = imageSrc.substring(imageSrc.indexOf("=") + 1);
                imageSrc = imageSrc.replace(imageSrc.substring(imageSrc.indexOf("?")), "");
                content = content.replace(imageSrcCopy, imageSrc);
                imgSrcVsToken.put(imageSrc, imgToken);
            }
            // The same split is applied to data-video-id, and its token goes into the same map.
            if (videoSrc != null && videoSrc.contains("?")) {
                String videoSrcCopy = videoSrc;
                String videoToken = videoSrc.substring(videoSrc.indexOf("=") + 1);
                videoSrc = StringUtils.replace(videoSrc, videoSrc.substring(videoSrc.indexOf("?")), "");
                content = StringUtils.replace(content, videoSrcCopy, videoSrc);
                imgSrcVsToken.put(videoSrc, videoToken);
            }
            if (imageSrc == null && !image.attr("src").startsWith("/inlineimages/ze/")) {
                String imageURL = image.attr("src");
                String videoURL = image.attr("data-video-id");
                try {
                    URL url = new URL(imageURL);
                    // A URL from any other host or path leaves imageSrc null, so the tag is not
                    // recorded.
                    if (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(url.getPath()).matches() || url.getPath().startsWith("/inlineimages/")) {
                        content = content.replace(imageURL, url.getPath());
                        imageSrc = url.getPath();
                        if (url.getQuery() != null && url.getQuery().contains("key=")) {
                            // The token is read only when the query has "key=", and it is taken
                            // after that "key=".
                            imgSrcVsToken.put(imageSrc, url.getQuery().substring(url.getQuery().indexOf("key=") + 4));
                        }
                    }
                    // The video URL is checked only against the pattern. It is reached only if the
                    // image URL parsed, since a malformed image URL jumps straight to the catch.
                    if (StringUtils.isNotEmpty(videoURL)) {
                        URL url2 = new URL(videoURL);
                        if (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(url2.getPath()).matches()) {
                            content = StringUtils.replace(content, videoURL, url2.getPath());
                            videoSrc = url2.getPath();
                            if (url2.getQuery() != null && url2.getQuery().contains("key=")) {
                                imgSrcVsToken.put(videoSrc, url2.getQuery().substring(url2.getQuery().indexOf("key=") + 4));
                            }
                        }
                    }
                } catch (MalformedURLException exception) {
                    logger.log(Level.SEVERE, () -> String.format("Unexpected error occurred in parsing the inline image url - %s", imageURL));
                    if (StringUtils.isNotEmpty(videoURL)) {
                        logger.log(Level.SEVERE, () -> String.format("Unexpected error occurred in parsing the inline video url - %s", videoURL));
                    }
                }
            }
            if (imageSrc != null) {
                // The path is resolved as ".." plus the path against the process working directory
                // and must canonicalize inside the root's inlineimages folder with a listed
                // extension. Example: with root /opt/sd and working directory /opt/sd/bin,
                // /inlineimages/a.png passes, while /inlineimages/../conf/x.png resolves to
                // /opt/sd/conf/x.png and is blanked out and skipped.
                if (imageSrc.startsWith("/inlineimages/")) {
                    String INLINE_IMAGES_FOLDER = File.separator + "inlineimages" + File.separator;
                    String inlineImagesPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath() + INLINE_IMAGES_FOLDER;
                    String filePath = ".." + File.separator + imageSrc;
                    String fullPath = new File(filePath).getCanonicalPath();
                    if (!fullPath.startsWith(inlineImagesPath) || (!filePath.endsWith(".gif") && !filePath.endsWith(".png") && !filePath.endsWith(".jpeg") && !filePath.endsWith(".jpg") && !filePath.endsWith(".bmp"))) {
                        content = content.replace(imageSrc, "");
                        continue;
                    }
                }
                inlineURLs.put(imageSrc, videoSrc);
            }
        }

        return content;
    }

    public String processInlineMediaUrls(String content, Map<String, String> inlineURLs) throws Exception {
       return processInlineMediaUrls(content, inlineURLs, new HashMap<>());

    }

    /**
     * Removes img tags whose source is /api/v3/, either relative or as an absolute URL's path; an
     * unparseable source counts as non-API. Content is returned untouched unless a tag was
     * removed. In that case the whole serialized document is returned with newlines stripped.
     */
    public String removeImageAPIURLs(String content) {
        boolean returnModifiedContent = false;
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for (Element image : imageElements) {
            boolean isV3APIURL = image.attr("src").startsWith("/api/v3/");
            if (!isV3APIURL) {
                try {
                    URL uri = new URL(image.attr("src"));
                    String path = uri.getPath();
                    if (path.startsWith("/api/v3/")) {
                        isV3APIURL = true;
                    }
                } catch (MalformedURLException ex) {
                }
            }
            if (isV3APIURL) {
                image.remove();
                returnModifiedContent = true;
            }
        }
        if (returnModifiedContent) {
            content = htmlDoc.toString().replace("\n", "");
        }

        return content;
    }
	
	public String fixImageUrls(String content, String path) throws Exception
	{
		Document htmlDoc = Jsoup.parse(content);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		logger.log(Level.FINE, "Source : {0}", new Object[]{content});
        for (Element image : imageElements)
        {
			String imageSrc = image.attr("src");
			if(imageSrc.indexOf("inline")>0)
			{
				String correctedSrc = imageSrc.substring(imageSrc.indexOf("inline") - 1);
				content = content.replaceAll(Pattern.quote(imageSrc), correctedSrc);
			}
			if(path !=null)
			{
				if(imageSrc.startsWith("/api/v3/"))
				{
					String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
					content = content.replaceAll(Pattern.quote(imageSrc), imageUrl);
				}
				else if(imageSrc.indexOf("/api/v3/")>0)
				{
					// A source containing /api/v3/ that is not a valid URL throws
					// MalformedURLException out of this method.
					URL src = new URL(imageSrc);
					imageSrc = src.getPath();
					String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
					content = content.replaceAll(Pattern.quote(image.attr("src")), imageUrl);
				}
			}

		}
		logger.log(Level.FINE, "Corrected : {0}", new Object[]{content});

		return content;
	}

    /**
     * Strips href from each link whose href contains hrefUrl and appends grey, underlined styling
     * to its existing style, so it still looks like a link but cannot be followed.
     */
    public String disableClickableActionForAnchorTag(String htmlContent, String hrefUrl) {
        Document htmlDoc = Jsoup.parse(htmlContent);
        Elements links = htmlDoc.select("a[href]");
        for (Element link : links) {
            logger.log(Level.FINE, "Link : {0}", link);
            if (link.attr("href").contains(hrefUrl)) {
                link.removeAttr("href");
                StringBuilder attr = new StringBuilder(link.attr("style"));
                attr.append("color:grey;");
                attr.append("text-decoration:underline;");
                link.attr("style", attr.toString());
                logger.log(Level.FINE, "hrefurl modified Link : {0}", link);

            }

        }
        return htmlDoc.html();
    }

    public String getPlainTextFromHtml(String content) {
        Document htmlDoc = Jsoup.parse(content);
        return htmlDoc.text();
    }
}
