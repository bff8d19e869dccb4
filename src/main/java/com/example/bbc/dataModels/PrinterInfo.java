/*
 * Keeps the name, type and target of a printer found by Epson ePOS2 discovery, copied from its
 * DeviceInfo when constructed.
 */
package com.example.bbc.dataModels;

import com.epson.epos2.discovery.DeviceInfo;

import java.io.Serializable;

public class PrinterInfo implements Serializable {
    public String name;
    public int type;
    public String target;

    public PrinterInfo(DeviceInfo deviceInfo) {
        name = deviceInfo.getDeviceName();
        type = deviceInfo.getDeviceType();
        target = deviceInfo.getTarget();
    }
}
