/*
 * Robolectric tests of MainActivity end to end. The page side is driven through the WebView's
 * client callbacks using packet URLs. The chat side is a real ServerSocket on loopback port 8086,
 * and WebView loads are read back through PageShadows. Each test binds the port, launches the
 * activity as the launcher would, and then checks loads, started intents, preferences, dialogs and
 * socket connections. Main-looper work runs only when a test idles the looper or advances its
 * clock, which lets the reconnect delay be stepped through second by second.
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
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selraria.aptheme.util.MarketVersionChecker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = {PageShadows.RecordingWebView.class, PageShadows.ShadowFileChooserParams.class})
public class MainActivityTest {
    // The first address the activity loads when online, and the page whose finish triggers
    // setDroid and the token packet.
    private static final String AP_PHP = "https://service.example/ap.php";

    private ServerSocket chatServer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void openChatServer() throws Exception {
        // The port is bound before any launch so the activity's connection lands here; tests that
        // need the server absent close it first.
        chatServer = listen();
    }

    @After
    public void close() throws Exception {
        chatServer.close();
        // Cleared so that a store address set by one test cannot leak into the next.
        System.clearProperty(MarketVersionChecker.STORE_URL_PROPERTY);
    }

    private static ServerSocket listen() throws Exception {
        ServerSocket server = new ServerSocket();
        // Address reuse lets each test rebind 8086 right after the previous test closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8086));
        // accept waits at most 5 seconds, so a connection that never comes fails the test instead
        // of hanging it.
        server.setSoTimeout(5000);
        return server;
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the activity through its start-up lifecycle with the launcher intent as its
        // starting intent.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_act_webview);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and runs due main-looper work between
        // checks so results posted from background threads get delivered. The final assert fails
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private WebViewClient page() {
        return shadowOf(webView).getWebViewClient();
    }

    private boolean command(String fields) throws Exception {
        // Wraps the fields in a GBN 9000 packet, the kind these tests send as page commands with a
        // CMD field and its arguments.
        return page().shouldOverrideUrlLoading(webView, packetUrl("<PKT><GBN>9000</GBN>" + fields + "</PKT>"));
    }

    private void assertNoConnection() throws Exception {
        // A 300 ms timeout keeps the no-connection check short; the finally restores 5 seconds for
        // later accepts.
        chatServer.setSoTimeout(300);
        try {
            chatServer.accept();
            throw new AssertionError("unexpected connection to the chat server");
        } catch (SocketTimeoutException expected) {
        } finally {
            chatServer.setSoTimeout(5000);
        }
    }

    // True once a delayed message (the reconnect) waits; messages already due do not count.
    private static boolean reconnectScheduled() {
        // The next task time is compared with the looper clock, so only a delayed post such as the
        // reconnect counts, not work that is already due.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
    }

    private static String read(Socket socket, String until) throws Exception {
        StringBuilder received = new StringBuilder();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[256];
        // Appends chunks decoded as UTF-8 until the marker appears or the stream ends, then
        // returns everything read so far.
        while (!received.toString().contains(until)) {
            int n = in.read(buffer);
            if (n < 0)
                break;
            received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return received.toString();
    }

    @Test
    public void startOnline_loadsServicePageConnectsAndChecksStore() throws Exception {
        launch();
        // When online, the activity connects to the chat port as soon as it launches.
        assertTrue(chatServer.accept().isConnected());
        assertEquals(AP_PHP, loads(webView).get(0));
        // The store is unreachable here (its host does not resolve): no dialog, the page is shown.
        waitFor(() -> webView.getVisibility() == View.VISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startOffline_showsNetworkPageWithoutSocket() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes MainApp.isNetworkAvailable return false.
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        // Offline, the activity shows the bundled network page instead of the service page and
        // opens no socket.
        assertEquals("file:///android_asset/network.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNoConnection();
    }

    @Test
    public void socket_relaysPacketsBothWays() throws Exception {
        launch();
        Socket server = chatServer.accept();

        // true means the client consumes the packet URL instead of letting the WebView navigate to
        // it.
        assertTrue(page().shouldOverrideUrlLoading(webView, packetUrl("<PKT><GBN>10</GBN><TXT>안녕</TXT></PKT>")));
        shadowOf(Looper.getMainLooper()).idle();
        // Outgoing packets are framed as the XML, then CRLF, then a NUL byte; reading up to the
        // NUL collects one whole frame.
        assertTrue(read(server, "\0").contains("<PKT><GBN>10</GBN><TXT>안녕</TXT></PKT>\r\n\0"));

        OutputStream out = server.getOutputStream();
        byte[] split = "<PKT><GBN>10</GBN><TXT>둘로 나뉜</TXT></PKT>\r\n\0".getBytes(StandardCharsets.UTF_8);
        // Two frames in a single write test that the receiver splits a buffer that holds several
        // packets.
        out.write("<PKT><GBN>10</GBN><TXT>one</TXT></PKT>\r\n\0<PKT><GBN>10</GBN><TXT>two</TXT></PKT>\r\n\0".getBytes(StandardCharsets.UTF_8));
        out.flush();
        Thread.sleep(200);
        // The third frame arrives in two writes 200 ms apart. The header is 23 bytes, so byte 25
        // falls inside the first three-byte character, and the receiver must hold the partial
        // frame until its NUL arrives.
        out.write(split, 0, 25);
        out.flush();
        Thread.sleep(200);
        out.write(split, 25, split.length - 25);
        out.flush();

        waitFor(() -> loads(webView).size() >= 4);
        List<String> loads = loads(webView);
        // Each received frame reaches the page as a JSRecv call with its CRLF and NUL removed;
        // index 0 is the service page itself.
        assertEquals("javascript:JSRecv('<PKT><GBN>10</GBN><TXT>one</TXT></PKT>')", loads.get(1));
        assertEquals("javascript:JSRecv('<PKT><GBN>10</GBN><TXT>two</TXT></PKT>')", loads.get(2));
        assertEquals("javascript:JSRecv('<PKT><GBN>10</GBN><TXT>둘로 나뉜</TXT></PKT>')", loads.get(3));
    }

    @Test
    public void socket_reconnectsFifteenSecondsAfterFailureOrClose() throws Exception {
        // With the port closed the first connection attempt fails, which must leave a reconnect
        // scheduled.
        chatServer.close();
        launch();
        waitFor(MainActivityTest::reconnectScheduled);

        chatServer = listen();
        // At 14 seconds nothing has connected yet; one more second reaches the 15-second delay and
        // the activity connects.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNoConnection();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Socket server = chatServer.accept();

        // The server ends the connection normally: the app reconnects as well.
        server.close();
        waitFor(MainActivityTest::reconnectScheduled);
        // Advancing the full 15 seconds runs the delayed reconnect.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(chatServer.accept().isConnected());
    }

    @Test
    public void pageCommands_actByCmd() throws Exception {
        launch();
        // setCanGoBack makes CMD 1 take the goBack path rather than any other back behaviour.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(command("<CMD>1</CMD>"));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // CMD 20 starts ViewActivity and passes the URL in the open_page_url extra.
        command("<CMD>20</CMD><URL>http://service.example/room.php</URL>");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("http://service.example/room.php", view.getStringExtra("open_page_url"));

        // CMD 22, 27, 28 and 32 store their VALUE as a string under the notification, sound,
        // vibrate and popup settings respectively.
        command("<CMD>22</CMD><VALUE>1</VALUE>");
        command("<CMD>27</CMD><VALUE>0</VALUE>");
        command("<CMD>28</CMD><VALUE>1</VALUE>");
        command("<CMD>32</CMD><VALUE>0</VALUE>");
        android.content.SharedPreferences prefs = ((MainApp) activity.getApplication()).getPrefs();
        assertEquals("1", prefs.getString(Defines.CFG_NOTIFICATION, null));
        assertEquals("0", prefs.getString(Defines.CFG_SOUND, null));
        assertEquals("1", prefs.getString(Defines.CFG_VIBRATE, null));
        assertEquals("0", prefs.getString(Defines.CFG_SHOW_POPUP, null));

        // CMD 23 hands the URL to an outside ACTION_VIEW activity.
        command("<CMD>23</CMD><URL>http://other.example/</URL>");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://other.example/"), browser.getData());

        // CMD 6 loads the URL in the same WebView.
        command("<CMD>6</CMD><URL>http://service.example/notice.php</URL>");
        assertEquals("http://service.example/notice.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void servicePageFinished_setsDroidAndSendsToken() throws Exception {
        launch();
        // Finishing the service page makes the activity call setDroid('1') and then send a GBN 17
        // packet with the stored token; with no token stored it reads as -.
        page().onPageFinished(webView, AP_PHP);
        // Runs the main looper for up to one second so both loads take place.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> loads = loads(webView);
        assertEquals("javascript:setDroid('1')", loads.get(1));
        assertEquals("javascript:JSRecv('<PKT><GBN>17</GBN><TOKEN>-</TOKEN></PKT>')", loads.get(2));
    }

    @Test
    public void backKey_dependsOnPage() throws Exception {
        launch();
        // On the service page, back asks for confirmation. The negative button keeps the app open
        // and loads the service page again, so it appears twice.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AP_PHP, AP_PHP), loads(webView));

        command("<CMD>6</CMD><URL>http://service.example/room.php</URL>");
        // From any other page, back returns to the service page.
        activity.onBackPressed();
        assertEquals(AP_PHP, shadowOf(webView).getLastLoadedUrl());

        command("<CMD>6</CMD><URL>http://service.example/login.php</URL>");
        // On the login page the first back press only shows a toast; the second finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.app_finish_double_touch), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroy_clearsBadgeAndDropsSocket() throws Exception {
        launch();
        Socket server = chatServer.accept();
        // Destroy broadcasts a badge count of 0 and closes the socket, so the server reads end of
        // stream as -1. No reconnect follows, so nothing connects even 15 seconds later.
        controller.pause().stop().destroy();

        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        server.setSoTimeout(5000);
        assertEquals(-1, server.getInputStream().read());

        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNoConnection();
    }

    @Test
    public void fileChooser_answersPageWithPickOrNull() throws Exception {
        launch();
        // A one-element array lets the lambda store the value passed to the callback.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Cancelling answers the page with null, through parseResult.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);

        // A second chooser call supplies the callback again, and a picked Uri comes back as a
        // one-element array.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Uri picked = Uri.fromFile(new File("/sdcard/DCIM/photo.jpg"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);
    }

    @Test
    public void storeVersion_newerShowsUpdateDialog() throws Exception {
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Held in an array so the handler lambda sees later changes to the listed version.
        String[] listed = {"1.3"};
        store.createContext("/", exchange -> {
            // Spaces around the number check that the version pattern skips non-digits before it.
            byte[] body = ("<div itemprop=\"softwareVersion\"> " + listed[0] + " </div>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store.start();
        // Points MarketVersionChecker at the loopback server; the package id is appended after
        // id=.
        System.setProperty(MarketVersionChecker.STORE_URL_PROPERTY, "http://localhost:" + store.getAddress().getPort() + "/details?id=");
        try {
            launch();
            waitFor(() -> webView.getVisibility() == View.VISIBLE);
            AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse("market://details?id=com.selraria.aptheme"), market.getData());

            // Same or older than the installed 1.2, compared part by part.
            for (String older : new String[] {"1.2", "1.1.5"}) {
                // Cleared so the null check below sees only dialogs from this launch.
                ShadowAlertDialog.reset();
                listed[0] = older;
                launch();
                waitFor(() -> webView.getVisibility() == View.VISIBLE);
                // For 1.1.5 against 1.2, the second parts 1 and 2 decide it as older, even though
                // 1.1.5 has more parts.
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
            }
        } finally {
            store.stop(0);
        }
    }
}
