/*
 * Builds an AlertDialog around one EditText inflated from a layout; each constructor runs the same
 * setup, which also requests focus for the field. Gaining focus asks the window to show the soft
 * keyboard, and losing it hides the keyboard and clears focus. Pressing Done, Search or a plain
 * Enter clicks the positive button, so keyboard submit and the button take the same path. Callers
 * set the button labels, input type, filter and default text, then read the text with
 * getInputString; the nested interfaces give them callback shapes for the results.
 */
package com.example.bbc.customViews;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;

public class RequestInputDialog extends AlertDialog {

    EditText editText;
    public RequestInputDialog(@NonNull Context context) {
        super(context);
        setView();
    }

    public RequestInputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setView();
    }

    public RequestInputDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setView();
    }

    /**
     * Listeners are attached before the view is handed to the dialog, and focus is requested last
     * so the focus listener can ask for the keyboard.
     */
    private void setView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alert_dialog_edit_text, null);
        bindControls(view);
        setListeners();
        setView(view);
        editText.requestFocus();
    }

    private void bindControls(View view) {
        editText = view.findViewById(R.id.editText);
    }

    private void setListeners() {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    RequestInputDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } else {
                    closeKeyboard(v);
                }
            }
        });
        // Enter with Shift held is not treated as submit. For IME actions the event can be null,
        // which the null check allows for. Returning true consumes the action.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed()))

            {
                // getButton returns null until the dialog has been created, so before then a
                // submit key does nothing.
                Button button = getButton(BUTTON_POSITIVE);
                if (button != null) button.performClick();
                return true;
            }
            return false;
        });
    }

    private void closeKeyboard(View view) {
        // Any exception while hiding the keyboard is shown to the user as a long toast and not
        // rethrown.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        } catch (Exception e) {
            Util.showToastMessage(getContext(), e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * setFilters replaces the whole filter array, so any filters set earlier, such as a length
     * limit from the layout, are dropped.
     */
    public void setInputFilter(InputFilter inputFilter) {
        editText.setFilters(new InputFilter[]{inputFilter});
    }

    public String getInputString() {
        return editText.getText().toString();
    }

    /**
     * A null listener means no handler runs here; callers must add behaviour to the button
     * themselves, for example after the dialog is shown.
     */
    public void setPositiveButton(String text) {
        setButton(BUTTON_POSITIVE, text, (DialogInterface.OnClickListener) null);
    }

    public void setNegativeButton(String text) {
        setButton(BUTTON_NEGATIVE, text, (DialogInterface.OnClickListener) null);
    }

    /**
     * Selecting all of the default text lets the first keystroke replace it.
     */
    public void setDefaultValue(String input) {
        editText.setText(input);
        editText.selectAll();
    }

    public interface OnOkClicked {
        void onInput(String input);
    }

    public interface OnCancelClicked {
        void onCancel();
    }

    public interface OnStringInputOkClicked {
        void onInput(String input);
    }

    public interface OnDoubleInputOkClicked {
        void onInput(Double input);
    }
}
