package com.example.bbc.interfaces;

import com.example.bbc.modules.State;

// Result of a State (web service) call, delivered on the UI thread.
public interface OnRequestListener {
    void onSuccessfulResponse(Object object, State.RequestType requestType);

    void onError(String errorMessage);
}
