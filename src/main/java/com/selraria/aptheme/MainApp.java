/*
 * Application object shared by the activities and the push service. It keeps the latest push
 * packet and the popup activity that has registered itself, and it offers helpers for connectivity
 * and the app's private preferences. setMessage stores a packet and then either hands it to the
 * open popup or starts the popup.
 */
package com.selraria.aptheme;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selraria.aptheme.internet.Packet;

public class MainApp extends Application {
    /**
     * Both references stay null until an activity registers itself; setMessage checks notiActivity
     * to choose between updating a popup and starting one.
     */
    private MainActivity mainActivity = null;
    private NotiActivity notiActivity = null;
    private Packet message = null;

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public void setNotiActivity(NotiActivity activity) {
        notiActivity = activity;
    }

    public Packet getMessage() {
        return message;
    }

    public void setMessage(Packet packet) {
        message = packet;

        if (notiActivity != null) {
            notiActivity.setMessage(packet);
        } else {
            Intent intent = new Intent(this, NotiActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the Application
            // context rather than on an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public SharedPreferences getPrefs() {
        // The file is named after the application id, so every caller reads and writes the same
        // preferences.
        return getSharedPreferences(BuildConfig.APPLICATION_ID, MODE_PRIVATE);
    }
}
