package com.example.bbc.backoffice;

/** The stand-in back office's operations for sales: payments, vouchers, transactions, invoices. */
class SalesOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
