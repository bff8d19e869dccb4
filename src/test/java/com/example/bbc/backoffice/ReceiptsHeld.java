package com.example.bbc.backoffice;

import com.google.gson.JsonArray;

/** For the receipts tests: a copy of a table the stand-in back office holds now, or emptied (its data is package-private). */
public class ReceiptsHeld {

    public static JsonArray table(BackOfficeServer server, String name) {
        synchronized (server.data) {
            return server.data.table(name).deepCopy();
        }
    }

    public static void clear(BackOfficeServer server, String name) {
        synchronized (server.data) {
            server.data.table(name).asList().clear();
        }
    }
}
