/*
 * Handles push events. A new token is saved under TOK in the app's preferences. Each message's
 * data pairs are copied into an alarm packet, which MainApp then shows in the popup.
 */
package com.selraria.aptheme;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selraria.aptheme.internet.Packet;
import com.selraria.aptheme.internet.PacketV;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        ((MainApp) getApplication()).getPrefs().edit().putString("TOK", token).commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Packet packet = new Packet(PacketV.PKT_ALARM);
        // Each data key becomes a packet field holding its value, in the order the map's entry set
        // yields them; a message with no data gives an alarm packet with no fields.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            packet.add(entry.getKey(), entry.getValue());
        }
        ((MainApp) getApplication()).setMessage(packet);
    }
}
