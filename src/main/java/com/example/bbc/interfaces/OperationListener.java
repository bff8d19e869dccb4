package com.example.bbc.interfaces;

// Used by ThreadHelper.runInBackground
public interface OperationListener {
    // Runs on a background thread
    void executedOperation() throws Exception;

    // Runs on the UI thread, with the exception thrown by executedOperation or null
    void onFinish(Exception exception);
}
