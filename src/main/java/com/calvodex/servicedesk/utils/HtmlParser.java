/*
 * Rewrites HTML bodies with jsoup for inline media. It turns img sources that point at the v3 API
 * or the inline image folder into bare paths, splits off their key tokens, and drops local images
 * outside the inline images directory. Other helpers remove v3 API images, convert inline URLs to
 * static ones for a path, grey out anchors whose href contains a URL, and extract plain text.
 * processInlineMediaUrls and fixImageUrls find elements through jsoup but edit the original string
 * by text replacement, so every occurrence of a matched source in the content changes, not only
 * the attribute.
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
     * Each call creates a new instance and stores it in the static field, so callers never share
     * one.
     */
    public static HtmlParser getInstance() throws Exception {
        parser = new HtmlParser();
        return parser;
    }

    /**
     * Returns the rewritten content and fills two caller-owned maps: inlineURLs maps each kept
     * image path to its video path (null when there is none), and imgSrcVsToken maps a path to the
     * key token removed from its query.
     */
    public String processInlineMediaUrls(String content, Map<String, String> inlineURLs, Map<String, String> imgSrcVsToken) throws Exception {
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");

        for (Element image : imageElements) {
            // Relative v3 API and inline image sources are kept, but anything under
            // /inlineimages/ze/ is left alone; absolute URLs give null here and are handled
            // further down.
            String imageSrc = (image.attr("src").startsWith("/api/v3/") || image.attr("src").startsWith("/inlineimages/")) && !image.attr("src").startsWith("/inlineimages/ze/") ? image.attr("src") : null;
            String videoSrc = (image.attr("data-video-id").startsWith("/api/v3/")) ? image.attr("data-video-id") : null;

            if (imageSrc != null && imageSrc.contains("?")) {
                String imageSrcCopy = imageSrc;
                // The token is everything after the first "=", e.g. "/api/v3/x/a.png?key=ab12"
                // gives token "ab12" and the path "/api/v3/x/a.png", which then replaces the full
                // source everywhere in content.
                String imgToken = imageSrc.substring(imageSrc.indexOf("=") + 1);
                imageSrc = imageSrc.replace(imageSrc.substring(imageSrc.indexOf("?")), "");
                content = content.replace(imageSrcCopy, imageSrc);
                imgSrcVsToken.put(imageSrc, imgToken);
            }

            if (videoSrc != null && videoSrc.contains("?")) {
                String videoSrcCopy = videoSrc;
                String videoToken = videoSrc.substring(videoSrc.indexOf("=") + 1);
                videoSrc = StringUtils.replace(videoSrc, videoSrc.substring(videoSrc.indexOf("?")), "");
                content = StringUtils.replace(content, videoSrcCopy, videoSrc);
                imgSrcVsToken.put(videoSrc, videoToken);
            }
            
            // Covers absolute URLs whose path is an inline image path; a relative source that
            // matched nothing above makes new URL throw, and that error is only logged.
            if (imageSrc == null && !image.attr("src").startsWith("/inlineimages/ze/")) {
                String imageURL = image.attr("src");
                String videoURL = image.attr("data-video-id");
                try {
                    URL url = new URL(imageURL);
                    if (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(url.getPath()).matches() || url.getPath().startsWith("/inlineimages/")) {
                    	content = content.replace(imageURL, url.getPath());
                        imageSrc = url.getPath();
                        if(url.getQuery() != null && url.getQuery().contains("key=")) {
                        	imgSrcVsToken.put(imageSrc, url.getQuery().substring(url.getQuery().indexOf("=") + 1));
                        }

                    }
                    // An img without data-video-id makes this throw after the image rewrite above
                    // has already been applied, so the SEVERE log does not mean the image was
                    // skipped.
                    URL url2 = new URL(videoURL);
                    if (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(url2.getPath()).matches()) {
                        content = StringUtils.replace(content, videoURL, url2.getPath());
                        videoSrc = url2.getPath();
                        if(url2.getQuery() != null && url2.getQuery().contains("key=")) {
                        	imgSrcVsToken.put(videoSrc, url2.getQuery().substring(url2.getQuery().indexOf("=") + 1));
                        }
                    }
                } catch (MalformedURLException exception) {
                    logger.log(Level.SEVERE, exception, () -> String.format("Unexpected error occurred in parsing the inline image url - %s", imageURL));
                }
            }

            if (imageSrc != null) {
                if (imageSrc.startsWith("/inlineimages/")) {
                    // The source is resolved relative to the process working directory one level
                    // up and must land inside the root's inlineimages folder after
                    // canonicalization, so "../" segments that escape it are rejected.
                    String inlineImagesPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath() + File.separator + "inlineimages" + File.separator;
                    String filePath = ".." + File.separator + imageSrc;
                    String fullPath = new File(filePath).getCanonicalPath();
                    // Drop images outside the inline images directory or without an allowed image extension
                    if (!fullPath.startsWith(inlineImagesPath) ||
                            (!filePath.endsWith(".gif") && !filePath.endsWith(".png") && !filePath.endsWith(".jpeg") && !filePath.endsWith(".jpg") && !filePath.endsWith(".bmp"))) {
                        // A rejected image has its source text removed from content and is not
                        // added to inlineURLs; the extension test is case-sensitive, so ".PNG" is
                        // rejected.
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
        // Tokens split from query strings are collected in a throwaway map and discarded.
        return processInlineMediaUrls(content, inlineURLs, new HashMap());
    }

    /**
     * Removes every img whose src is a v3 API path, written either as a relative path or as an
     * absolute URL.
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
                } catch (MalformedURLException ignored) {
                }
            }

            if (isV3APIURL) {
                image.remove();
                returnModifiedContent = true;
            }
        }

        // Re-serializes only when something was removed, which outputs jsoup's whole document with
        // newlines stripped; otherwise the input string comes back unchanged.
        if (returnModifiedContent) {
            content = htmlDoc.toString().replace("\n", "");
        }

        return content;
    }

    public String fixImageUrls(String content, String path) throws Exception {
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");

        logger.log(Level.FINE, "Source : {0}", new Object[]{content});

        for (Element image : imageElements) {

            String imageSrc = image.attr("src");

            if(imageSrc.indexOf("inline") > 0 && !(path != null && imageSrc.indexOf("/api/v3/") >= 0)){
                String correctedSrc = imageSrc.substring(imageSrc.indexOf("inline") - 1);
                content = content.replace(imageSrc, correctedSrc);
            }

            // Both branches test the original src value, not the trimmed one, so both rewrites can
            // apply to the same image.
            if(path != null && imageSrc.startsWith("/api/v3/")) {
                String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
                content = content.replace(imageSrc, imageUrl);
            } else if(path != null && imageSrc.indexOf("/api/v3/") > 0) {
                // Absolute v3 URLs are reduced to their path before conversion, and the full
                // original src text is then replaced literally through Pattern.quote.
                URL src = new URL(imageSrc);
                imageSrc = src.getPath();
                String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
                content = content.replaceAll(Pattern.quote(image.attr("src")), imageUrl);
            }

        }

        logger.log(Level.FINE, "Corrected : {0}", new Object[]{content});

        return content;
    }
    
    public String disableClickableActionForAnchorTag(String htmlContent, String hrefUrl) {
    	Document htmlDoc = Jsoup.parse(htmlContent);
        Elements links = htmlDoc.select("a[href]");
        
        for (Element link : links) {
            logger.log(Level.FINE, "Link : {0}", link);

            // Matching is a plain substring test, so any href containing hrefUrl anywhere is
            // disabled.
            if (link.attr("href").contains(hrefUrl)) {
                link.removeAttr("href");
                // New rules are appended to any existing style, e.g. "font-weight:bold;" becomes
                // "font-weight:bold;color:grey;text-decoration:underline;".
                StringBuilder attr = new StringBuilder(link.attr("style"));
                String colorAttr = "color:grey;";
                attr.append(colorAttr);
                String underline = "text-decoration:underline;";
                attr.append(underline);
                link.attr("style", attr.toString());
                logger.log(Level.FINE, "hrefurl modified Link : {0}", link);
            }
        }

        // Returns the whole parsed document, so a fragment comes back wrapped in html, head and
        // body elements.
        return htmlDoc.html();
    }
    
    public String getPlainTextFromHtml(String content) {
        return Jsoup.parse(content).text();
    }

}
