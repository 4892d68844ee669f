/*
 * Phone helpers: a format check for mobile numbers and a scan of the network interfaces for a
 * local IPv4 address.
 */
package com.melvotor.app.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class PhoneUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isMobileNO(String phone) {
        // null gives false; "1380000" fails on length, as only exactly 11 digits match.
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /** The first IPv4 address of this device that is not a loopback address, or "" when none. */
    public static String getLocalIpAddress(Context context) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces at all.
            if (interfaces == null) {
                return "";
            }
            // Interfaces and addresses are taken in the order the system lists them, and IPv6
            // addresses are skipped, so the first non-loopback IPv4 address wins.
            for (NetworkInterface nif : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
