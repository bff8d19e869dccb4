package com.example.bbc.backoffice;

/** The stand-in back office's operations for the products catalogue, barcodes and the promo engine. */
class ProductOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
    }
}
