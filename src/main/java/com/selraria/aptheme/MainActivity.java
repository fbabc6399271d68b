/*
 * Hosts the app's web UI in a WebView and bridges it to a socket connection. Pages signal the app
 * by navigating to URLs that carry an encoded <PKT> packet. The web client intercepts these,
 * passes script commands to openURL, and queues every packet on handler to be written to the
 * socket off the main thread. Replies reach the page through JSCallback, which runs javascript:
 * URLs on the UI thread. The activity also handles image picking and upload for the page, checks
 * the store version at start, and owns the socket worker, which onDestroy aborts.
 */
package com.selraria.aptheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selraria.aptheme.internet.ConnectSocket;
import com.selraria.aptheme.internet.Packet;
import com.selraria.aptheme.internet.PacketV;
import com.selraria.aptheme.util.FileUpLoad;
import com.selraria.aptheme.util.FileUtils;
import com.selraria.aptheme.util.MarketVersionChecker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MainActivity extends Activity implements IWork {
    /**
     * These request codes let onActivityResult tell the WebView's own file chooser apart from the
     * upload flow started by a JS_UPLOAD command.
     */
    protected final int INPUT_FILE_REQUEST_CODE = 1;
    protected final int KITKAT_FILECHOOSER = 10002;
    /**
     * These are the pending chooser callbacks: filePathCallback for the multi-Uri form and
     * uploadMessage for the single-Uri form. Each is answered once, with null on cancel, before it
     * is dropped.
     */
    protected ValueCallback<Uri[]> filePathCallback;
    protected ValueCallback<Uri> uploadMessage;

    /**
     * Set by a JS_UPLOAD command and read when the picked image comes back under
     * KITKAT_FILECHOOSER.
     */
    private String uploadURL = "";

    private final String DOMAIN = "https://service.example/ap.php";
    private String room_URL = null;
    private MainApp mainApp = null;
    private WebView webView = null;
    private ConnectSocket workerThread = null;
    private BackPressCloseHandler backPressCloseHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        mainApp = ((MainApp) getApplication());
        mainApp.setMainActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFormat(PixelFormat.TRANSPARENT);

        // The extra is removed after it is read, so this intent yields the room URL only once.
        room_URL = getIntent().getStringExtra("ROOM_URL");
        if (room_URL != null) {
            getIntent().removeExtra("ROOM_URL");
        }
        backPressCloseHandler = new BackPressCloseHandler(this);

        webView = findViewById(R.id.main_act_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setWebViewClient(new WSWebViewClient(this));
        webView.setWebChromeClient(new WSWebChromeClient(this));
        webView.getSettings().setDomStorageEnabled(true);
        // Online, the WebView stays hidden until checkAppVersion finishes; offline, the bundled
        // asset page below is shown at once and no connection is tried.
        webView.setVisibility(View.GONE);
        webView.getSettings().setTextZoom(100);


        if (mainApp.isNetworkAvailable()) {
            connectServer();
            checkAppVersion();

            webView.loadUrl(DOMAIN);

        }
        else {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/network.html");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This result comes from a chooser opened by the WebView. If no file or no path comes
        // back, the pending callbacks get null so the page is not left waiting.
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            Uri result = null;

            if (intent != null && resultCode == RESULT_OK)
                result = intent.getData();

            if (result == null) {
                clearFileUpload();
                return;
            }

            String path = FileUtils.getPath(this, result);
            if (TextUtils.isEmpty(path)) {
                clearFileUpload();
                return;
            }

            Uri fixedUri = Uri.fromFile(new File(path));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallback = null;
            } else {
                uploadMessage.onReceiveValue(fixedUri);
                uploadMessage = null;
            }
        } else if (requestCode == KITKAT_FILECHOOSER) {
            Uri result = null;

            if (intent != null && resultCode == RESULT_OK)
                result = intent.getData();

            if ( result == null ) {
                return;
            }

            String path = FileUtils.getPath(this, result);
            if ( TextUtils.isEmpty(path)) {
                return;
            }

            // The upload runs off the main thread with params (uploadURL, path). A non-empty reply
            // is passed to the page's AdroidUp as <file_name>reply</file_name>; an empty or failed
            // result tells the page nothing.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    return (new FileUpLoad()).uploadPicture(params[0], params[1]);
                }

                @Override
                protected void onPostExecute(String result) {
                    if( !(result == null || result.isEmpty()) ) {
                        String msg = "<file_name>"+ result +"</file_name>";
                        JSCallback("AdroidUp", msg);
                    }
                }
            }.execute(uploadURL, path);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // Pending reconnect messages are dropped before the worker is aborted, and MainApp stops
        // holding this activity before teardown finishes.
        clearBadgeCount();
        connectionHandler.removeCallbacksAndMessages(null);
        mainApp.setMainActivity(null);
        disConnectServer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the main page, or with no page yet, back asks whether to exit; on a login page it
        // needs a double press; any other page returns to the main page. The ap.php test runs
        // first, so a URL that matches both goes to the exit dialog.
        if(webView.getUrl() == null || webView.getUrl().toLowerCase().contains("ap.php")) {
            AlertPressed();
        }
        else if(webView.getUrl().toLowerCase().contains("login")) {
            backPressCloseHandler.BackPressed();
        } else {
            webView.loadUrl(DOMAIN);
        }
    }

    private class WSWebViewClient extends WebViewClient {
        private MainActivity parent = null;

        public WSWebViewClient(Context context) {
            parent = (MainActivity)context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            boolean ret = false;

            // Pages send packets by navigating to a URL that holds a percent-encoded <PKT> marker.
            // The URL is decoded and everything from <PKT> on is parsed. Returning true stops the
            // WebView from navigating, even when decoding fails.
            if (url.indexOf("/%3CPKT%3E%3C") != -1) {
                Log.d("aaaaaaaa","aaaaaaaa");
                try {
                    String strDecodedUrl = URLDecoder.decode(url, "UTF-8");
                    String strPacket = strDecodedUrl.substring(strDecodedUrl.indexOf("<PKT>"));
                    Packet packet = new Packet(strPacket);
                    // A script command also acts locally through openURL, and every intercepted
                    // packet is still queued to be sent to the server.
                    if(packet.Gbn() == PacketV.PKT_JS_COMMAND) {
                        openURL(packet.get("URL"), packet);
                    }
                    parent.sendMessage(Message.obtain(null, Defines.SEND_MESSAGE, packet));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                ret = true;
            } else {
                ret = super.shouldOverrideUrlLoading(view, url);
            }

            return ret;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Function Called when page loading is completed

            // Call javascript function setDroid
            JSCallback("setDroid", "1");

            // On the main page, a PKT_CONNECT packet carrying the saved token (TOK, or "-" when
            // none is stored) reaches handler as a received message after one second, and handler
            // passes it to the page's JSRecv.
            if (url.indexOf("/ap.php") != -1) {
                String strToken = mainApp.getPrefs().getString("TOK", "-");
                Packet packet = new Packet(PacketV.PKT_CONNECT);
                packet.add("TOKEN", strToken);
                Log.d("XX main", "" + packet.Gbn());
                handler.sendMessageDelayed(Message.obtain(null, Defines.RECV_MESSAGE, packet), 1000);
            }

            super.onPageFinished(view, url);
        }
    }

    private class WSWebChromeClient extends WebChromeClient {
        private MainActivity mainActivity = null;

        public WSWebChromeClient(Context context) {
            mainActivity = (MainActivity)context;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * The one- and two-argument forms fill in empty accept and capture values and end in the
         * three-argument form. That form answers any earlier pending callback with null, stores
         * the new one and opens an image chooser.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
            openFileChooser(uploadMsg, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if (mainActivity.uploadMessage != null) {
                mainActivity.uploadMessage.onReceiveValue(null);
            }
            mainActivity.uploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(Intent.createChooser(intent, "File Selector"), INPUT_FILE_REQUEST_CODE);
        }

        /**
         * Uses the same replace-then-open steps for the multi-Uri callback. Returning true tells
         * the WebView the app will deliver the result, which onActivityResult does under
         * INPUT_FILE_REQUEST_CODE.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mainActivity.filePathCallback != null) {
                mainActivity.filePathCallback.onReceiveValue(null);
                mainActivity.filePathCallback = null;
            }

            mainActivity.filePathCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(Intent.createChooser(intent, "File Selector"), INPUT_FILE_REQUEST_CODE);
            return true;
        }

    }

    /**
     * Runs a page command. With no packet the URL is just loaded; otherwise the packet's CMD value
     * picks the action, and unmatched commands load the URL too.
     */
    public void openURL(final String url, Packet caller) {
        if (caller == null)
            webView.loadUrl(url);
        else {
            final int cmd=(int)caller.getV("CMD");
            // JS_CLOSE steps the WebView back. The four setting commands below store the packet's
            // VALUE string under the matching Defines key with a synchronous commit.
            if(cmd == PacketV.JS_CLOSE) {
                Log.d("xxxxxxx", "dddd");
                webView.goBack();

            } else if (cmd == PacketV.JS_POPUP){
                Intent intent = new Intent(MainActivity.this, ViewActivity.class);
                intent.putExtra("open_page_url", url);
                startActivity(intent);

            } else if (cmd == PacketV.JS_NOTI) {
                // noti
                mainApp.getPrefs().edit().putString(Defines.CFG_NOTIFICATION, caller.get("VALUE")).commit();
            } else if (cmd == PacketV.JS_SOUND) {
                // sound
                mainApp.getPrefs().edit().putString(Defines.CFG_SOUND, caller.get("VALUE")).commit();
            } else if (cmd == PacketV.JS_VIBRATION) {
                // Vibrate
                mainApp.getPrefs().edit().putString(Defines.CFG_VIBRATE, caller.get("VALUE")).commit();
            } else if (cmd == PacketV.JS_SHOW_POPUP) {
                // show popup
                mainApp.getPrefs().edit().putString(Defines.CFG_SHOW_POPUP, caller.get("VALUE")).commit();
            } else if (cmd == PacketV.JS_BROWSER) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (cmd == PacketV.JS_UPLOAD) {
                // Uploads are handled only on API 19; on any other version this command does
                // nothing. Here the packet's URL is the upload target, not a page to load.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    uploadURL = caller.get("URL");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent,"File Selector"), KITKAT_FILECHOOSER);
                }
            } else {
                webView.loadUrl(url);
            }
        }
    }

    public void setRoomURL(String url) {
        this.room_URL = url;
    }

    public String getRoomURL() {
        return room_URL;
    }

    /**
     * This handler is created with the activity on the main thread, so its messages run there.
     * Each message carries a Packet in obj, and what is one of the Defines codes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Packet packet = (Packet)msg.obj;
            // Message from Server
            if (msg.what == Defines.CONNECTED) {
                Log.d("fcm token", "connect");
                return;
            }

            // Connection has lost
            if (msg.what == Defines.DISCONNECTED) {
                // Try to re-connect .. after 15 seconds
                connectionHandler.postDelayed(null, ConnectSocket.DELAY_TIME);
                return;
            }

            if (msg.what == Defines.SEND_MESSAGE) {
                // The worker is copied first, so a disconnect that nulls workerThread does not
                // change which worker sends; with no worker the packet is dropped.
                final ConnectSocket worker = workerThread;
                // A socket write is network I/O, which Android refuses on the main thread.
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        try {
                            if (worker != null) worker.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            } else if (msg.what == Defines.RECV_MESSAGE) {
                // Incoming packets go to the page's JSRecv in the packet's JS form.
                JSCallback("JSRecv", packet.toJS());

                return;
            }
        }
    };

    /**
     * Any message starts a new connection, then the queue is cleared so several stacked reconnect
     * requests lead to one connection.
     */
    private Handler connectionHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            connectServer();
            connectionHandler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * The web client uses this to queue SEND_MESSAGE packets onto handler.
     */
    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    protected void connectServer() {
        // Each call builds and starts a new worker bound to handler, and disConnectServer aborts
        // the current one.
        workerThread = new ConnectSocket("chat.example", 8086, handler);
        workerThread.start();
    }

    protected void disConnectServer() {
        // Any pending chooser callback gets null before the worker is aborted, so the WebView does
        // not wait on a result after teardown.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (workerThread != null) {
            workerThread.abort();
            workerThread = null;
        }
    }

    private void clearBadgeCount()
    {
        // A broadcast with a count of 0 asks launchers that listen for this action to clear the
        // app icon badge.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count_package_name", "com.selraria.aptheme");
        badgeIntent.putExtra("badge_count_class_name", "MainActivity");
        badgeIntent.putExtra("badge_count", 0);
        sendBroadcast(badgeIntent);
    }

    private void clearFileUpload() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }

    protected void checkAppVersion() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return MarketVersionChecker.getMarketVersion(params[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                int depVc = 0;
                int ver = 0;
                int verDiff = 0;
                if( !(result == null || result.isEmpty()) ) {
                    PackageInfo info = null;
                    try {
                        info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String verName = info.versionName;
                    String[] depParts = result.split("\\.");
                    String[] verParts = verName.split("\\.");
                    // Versions are compared part by part as numbers until one part differs, and a
                    // missing part counts as 0. For example, store 1.10 against installed 1.2
                    // gives 1-1=0, then 10-2=8 > 0, so the alert is shown; 1.2 against 1.2.0 gives
                    // 0 and no alert.
                    for (int i = 0; verDiff == 0 && i < Math.max(depParts.length, verParts.length); i++) {
                        depVc = i < depParts.length ? versionNumber(depParts[i]) : 0;
                        ver = i < verParts.length ? versionNumber(verParts[i]) : 0;
                        verDiff = depVc - ver;
                    }
                }

                if(verDiff > 0)
                    showUpdateAlert();
                // The page is made visible only here, whether or not a store version was found.
                webView.setVisibility(View.VISIBLE);
            }
        }.execute(getPackageName());
    }

    private static int versionNumber(String part) {
        // Keeps only the leading digits of a part, cutting from the first non-digit onward: "3b"
        // gives 3, "12rc1" gives 12 and "beta" gives 0.
        String digits = part.replaceFirst("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void showUpdateAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("알림") ;
        builder.setMessage("신규 버전이 출시 되었습니다.\n 업데이트 하시겠습니까?");

        // The dialog can't be cancelled, so the user must choose: confirm opens this package's
        // store page and cancel just closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    protected void AlertPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("종료 하시겠습니까")
                .setPositiveButton("종료",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Exit kills the process outright instead of finishing the activity,
                            // so onDestroy does not run.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).setNegativeButton("홈화면",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        webView.loadUrl(DOMAIN);

                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

    public void JSCallback(final String jsFn, final String msg) {
        // The work is posted to the UI thread so JSCallback can be called from any thread. It
        // builds javascript:fn('msg') with msg escaped and fn inserted as is; for example
        // ("setDroid", "1") runs setDroid('1').
        this.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(String.format("javascript:%s('%s')", jsFn, escapeJsString(msg)));
            }
        });
    }

    private static String escapeJsString(String s) {
        String value = String.valueOf(s);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
                    || c == (char) 0x2028 || c == (char) 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
