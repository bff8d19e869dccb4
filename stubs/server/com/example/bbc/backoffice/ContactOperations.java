package com.example.bbc.backoffice;

/** The stand-in back office's operations for contacts. */
class ContactOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
