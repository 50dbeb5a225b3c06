/*
 * Reports this machine's IP and MAC from one network interface. That interface is the first, in
 * enumeration order, that is up, is not loopback and has an IPv4 address. Each public method calls
 * localInterface again, so the IP and MAC match only if the interface list stays the same between
 * calls.
 */
package cn.com.telberio.b2bic.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 前置机信息：本机IP及MAC
 */
public class B2BiClientUtil {

    /**
     * 本机IP：首个启用的非回环网卡的IPv4地址，没有时为127.0.0.1
     */
    public static String getLocalIp() throws SocketException {
        NetworkInterface ni = localInterface();
        if (ni != null) {
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                if (addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }

    /**
     * 本机MAC：该网卡的硬件地址，形如00-16-3E-01-02-03
     */
    public static String getLocalMac() throws SocketException {
        NetworkInterface ni = localInterface();
        // A found interface may still have no hardware address, and that case also gives an empty
        // string.
        byte[] mac = ni == null ? null : ni.getHardwareAddress();
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // Each byte becomes two upper-case hex digits, so a negative byte such as -1 prints as
            // FF.
            sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
        }
        return sb.toString();
    }

    private static NetworkInterface localInterface() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        return ni;
                    }
                }
            }
        }
        return null;
    }
}
