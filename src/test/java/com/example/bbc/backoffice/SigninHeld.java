package com.example.bbc.backoffice;

import com.google.gson.JsonArray;

/** For the sign-in tests: a copy of a table the stand-in back office holds now (its data is package-private). */
public class SigninHeld {

    public static JsonArray table(BackOfficeServer server, String name) {
        synchronized (server.data) {
            return server.data.table(name).deepCopy();
        }
    }
}
