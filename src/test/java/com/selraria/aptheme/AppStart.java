package com.selraria.aptheme;

import static com.selraria.aptheme.MainActivityTest.waitFor;
import static com.selraria.aptheme.PageShadows.loads;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Not a test: the README's start command. Robolectric launches MainActivity as the launcher would,
 * with the stand-in chat server up; the page's part is a chat line sent once the service page has
 * finished. Prints what the page was given to load; the server prints the packets it relays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadows.RecordingWebView.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        // The activity's socket connects to port 8086, so the server must be listening before the
        // launch below.
        ChatServer server = new ChatServer(8086);
        new Thread(server).start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            WebView webView = activity.findViewById(R.id.main_act_webview);
            // The WebView turns visible only after the startup checks, including the store lookup,
            // are done.
            waitFor(() -> webView.getVisibility() == View.VISIBLE);

            // Finishing the service page makes the activity load setDroid and then the token
            // packet. Idling one second lets those delayed loads run.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://service.example/ap.php");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                    PageShadows.packetUrl("<PKT><GBN>10</GBN><TXT>안녕하세요</TXT></PKT>"));
            // The chat line goes out through the server and comes back as a JSRecv load. The wait
            // ends when the newest load holds the text.
            waitFor(() -> loads(webView).get(loads(webView).size() - 1).contains("안녕하세요"));

            for (String url : loads(webView))
                System.out.println("page: " + url);
        } finally {
            server.close();
        }
    }
}
