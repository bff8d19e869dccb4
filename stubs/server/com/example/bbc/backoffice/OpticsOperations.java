package com.example.bbc.backoffice;

/** The stand-in back office's operations for optics: prescriptions, work orders, appointments. */
class OpticsOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
