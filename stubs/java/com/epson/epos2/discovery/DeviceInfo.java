// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.discovery.DeviceInfo (the ePOS2 SDK is not served
// by any registry): what discovery reports about a device, getters the app calls.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final int deviceType;
    private final String target;
    private final String deviceName;
    private final String ipAddress;
    private final String bdAddress;

    DeviceInfo(int deviceType, String target, String deviceName, String ipAddress, String bdAddress) {
        this.deviceType = deviceType;
        this.target = target;
        this.deviceName = deviceName;
        this.ipAddress = ipAddress;
        this.bdAddress = bdAddress;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getTarget() {
        return target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getBdAddress() {
        return bdAddress;
    }
}
