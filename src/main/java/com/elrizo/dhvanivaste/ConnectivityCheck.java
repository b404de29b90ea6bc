/*
 * Walks the interfaces java.net lists and answers from the first one that is up and is not
 * loopback. It needs no Android permission or service.
 */
package com.elrizo.dhvanivaste;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network to download from.
 */
public final class ConnectivityCheck {
    private ConnectivityCheck() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interface exists, which counts as no
            // network.
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    // A SocketException from isUp on any single interface ends the whole check
                    // with false, even when another interface is up.
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (SocketException ex) {
            // No interfaces can be listed: no network
        }
        return false;
    }
}
