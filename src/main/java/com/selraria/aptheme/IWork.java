/*
 * Callbacks for opening a URL on behalf of a packet and calling a page script function.
 */
package com.selraria.aptheme;

import com.selraria.aptheme.internet.Packet;

public interface IWork {
    void openURL(String url, Packet caller);
    void JSCallback(String function, String params);
}
