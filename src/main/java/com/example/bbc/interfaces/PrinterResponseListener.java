package com.example.bbc.interfaces;

public interface PrinterResponseListener {
    // response is null when error is set
    void onResponse(String response, Exception error);
}
