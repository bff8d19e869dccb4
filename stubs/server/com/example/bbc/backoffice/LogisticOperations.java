package com.example.bbc.backoffice;

/** The stand-in back office's operations for warehouse logistics: jobs, locations, containers. */
class LogisticOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
