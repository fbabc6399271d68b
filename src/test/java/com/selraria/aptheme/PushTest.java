/*
 * Robolectric tests of the push path from FcmService into the rest of the app. One test saves a
 * token with onNewToken and sees the service page receive it in the GBN 17 packet. The other
 * delivers messages, sees NotiActivity started, sees it updated in place, and sees it finish after
 * 30 seconds.
 */
package com.selraria.aptheme;

import static com.selraria.aptheme.PageShadows.loads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadows.RecordingWebView.class})
public class PushTest {

    @Test
    public void newToken_reachesServicePage() {
        // setupService creates the service inside the test application, so the token is in
        // preferences before the activity launches and reads it.
        Robolectric.setupService(FcmService.class).onNewToken("token-42");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.main_act_webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://service.example/ap.php");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Index 2 comes after the service page and the setDroid call.
        assertEquals("javascript:JSRecv('<PKT><GBN>17</GBN><TOKEN>token-42</TOKEN></PKT>')", loads(webView).get(2));
    }

    @Test
    public void message_opensPopupUpdatesItAndClosesAfter30s() {
        FcmService service = Robolectric.setupService(FcmService.class);
        // The TIT value is what the popup shows as its text; the URL value is copied into the
        // packet as well.
        service.onMessageReceived(new RemoteMessage(Map.of("TIT", "새 메시지", "URL", "http://service.example/room.php")));

        // No popup is registered yet, so setMessage starts NotiActivity with a new-task intent
        // from the application context.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotiActivity.class.getName(), started.getComponent().getClassName());
        // The popup is built from that intent, and after setup the next message updates this popup
        // instead of starting another.
        NotiActivity popup = Robolectric.buildActivity(NotiActivity.class, started).setup().get();
        TextView text = popup.findViewById(R.id.act_noti_message);
        assertEquals("새 메시지", text.getText().toString());

        service.onMessageReceived(new RemoteMessage(Map.of("TIT", "두 번째 메시지")));
        // Idling the looper lets the popup apply the second message's text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("두 번째 메시지", text.getText().toString());
        assertFalse(popup.isFinishing());

        // Advancing the clock 30 seconds runs the popup's delayed close, which finishes it.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(popup.isFinishing());
    }
}
