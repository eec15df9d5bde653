/*
 * Finds an IPv4 address of the device by walking its network interfaces.
 */
package com.obteto.mobilesdk.networking;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Networking {
    /**
     * @return the device's first non-loopback IPv4 address, "" when it has none
     */
    public static String getIPAddress() {
        try {
            // The first match wins in the order the platform lists interfaces and addresses, so
            // with several active interfaces that order decides the result; IPv6 addresses are
            // skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface list turned into a NullPointerException by
            // Collections.list, is printed and falls through to "".
            e.printStackTrace();
        }
        return "";
    }
}
