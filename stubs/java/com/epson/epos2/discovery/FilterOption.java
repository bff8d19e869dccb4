// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.discovery.FilterOption (the ePOS2 SDK is not served
// by any registry): the discovery filter, called members only.
package com.epson.epos2.discovery;

public class FilterOption {
    private int deviceType = Discovery.TYPE_ALL;
    private int epsonFilter = Discovery.FILTER_NAME;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setEpsonFilter(int epsonFilter) {
        this.epsonFilter = epsonFilter;
    }

    int getDeviceType() {
        return deviceType;
    }
}
