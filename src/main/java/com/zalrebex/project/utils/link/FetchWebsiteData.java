/*
 * Fetches a page on the executor from MainApplication.Companion.getMainExecutor() and fills a
 * SourceContent from it, after calling the callback's onPre on the caller's thread. The callback's
 * onPos runs on that executor. Any exception before the content object is created yields
 * onPos(null, true) after logging. Otherwise onPos gets the content and false. Titles and
 * descriptions come from og: meta tags first, then from the page title and the description meta
 * tag.
 */
package com.zalrebex.project.utils.link;

import android.net.Uri;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.utils.Log;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads a web page in the background for a link preview: its og: or plain title and description,
 * and its og:image followed by the page's other images.
 */
public class FetchWebsiteData {
    private static final String TAG = FetchWebsiteData.class.getCanonicalName();

    public void makePreview(final LinkPreviewCallback callback, final String url) {
        callback.onPre();
        MainApplication.Companion.getMainExecutor().execute(() -> {
            SourceContent content = null;
            try {
                String address = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
                Connection.Response response = Jsoup.connect(address).followRedirects(true).execute();
                Document doc = response.parse();
                content = new SourceContent();
                content.url = address;
                // finalUrl is the address after redirects, and the host and base are taken from
                // it. A URL without a host gives an empty cannonicalUrl and a baseUrl of just the
                // scheme and "://".
                content.finalUrl = response.url().toString();
                Uri finalUri = Uri.parse(content.finalUrl);
                content.cannonicalUrl = finalUri.getHost() != null ? finalUri.getHost() : "";
                content.baseUrl = finalUri.getScheme() + "://" + content.cannonicalUrl;
                content.title = meta(doc, "og:title", doc.title());
                content.description = meta(doc, "og:description", doc.select("meta[name=description]").attr("content"));
                String ogImage = meta(doc, "og:image", "");
                // The og:image, when present, goes in first so it leads the list. The img src
                // values follow exactly as written in the page.
                if (!ogImage.isEmpty()) {
                    content.images.add(ogImage);
                }
                for (Element img : doc.select("img[src]")) {
                    content.images.add(img.attr("src"));
                }
            } catch (Exception e) {
                Log.e(TAG, "no preview for " + url + ": " + e.getMessage());
            }
            // content stays null only when an exception came before it was created. A later
            // exception still delivers the partly filled content with isNull false.
            callback.onPos(content, content == null);
        });
    }

    private static String meta(Document doc, String property, String fallback) {
        // attr on an empty selection returns an empty string, so a missing tag falls through to
        // the fallback, and a null fallback becomes "".
        String value = doc.select("meta[property=" + property + "]").attr("content");
        return value.isEmpty() ? (fallback != null ? fallback : "") : value;
    }
}
