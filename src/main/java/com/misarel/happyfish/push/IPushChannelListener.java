/*
 * Callback contract through which a push channel reports how its initialisation ended.
 */
package com.misarel.happyfish.push;

/**
 * Told when a push channel finished its init: token is non-null on success, else reason says why.
 */
public interface IPushChannelListener {
    void onChannelInitEnd(PushChannelBase channel, String token, String reason);
}
