/*
 * Stand-in for Firebase Cloud Messaging's service class, which the package registries here do not
 * serve: a plain Service whose callbacks do nothing until the app's service overrides them. The
 * host (a test, in place of FCM) creates the service and calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; FCM's own service returns a binder.
        return null;
    }
}
