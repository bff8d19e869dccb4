// Stand-in for the Epson ePOS2 SDK interface com.epson.epos2.discovery.DiscoveryListener (the ePOS2 SDK is
// not served by any registry): receives each device a discovery finds.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
