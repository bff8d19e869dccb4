/*
 * Opens the login screen under Robolectric and follows it to the register screen and, through the
 * admin sign-in, to the settings screen, checking that each shows its input views. Each next
 * intent is read right after the click without waiting, so each of these navigations has to be
 * started synchronously by the click.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.example.bbc.ipos.activities.LoginActivity;
import com.example.bbc.ipos.activities.RegisterActivity;
import com.example.bbc.ipos.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The top-level screens that need no server open from the start with their views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void loginRegisterAndAdminSettingsOpenWithTheirViews() {
        Activity login = Launcher.launch(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.etEmail));
        assertNotNull(login.findViewById(R.id.etPassword));

        // Robolectric records started activities without launching them, so the intent is taken
        // from the shadow and the next screen is built from it.
        login.findViewById(R.id.btCreateNewAccount).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        Activity registerActivity = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        for (int id : new int[]{R.id.etCompanyName, R.id.etVatCode, R.id.etCity, R.id.etPhone, R.id.etEmail, R.id.etPassword}) {
            assertNotNull(registerActivity.<EditText>findViewById(id));
        }
        // With every field still empty, the register button starts disabled.
        assertFalse(registerActivity.<Button>findViewById(R.id.btRegister).isEnabled());

        // A fresh login screen, so the next recorded intent comes from this sign-in alone.
        login = Launcher.launch(LoginActivity.class);
        // An empty email with this password leads straight to settings instead of a normal
        // sign-in.
        login.<EditText>findViewById(R.id.etEmail).setText("");
        login.<EditText>findViewById(R.id.etPassword).setText("iposadm");
        login.findViewById(R.id.btSignIn).performClick();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertNotNull(settingsActivity.findViewById(R.id.etDataSource));
        assertNotNull(settingsActivity.findViewById(R.id.btTestDataSource));
    }
}
