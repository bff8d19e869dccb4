package com.example.bbc.backoffice;

/** The stand-in back office's operations for labels and product containers. */
class LabelOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
