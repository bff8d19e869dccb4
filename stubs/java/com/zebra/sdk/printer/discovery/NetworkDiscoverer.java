// Stand-in for the Zebra Link-OS SDK class com.zebra.sdk.printer.discovery.NetworkDiscoverer (Link-OS is not
// served by any registry): network discovery of label printers, called members only. It probes this machine's
// own IPv4 addresses (every network interface that is up, loopback included) on the printing port 9100, reports
// each address that answers, then discoveryFinished, on a background thread.
package com.zebra.sdk.printer.discovery;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

public class NetworkDiscoverer {
    private static final int PRINTER_PORT = 9100;
    private static final int TIMEOUT_MS = 1000;

    public static void findPrinters(DiscoveryHandler handler) {
        new Thread(() -> {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!networkInterface.isUp()) continue;
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && answers(address)) {
                            handler.foundPrinter(new DiscoveredPrinter(address.getHostAddress()));
                        }
                    }
                }
                handler.discoveryFinished();
            } catch (IOException e) {
                handler.discoveryError(e.getMessage());
            }
        }, "NetworkDiscoverer").start();
    }

    private static boolean answers(InetAddress address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, PRINTER_PORT), TIMEOUT_MS);
            return true;
        } catch (IOException notAPrinter) {
            return false;
        }
    }
}
