/*
 * Shows an error message in a custom layout with a single OK button that closes the dialog. The
 * layout is inflated and its controls bound in the constructor, so setMessage writes into the
 * layout's own text view and can be called at any time after construction. show also calls
 * Util.notifyWrongAction with 500 each time the dialog opens.
 */
package com.example.bbc.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;

public class ErrorAlertDialog extends AlertDialog
        implements View.OnClickListener {

    TextView tvErrorMessage;
    Button btOk;

    public ErrorAlertDialog(Context context) {
        super(context);
        setView();
    }

    public ErrorAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        setView();
    }

    private void setView() {
        View view = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.alert_dialog_error, null);

        bindControls(view);
        setListeners();

        setView(view);
    }

    private void bindControls(View view) {
        this.tvErrorMessage = (TextView) view.findViewById(R.id.tvErrorMessage);
        this.btOk = (Button) view.findViewById(R.id.btOk);
    }

    private void setListeners() {
        this.btOk.setOnClickListener(this);
    }

    /**
     * Bypasses the standard dialog message and writes into the inflated view instead.
     */
    @Override
    public void setMessage(CharSequence message) {
        this.tvErrorMessage.setText(message);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOk) {
            dismiss();
        }
    }

    /**
     * super.show runs first, so the notification call comes after the dialog is displayed.
     */
    @Override
    public void show() {
        super.show();
        Util.notifyWrongAction(getContext(), 500);
    }
}
