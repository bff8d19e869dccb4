/*
 * Signs a user in, or opens the settings screen when the email is empty and the password equals
 * AdminPassword. The email and password fields start from the values held in Settings.Instance. A
 * sign-in click hides the keyboard, then either opens settings locally or sends the credentials
 * through State.Instance.validateUser. On a valid response the callback copies store setup,
 * currency and receipt lines into Settings.Instance and State.Instance, saves the ids and
 * credentials to default shared preferences, and reloads settings and the printer. It then
 * replaces this screen with the logistic or the normal main screen, and a tap on the empty
 * background hides the keyboard through a gesture detector.
 */
package com.example.bbc.ipos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.dataModels.UserValidationResponse;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.Arrays;

public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener{
    /**
     * Passed to String.split, which reads it as a regular expression; it matches a literal CR+LF
     * pair, so text that uses only LF line breaks stays a single line.
     */
    public static final String RECEIPT_PARAMETERS_SEPARATOR = "\r\n";
    /**
     * Compared in signIn with the typed password when the email field is empty; that combination
     * opens settings without any server request.
     */
    private final String AdminPassword = "iposadm";
    GestureDetector detector;
    ConstraintLayout clSignIn;
    EditText etEmail, etPassword;
    Button btSignIn, btCreateNewAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must exist before setListeners runs, since the background touch listener forwards every
        // event to it.
        detector = new GestureDetector(this, new SingleTapDetector());
        bindControls();
        setListeners();
        loadDataInControls();
    }

    private void bindControls()
    {
        clSignIn = findViewById(R.id.clSignIn);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btSignIn = findViewById(R.id.btSignIn);
        btCreateNewAccount = findViewById(R.id.btCreateNewAccount);
    }

    private void setListeners()
    {
        clSignIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning true consumes ACTION_DOWN; without it the layout would not receive the
                // rest of the gesture, and the detector could never confirm a single tap.
                return true;
            }
        });

        btSignIn.setOnClickListener(this);
        btCreateNewAccount.setOnClickListener(this);
    }

    private void loadDataInControls()
    {
        // Prefills the fields with the credentials currently held in Settings.Instance.
        etEmail.setText(Settings.Instance.username);
        etPassword.setText(Settings.Instance.password);
    }

    @Override
    public void onClick(View v) {
        // Runs for both buttons, before navigation or the server request.
        closeKeyboard(v);
        int id = v.getId();
        if(id == R.id.btSignIn) {
            signIn();
        } else if(id == R.id.btCreateNewAccount) {
            goToRegisterActivity();
        }
    }

    private void signIn()
    {
        // Only an empty email together with the exact AdminPassword skips validation; for example,
        // any non-empty email with that same password still goes to validateUser.
        if(etEmail.getText().toString().isEmpty() && etPassword.getText().toString().equals(AdminPassword))
        {
            goToSettingsActivity();
        }
        else
        {
            validateUser();
        }
    }

    private void validateUser()
    {
        State.Instance.validateUser(this, etEmail.getText().toString(), etPassword.getText().toString(), true, 30000, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                // The cast assumes the listener is handed a UserValidationResponse for this
                // request.
                UserValidationResponse userValidationResponse = (UserValidationResponse) object;

                if(userValidationResponse.IsUsernameOrPasswordInvalid) {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.LoginActivityInvalidUsernameOrPassword), Toast.LENGTH_SHORT);
                } else if(userValidationResponse.IsUsernameDisabled) {
                    // A disabled account is not signed in; the dialog offers to resend the
                    // confirmation email for this user id.
                    showResendConfirmationAlert(userValidationResponse.UserId.toString());
                } else {
                    Settings.Instance.storeSetup = userValidationResponse.StoreSetup_Result;
                    Settings.Instance.userSettings = userValidationResponse;
                    // userSettings and userValidationResponse are the same object, so this also
                    // clears StoreSetup_Result on the response; storeSetup still holds the setup
                    // object read two lines above.
                    Settings.Instance.userSettings.StoreSetup_Result = null;
                    if(userValidationResponse.CurrencyId != null) {
                        State.Instance.defaultCurrencyCode = userValidationResponse.CurrencyId;
                        // Currency code and symbol change only when the response carries a
                        // currency; otherwise State keeps its current defaults.
                        State.Instance.defaultCurrencySymbol = Util.getCurrencySymbol(userValidationResponse.CurrencyId);
                    }
                    if (Settings.Instance.storeSetup.ReceiptHeader != null) {
                        // Lines are appended to whatever headerLines already holds; for example, a
                        // header made of A, CR+LF, B adds the two entries A and B. Footers are
                        // split the same way below.
                        State.Instance.headerLines.addAll(Arrays.asList(Settings.Instance.storeSetup.ReceiptHeader.split(RECEIPT_PARAMETERS_SEPARATOR)));
                    }
                    if (Settings.Instance.storeSetup.ReceiptFooter != null) {
                        State.Instance.footerLines.addAll(Arrays.asList(Settings.Instance.storeSetup.ReceiptFooter.split(RECEIPT_PARAMETERS_SEPARATOR)));
                    }

                    //Store the setup retrieved, for the next time(s) that the app is used
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                    // StoreId and UserId are written only when present, so a response that lacks
                    // them leaves any earlier stored values in place.
                    if (userValidationResponse.StoreId != null) {
                        sharedPreferencesEditor.putInt("storeId_preference", userValidationResponse.StoreId);
                    }
                    if (userValidationResponse.UserId != null) {
                        sharedPreferencesEditor.putString("userId_preference", userValidationResponse.UserId.toString());
                    }
                    // The credentials are stored exactly as typed, under their own preference keys
                    // next to the ids.
                    sharedPreferencesEditor.putString("username_preference", etEmail.getText().toString());
                    sharedPreferencesEditor.putString("password_preference", etPassword.getText().toString());
                    // commit writes synchronously and runs before the reload below, so the
                    // settings read there include these keys.
                    sharedPreferencesEditor.commit();
                    // IMPORTANT to load settings again, in order to get the last change
                    Settings.Instance.loadSettings(getApplicationContext());
                    // Called only after loadSettings, so it works from the settings just reloaded.
                    Settings.Instance.initPrinter(getApplicationContext());
                    // The logistic screen opens only when the logistic-mode flag is set and the
                    // available modules include mobileLogistics; if either is missing, the normal
                    // main screen opens.
                    if(Settings.Instance.isLogisticModeEnabled && Settings.Instance.availableModules.contains("mobileLogistics")) {
                        goToLogisticMainActivity();
                    } else {
                        goToMainActivity();
                    }
                }


            }

            @Override
            public void onError(String errorMessage) {
                // Any request failure shows the same generic message; errorMessage is not
                // displayed.
                Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
            }
        });
    }

    private void showResendConfirmationAlert(String userId)
    {
        // The first button only closes the dialog; the second resends the confirmation email using
        // the current email field and the given user id.
        Util.showCustomAlert(this,
                getString(R.string.GeneralInformation),
                getString(R.string.LoginActivityDisabledUser),
                getString(R.string.GeneralOk),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                getString(R.string.GeneralResendConfirmationEmail),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        State.Instance.resendValidationEmail(LoginActivity.this, etEmail.getText().toString(), userId, new OnRequestListener() {
                            @Override
                            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }

                );
    }

    private void goToSettingsActivity()
    {
        // This screen is not finished, so Back from settings returns to the login form.
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivity(intent);
    }

    private void goToRegisterActivity()
    {
        Intent intent = new Intent(this, RegisterActivity.class);
        // finish is called before startActivity, which removes login from the back stack; both
        // main screens use the same order.
        finish();
        this.startActivity(intent);
    }

    private void goToLogisticMainActivity()
    {
        Intent intent = new Intent(this, LogisticMainActivity.class);
        this.finish();
        this.startActivity(intent);
    }

    private void goToMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        this.finish();
        this.startActivity(intent);
    }

    /**
     * Hides the soft keyboard for the window of v and clears focus from the focused view; any
     * exception is shown as a long toast instead of being thrown.
     */
    private void closeKeyboard(View v){
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        catch (Exception ex) {
            Util.showToastMessage(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
        }
    }

    class SingleTapDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only once a double tap is ruled out, so a single
            // background tap hides the keyboard.
            closeKeyboard(clSignIn);
            return true;
        }
    }
}
