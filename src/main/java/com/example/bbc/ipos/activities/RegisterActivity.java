/*
 * Registration form for a company account with six required fields; the Register button is enabled
 * only while all of them are non-empty. Pressing it first shows an email-confirmation alert, and
 * only OK sends the data through State.Instance.registerUser. On success the email is saved as the
 * stored username, any stored password is cleared, Settings is reloaded and the screen is replaced
 * by LoginActivity. A single tap on the background closes the keyboard through a GestureDetector.
 */
package com.example.bbc.ipos.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.dataModels.RegisterUserResponse;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

public class RegisterActivity extends BaseAppCompatActivity implements TextWatcher, View.OnClickListener {

    GestureDetector detector;

    ConstraintLayout clRegister;

    EditText etCompanyName;
    EditText etVatCode;
    EditText etCity;
    EditText etPhone;
    EditText etEmail;
    EditText etPassword;

    Button btRegister;
    Button btSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Uses a confirmed single tap, so a double tap on the background does not close the
        // keyboard.
        detector = new GestureDetector(this, new SingleTapDetector());

        bindControls();
        setListeners();
    }

    private void bindControls() {
        clRegister = findViewById(R.id.clRegister);
        etCompanyName = findViewById(R.id.etCompanyName);
        etVatCode = findViewById(R.id.etVatCode);
        etCity = findViewById(R.id.etCity);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btRegister = findViewById(R.id.btRegister);
        btSignIn = findViewById(R.id.btSignIn);
    }

    private void setListeners() {
        clRegister.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Consuming every touch on the layout makes the detector receive the whole
                // sequence from the first down event, which it needs in order to recognise a tap.
                return true;
            }
        });

        etCompanyName.addTextChangedListener(this);
        etVatCode.addTextChangedListener(this);
        etCity.addTextChangedListener(this);
        etPhone.addTextChangedListener(this);
        etEmail.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        btRegister.setOnClickListener(this);
        btSignIn.setOnClickListener(this);
    }

    private void closeKeyboard(View view) {

        try {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the layout's window token, so the keyboard is hidden whichever field opened it.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            //Set focus outside edittext
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                // Clears focus as well, so no field keeps its cursor after the keyboard closes.
                focusedView.clearFocus();
            }
        } catch (Exception ex) {
            // Any failure is shown as a long toast with the exception message instead of being
            // thrown.
            Util.showToastMessage(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // One watcher serves all six fields, so an edit in any of them re-evaluates the button.
        btRegister.setEnabled(areAllFieldsFilled());
    }

    private boolean areAllFieldsFilled() {
        // Only an empty field fails the check; a field holding just spaces counts as filled.
        return !etCompanyName.getText().toString().isEmpty()
                && !etVatCode.getText().toString().isEmpty()
                && !etCity.getText().toString().isEmpty()
                && !etPhone.getText().toString().isEmpty()
                && !etEmail.getText().toString().isEmpty()
                && !etPassword.getText().toString().isEmpty();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btRegister) {
            showEmailConfirmationAlert();
        } else if (id == R.id.btSignIn) {
            goToLoginActivity();
        }
    }

    private void showEmailConfirmationAlert(){
        // Registration runs only from OK; Cancel closes the alert and sends nothing.
        Util.showCustomAlert(this, getString(R.string.GeneralWarning), getString(R.string.RegisterActivityEmailConfirmation), getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                registerUser();
            }
        }, getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
    }

    private void registerUser(){
        String name = etCompanyName.getText().toString();
        String vatCode = etVatCode.getText().toString();
        String city = etCity.getText().toString();
        String tel = etPhone.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        State.Instance.registerUser(this, name, vatCode, city, tel, email, password, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                RegisterUserResponse response = (RegisterUserResponse) result;
                // A null UserId is reported as an email that is already registered.
                if(response.UserId == null){
                    Util.showSimpleAlert(RegisterActivity.this, getString(R.string.GeneralError), getString(R.string.RegisterActivityEmailAlreadyExists), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                } else {
                    /**
                     * If user was successfully registered then set the logged in user email to settings
                     * And go to login activity
                     */

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor prefEditor = preferences.edit();

                    // Saves the email as the username and clears any saved password. commit writes
                    // synchronously, so both values are in place before loadSettings runs.
                    prefEditor.putString("username_preference", etEmail.getText().toString());
                    prefEditor.putString("password_preference", null);
                    prefEditor.commit();

                    Settings.Instance.loadSettings(getApplicationContext());

                    goToLoginActivity();
                }
            }

            @Override
            public void onError(String message) {
                Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
            }
        });
    }

    private void goToLoginActivity(){
        Intent intent = new Intent(this, LoginActivity.class);
        // finish is called before the login screen starts, so the registration screen is removed
        // from the back stack and back will not return to it.
        finish();
        startActivity(intent);
    }

    class SingleTapDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Runs on a background tap and hides the keyboard using the layout as the token
            // source.
            closeKeyboard(clRegister);
            return true;
        }
    }
}
