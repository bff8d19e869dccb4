// Stand-in for the Zebra Link-OS SDK class com.zebra.sdk.printer.discovery.DiscoveredPrinter (Link-OS is not
// served by any registry): a printer found by discovery, called members only.
package com.zebra.sdk.printer.discovery;

import java.io.Serializable;

public class DiscoveredPrinter implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return address;
    }
}
