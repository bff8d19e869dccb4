package com.example.bbc.backoffice;

/** The stand-in back office's operations for the devices the app talks to: fiscal printer, payment terminal, label printer. */
class DeviceOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
