/*
 * Receives a message together with an event key from the proxy VPN service.
 */
package com.gallevel.Services;

public interface IProxyVPNService {
    void onProxyVPNServiceMessage(String message, String event);
}
