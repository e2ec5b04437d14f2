/*
 * Scans interfaces and their addresses in the order the platform lists them; IPv6 and loopback
 * addresses are skipped, so a host with only those gets null.
 */
package com.evtelin.sdk.events.util;

import app.logging.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Finds the device's current IPv4 address: the first non-loopback one of its network interfaces.
 */
public class IpResolver {
    public static String resolveIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.log(e);
        }
        // Reached when nothing matched or when a SocketException was logged, so callers get null
        // rather than an exception.
        return null;
    }
}
