/*
 * Shows a spinner only if work lasts longer than a set delay, and once it is shown keeps it on
 * screen for a minimum time. delayedShow schedules a show on a Timer, and delayedDismiss either
 * hides the spinner at once or schedules the hide for whatever remains of that minimum. Timer
 * tasks pass their work to the activity's UI thread. The isDismissed and isShowed flags, shared by
 * both paths, make a dismiss that comes before the delayed show cancel the show.
 */
package com.example.bbc.customViews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CustomProgressDialog extends ProgressDialog {

    private static final String TAG ="CustomProgressDialog";
    private final Activity activity;
    private int millisecondsBeforeShow = 500;
    private int millisecondsBeforeHide = 500;
    private boolean isDismissed = false;
    private boolean isShowed = false;
    /**
     * Holds -1 until the show task actually runs, and is used to measure how long the spinner has
     * been visible.
     */
    private long showingTime = -1L;
    Timer timer;


    public CustomProgressDialog(Activity activity) {
        super(activity);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        this.activity = activity;
        timer = new Timer();
    }

    public CustomProgressDialog(Activity activity, String message) {
        this(activity);
        setMessage(message);
    }

    public CustomProgressDialog(Activity activity, int millisecondsBeforeShow, int millisecondsBeforeHide, String message) {
        this(activity, millisecondsBeforeShow, millisecondsBeforeHide);
        setMessage(message);
    }

    public CustomProgressDialog(Activity activity, int millisecondsBeforeShow, int millisecondsBeforeHide) {
        this(activity);
        this.millisecondsBeforeShow = millisecondsBeforeShow;
        this.millisecondsBeforeHide = millisecondsBeforeHide;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        isDismissed = true;
        // Cancelling discards any pending show or hide task; after this the Timer accepts no new
        // tasks, so each instance can be shown and dismissed only once.
        timer.cancel();
        super.dismiss();
    }

    /**
     * Checks isDismissed again on the UI thread, because a dismiss may arrive after this task has
     * started but before the posted action runs.
     */
    private class ShowTask extends TimerTask {
        @Override
        public void run() {
            try {
                CustomProgressDialog.this.activity.runOnUiThread(() -> {
                    if (!isDismissed) {
                        showingTime = System.currentTimeMillis();
                        isShowed = true;
                        show();
                    }
                });
            } catch (Exception ex) {
                Log.e(TAG, "run: show task", ex);
                dismiss();
            }
        }
    }

    private class DismissTask extends TimerTask {
        @Override
        public void run() {
            try {
                CustomProgressDialog.this.activity.runOnUiThread(() -> dismiss());
            } catch (Exception ex) {
                Log.e(TAG, "run: dismiss task", ex);
                dismiss();
            }
        }
    }

    /**
     * Schedules at most while the dialog is neither dismissed nor already shown.
     */
    public void delayedShow() {
        try {
            if (!isDismissed && !isShowed) {
                timer.schedule(new ShowTask(), millisecondsBeforeShow);
            }
        } catch (Exception ex) {
            Log.e(TAG, "delayedShow: ", ex);
            dismiss();
        }
    }

    /**
     * Setting isDismissed first stops any show task still pending from showing the spinner.
     */
    public void delayedDismiss() {
        try {
            isDismissed = true;
            if (isShowed) {
                long timeFromShow = System.currentTimeMillis() - showingTime;
                // For example, with a 500 ms minimum, a spinner visible for 200 ms is hidden after
                // another 300 ms.
                if (timeFromShow < millisecondsBeforeHide && showingTime != -1L) {
                    timer.schedule(new DismissTask(), millisecondsBeforeHide - timeFromShow);
                } else {
                    dismiss();
                }
            } else {
                dismiss();
            }
        } catch (Exception ex) {
            Log.e(TAG, "delayedDismiss: ", ex);
            dismiss();
        }
    }
}
