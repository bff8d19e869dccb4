/*
 * Shows a message in an ErrorAlertDialog over the given activity.
 */
package com.example.bbc.utility;

import android.app.Activity;

import com.example.bbc.customViews.ErrorAlertDialog;

public class AlertUtils {

    // Shows a blocking message with an OK button
    public static void showAlert(Activity activity, String message) {
        // A null or finishing activity gets no dialog, and the call quietly does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ErrorAlertDialog dialog = new ErrorAlertDialog(activity);
        dialog.setMessage(message);
        dialog.show();
    }
}
