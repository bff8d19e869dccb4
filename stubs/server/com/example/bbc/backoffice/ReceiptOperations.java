package com.example.bbc.backoffice;

/** The stand-in back office's operations for receipts, reports, commissions and documents. */
class ReceiptOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
