/*
 * Robolectric tests start ViewActivity with a page URL and drive its WebView clients by hand,
 * using PageShadows to record the URLs the view was asked to load. They check the page load and
 * setDroid call, packet commands that close or keep the activity, the close on an empty URL, and
 * the file-chooser round trip.
 */
package com.selraria.aptheme;

import static com.selraria.aptheme.PageShadows.loads;
import static com.selraria.aptheme.PageShadows.packetUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadows.RecordingWebView.class, PageShadows.ShadowFileChooserParams.class})
public class ViewActivityTest {

    // setup() runs create, start and resume, so the activity's startup logic has already acted on
    // the URL extra when the test reads it back.
    private static ViewActivity open(String url) {
        Intent intent = new Intent().putExtra(ViewActivity.OPEN_PAGE_URL, url);
        return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsUrlSetsDroidAndClosesOnCmd1() throws Exception {
        ViewActivity activity = open("http://service.example/room.php");
        WebView webView = activity.findViewById(R.id.view_act_webview);
        // Robolectric fetches no page, so onPageFinished is called directly; the test expects the
        // setDroid script to be loaded right after the page URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://service.example/room.php");
        assertEquals(List.of("http://service.example/room.php", "javascript:setDroid('1')"), loads(webView));

        // A CMD 2 packet must be intercepted (true) without finishing; only the CMD 1 packet below
        // is expected to close the activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                packetUrl("<PKT><GBN>9000</GBN><CMD>2</CMD></PKT>")));
        assertFalse(activity.isFinishing());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                packetUrl("<PKT><GBN>9000</GBN><CMD>1</CMD></PKT>"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUrlCloses() {
        assertTrue(open("").isFinishing());
    }

    @Test
    public void fileChooser_answersPageWithPickOrNull() {
        ViewActivity activity = open("http://service.example/room.php");
        WebView webView = activity.findViewById(R.id.view_act_webview);
        // A one-element array lets the lambda store each value the page callback receives.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.fromFile(new File("/sdcard/DCIM/photo.jpg"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled pick with no data must reach the callback as null, not as an empty array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }
}
