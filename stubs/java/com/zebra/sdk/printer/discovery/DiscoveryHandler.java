// Stand-in for the Zebra Link-OS SDK interface com.zebra.sdk.printer.discovery.DiscoveryHandler (Link-OS is
// not served by any registry): the callbacks of a printer discovery.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
