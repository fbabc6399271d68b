package com.selraria.aptheme;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The host's side of the page: what a WebView was asked to load, and the WebView provider's parseResult. */
public class PageShadows {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so every call is kept in order, javascript: calls
            // included.
            loads.add(url);
            super.loadUrl(url);
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent intent) {
            // A null intent or missing data gives null, which the page receives as a cancelled
            // pick.
            return intent == null || intent.getData() == null ? null : new Uri[] {intent.getData()};
        }
    }

    /** Every address the WebView was asked to load, with the \\uXXXX escapes of javascript: calls read back. */
    static List<String> loads(WebView webView) {
        List<String> loads = new ArrayList<>();
        Pattern escape = Pattern.compile("\\\\u([0-9a-f]{4})");
        for (String url : ((RecordingWebView) Shadow.extract(webView)).loads) {
            Matcher m = escape.matcher(url);
            StringBuffer sb = new StringBuffer();
            while (m.find())
                m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
            loads.add(m.appendTail(sb).toString());
        }
        return loads;
    }

    /** A navigation that carries a packet, as the page sends its commands. */
    static String packetUrl(String xml) throws Exception {
        // The whole packet is URL-encoded into the path, with non-ASCII text as UTF-8.
        return "http://service.example/" + java.net.URLEncoder.encode(xml, "UTF-8");
    }
}
