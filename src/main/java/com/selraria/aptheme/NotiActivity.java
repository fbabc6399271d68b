/*
 * A short-lived pop-up that shows the title (TIT) of a message packet and keeps its URL. It
 * registers with MainApp in onCreate, so setMessage can update it while it is open, and
 * unregisters in onDestroy. onResume reloads MainApp's current message each time the activity
 * comes to the front. The window turns the screen on, shows over the lock screen and lets touches
 * outside it reach windows behind, and the activity closes itself after 30 seconds.
 */
package com.selraria.aptheme;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selraria.aptheme.internet.Packet;

public class NotiActivity extends Activity {
    private String url = null;
    private MainApp mainApp = null;
    private TextView textView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_noti);

        mainApp = ((MainApp) getApplication());
        mainApp.setNotiActivity(this);

        textView = findViewById(R.id.act_noti_message);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 30000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (textView != null) {
            Packet packet = mainApp.getMessage();
            if (packet != null) {
                url = packet.get("URL");
                textView.setText(packet.get("TIT"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        mainApp.setNotiActivity(null);
        super.onDestroy();
    }

    /**
     * The update is posted to the UI thread so this can be called from any thread. The URL is
     * always replaced, but an empty title keeps the current text.
     */
    public void setMessage(final Packet message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                url = message.get("URL");

                String strTitle = message.get("TIT");
                if (textView != null && !"".equals(strTitle)) {
                    textView.setText(strTitle);
                    textView.invalidate();
                }
            }
        });
    }
}
