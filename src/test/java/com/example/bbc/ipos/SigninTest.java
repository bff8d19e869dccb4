/*
 * Drives the sign-in, registration, main and settings screens under Robolectric against a
 * BackOfficeServer started before each test and stopped after it, and reads the server's tables
 * through server.data to check what the app sent. Robolectric never starts activities: each step
 * takes the intent recorded by the previous screen with nextStarted and builds the next activity
 * from it. Server answers arrive off the main thread, so each check that depends on one goes
 * through TestSupport.waitFor, which idles the main looper until a condition holds. Dialogs are
 * found by message or title among the shown dialogs. Most assertions read the saved preferences
 * and the Settings and State singletons.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.ipos.activities.LoginActivity;
import com.example.bbc.ipos.activities.LogisticMainActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.RegisterActivity;
import com.example.bbc.ipos.activities.SettingsActivity;
import com.example.bbc.ipos.fragments.AppointmentsFragment;
import com.example.bbc.ipos.fragments.BarcodeScannerFragment;
import com.example.bbc.ipos.fragments.ClinicalStatusFragment;
import com.example.bbc.ipos.fragments.ContactsFragment;
import com.example.bbc.ipos.fragments.LabelsFragment;
import com.example.bbc.ipos.fragments.ProductContainersFragment;
import com.example.bbc.ipos.fragments.ProductFamiliesFragment;
import com.example.bbc.ipos.fragments.ReportsFragment;
import com.example.bbc.ipos.fragments.SettingsFragment;
import com.example.bbc.ipos.fragments.ShoppingCartFragment;
import com.example.bbc.ipos.fragments.WorkOrdersFragment;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.printers.EpsonNonFiscalPrinter;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: sign in, register, the main screen and the settings screen, against the in-process stand-in back office. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {

    /**
     * A new server for each test, created in startServer.
     */
    private BackOfficeServer server;
    /**
     * The application's default preferences, which the assertions read to see what the app saved.
     */
    private SharedPreferences preferences;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and server.address() reports the one actually
        // bound.
        server = BackOfficeServer.start(0);
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- job 1
    @Test
    public void signInSavesTheUsersSetupAndOpensTheMainOrTheLogisticScreen() {
        // The data source must point at the server before sign-in, because sign-in waits on its
        // answer.
        TestSupport.pointDataSourceAt(server);
        // The printer values saved here are what sign-in turns into Settings.Instance.printer,
        // which is checked at the end of the first part.
        preferences.edit().putString("printerAddress_preference", "TCP:127.0.0.1").putInt("printerType_preference", 1).commit();
        Activity login = signIn("anna@example.com", "secret1");
        // nextStarted polls because the next screen starts only once the server has answered.
        Intent next = nextStarted(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After handing over, the login screen finishes.
        assertTrue(login.isFinishing());
        assertEquals("anna@example.com", preferences.getString("username_preference", null));
        assertEquals("secret1", preferences.getString("password_preference", null));
        // The user id is not typed. It comes from the server's answer and goes both to the
        // preference and to Settings.Instance.
        assertEquals("6f1c2a52-0b7e-4b43-9a57-1d2c3e4f5a61", preferences.getString("userId_preference", null));
        assertEquals("6f1c2a52-0b7e-4b43-9a57-1d2c3e4f5a61", Settings.Instance.userId);
        assertEquals("Anna Rossi", Settings.Instance.userSettings.UserName);
        assertTrue(Settings.Instance.storeSetup.IsOpticalClient);
        assertEquals(Arrays.asList("mobilePOS", "mobileProductContainer", "mobileLogistics"), Settings.Instance.availableModules);
        assertEquals("EUR", State.Instance.defaultCurrencyCode);
        assertEquals("€", State.Instance.defaultCurrencySymbol);
        assertEquals(Arrays.asList("Optica Centro", "Via Roma 10, Milano"), State.Instance.headerLines);
        assertEquals(Arrays.asList("Thank you!", "See you soon"), State.Instance.footerLines);
        assertTrue(Settings.Instance.printer instanceof EpsonNonFiscalPrinter);

        // logistic mode on a device of a store with the logistics module
        preferences.edit().putBoolean("logisticMode_preference", true).commit();
        login = signIn("anna@example.com", "secret1");
        assertEquals(LogisticMainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsToldAndDisabledUserMayAskTheConfirmationEmailAgain() {
        TestSupport.pointDataSourceAt(server);
        Activity login = signIn("anna@example.com", "wrong");
        // The rejection arrives asynchronously, so the toast is awaited before its text is
        // compared.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.LoginActivityInvalidUsernameOrPassword), ShadowToast.getTextOfLatestToast());
        // A refused sign-in starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The second seed account is disabled. Its dialog offers resending the confirmation email
        // on the negative button.
        login = signIn("luca@example.com", "secret2");
        AlertDialog alert = dialogSaying(login.getString(R.string.LoginActivityDisabledUser));
        Button resend = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(login.getString(R.string.GeneralResendConfirmationEmail), resend.getText().toString());
        resend.performClick();
        // The server records each resend request in SentEmails. The request is asynchronous, so
        // the row is awaited.
        TestSupport.waitFor(() -> server.data.table("SentEmails").size() == 1);
        JsonObject sent = server.data.table("SentEmails").get(0).getAsJsonObject();
        assertEquals("luca@example.com", sent.get("email").getAsString());
        assertEquals("0d9a7b3c-5e2f-4a1b-8c6d-7e8f9a0b1c22", sent.get("userId").getAsString());
        // After the resend, the app still stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- job 2
    @Test
    public void registerCreatesTheAccountOnceAndReturnsToLoginWithTheEmail() {
        TestSupport.pointDataSourceAt(server);
        Activity login = Launcher.launch(LoginActivity.class);
        login.findViewById(R.id.btCreateNewAccount).performClick();
        Activity register = Robolectric.buildActivity(RegisterActivity.class, nextStarted(login)).setup().get();
        Button btRegister = register.findViewById(R.id.btRegister);
        // fields and values are parallel arrays: values[i] is typed into fields[i].
        int[] fields = {R.id.etCompanyName, R.id.etVatCode, R.id.etCity, R.id.etPhone, R.id.etEmail, R.id.etPassword};
        String[] values = {"Ottica Sud", "IT04999999999", "Napoli", "+39 081 400", "sud@example.com", "pw4"};
        // The button is checked before each field is filled, so it must stay disabled through the
        // first five fields and turn on only after the sixth.
        for (int i = 0; i < fields.length; i++) {
            assertFalse(btRegister.isEnabled());
            type(register, fields[i], values[i]);
        }
        assertTrue(btRegister.isEnabled());
        // Clearing any one field, here the city, turns the button off again.
        type(register, R.id.etCity, "");
        assertFalse(btRegister.isEnabled());
        type(register, R.id.etCity, "Napoli");

        // Registering first shows a confirmation dialog. Only its positive button sends the
        // request.
        btRegister.performClick();
        dialogSaying(register.getString(R.string.RegisterActivityEmailConfirmation)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = nextStarted(register);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // lastRow reads the newest row, the one this registration added.
        JsonObject user = lastRow("Users");
        assertEquals("sud@example.com", user.get("Email").getAsString());
        // The new Stores row carries its company nested under the Companies key.
        JsonObject company = lastRow("Stores").getAsJsonObject("Companies");
        assertEquals("Ottica Sud", company.get("Name").getAsString());
        assertEquals("IT04999999999", company.get("VatCode").getAsString());
        // The returning intent carries the email into the login screen, and the password field
        // stays empty.
        login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals("sud@example.com", login.<EditText>findViewById(R.id.etEmail).getText().toString());
        assertEquals("", login.<EditText>findViewById(R.id.etPassword).getText().toString());

        // the same e-mail again: told it exists, nothing created
        int users = server.data.table("Users").size();
        // A second register screen, built without an intent and typed with the same six values.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        for (int i = 0; i < fields.length; i++) type(register, fields[i], values[i]);
        register.findViewById(R.id.btRegister).performClick();
        dialogSaying(register.getString(R.string.RegisterActivityEmailConfirmation)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The duplicate email is refused with a dialog. The Users count is unchanged and the
        // register screen does not finish.
        dialogSaying(register.getString(R.string.RegisterActivityEmailAlreadyExists));
        assertEquals(users, server.data.table("Users").size());
        assertFalse(register.isFinishing());
    }

    // ---- job 3 (and the settings screen in its not-logged-in form)
    @Test
    public void adminSetsTheDataSourceBeforeSignInThenTheUserSignsIn() {
        // No pointDataSourceAt here, so the settings screen shows its preset data source, locked
        // until a password unlocks it.
        Activity login = signIn("", "iposadm");
        Intent settings = nextStarted(login);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // SettingsActivity places SettingsFragment in content_frame through the framework fragment
        // manager.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        EditText etDataSource = activity.findViewById(R.id.etDataSource);
        assertEquals("portal.pos-vendor.example/dev", etDataSource.getText().toString());
        assertFalse(etDataSource.isEnabled());
        // The job description row shows on this not-logged-in form and is hidden in the drawer
        // form of the last test.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trRequestJobDescription).getVisibility());

        // The password accepted here enables the data source field.
        unlockDataSource(activity, "7879");
        assertTrue(etDataSource.isEnabled());
        // The server address is typed as host and port with no scheme.
        type(activity, R.id.etDataSource, server.address());
        activity.findViewById(R.id.btTestDataSource).performClick();
        // The test button reports the store for the store id, which is 1 here because nothing else
        // was entered.
        dialogSaying("Connection established: store 1");

        // Saving is a menu item. On success it toasts and finishes SettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.btSave);
        assertEquals(activity.getString(R.string.GeneralSavedSuccessfully), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(server.address(), preferences.getString("dataSource_preference", null));
        assertEquals("http://" + server.address(), Settings.Instance.dataSource);

        // No pointDataSourceAt before this sign-in: it reaches the server only because the save
        // above pointed the app there.
        login = signIn("anna@example.com", "secret1");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void settingsRefuseAnEmptyDataSourceAWrongPasswordAndReportAnUnknownStore() {
        TestSupport.pointDataSourceAt(server);
        // The controller is kept so the screen can be paused and resumed at the end.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity activity = controller.get();
        // A wrong password toasts and leaves the field locked. The password dialog stays open, so
        // its negative button is clicked next.
        unlockDataSource(activity, "1234");
        assertEquals(activity.getString(R.string.GeneralWrongPassword), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.etDataSource).isEnabled());
        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        unlockDataSource(activity, "7879");
        // Store 99 is not among the server's stores, so the test reports a connection but an
        // unknown store.
        type(activity, R.id.etStoreId, "99");
        activity.findViewById(R.id.btTestDataSource).performClick();
        dialogSaying("Connected, but store \"99\" is unknown");

        // A single space is refused like an empty data source, so the value is checked after
        // trimming.
        type(activity, R.id.etDataSource, " ");
        shadowOf(activity).clickMenuItem(R.id.btSave);
        assertEquals(activity.getString(R.string.SettingsFragmentInvalidField, activity.getString(R.string.SettingsDataSource)),
                ShadowToast.getTextOfLatestToast());
        // The save is all or nothing: the data source keeps the address from pointDataSourceAt,
        // and the typed store id 99 is not stored.
        assertEquals(server.address(), preferences.getString("dataSource_preference", null));
        assertFalse(preferences.contains("storeId_preference"));
        assertFalse(activity.isFinishing());

        controller.pause().resume(); // back from another screen: the fields are locked, and Edit asks again
        assertFalse(activity.findViewById(R.id.etStoreId).isEnabled());
        unlockDataSource(activity, "7879");
        // Unlocking again with the accepted password re-enables the field.
        assertTrue(activity.findViewById(R.id.etStoreId).isEnabled());
    }

    // ---- job 4
    @Test
    public void mainScreenLoadsModulesStoreAndCountriesAndOpensTheDayWithTheAmountAsked() {
        // openMain signs in and builds MainActivity from the intent the login screen started.
        MainActivity main = openMain("anna@example.com", "secret1");
        // This account has mobilePOS, so the main screen starts on the shopping cart.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ShoppingCartFragment);
        NavigationView navigation = main.findViewById(R.id.navigationView);
        // This account's modules cover every item, so all twelve items show.
        for (int id : new int[]{R.id.shoppingCart, R.id.contacts, R.id.products, R.id.reports, R.id.barcodeScanner, R.id.workOrders,
                R.id.prescriptions, R.id.appointments, R.id.productContainers, R.id.labels, R.id.settings, R.id.logOut}) {
            assertTrue(navigation.getMenu().findItem(id).isVisible());
        }
        assertEquals("anna@example.com", navigation.getHeaderView(0).<TextView>findViewById(R.id.tvUsername).getText().toString());

        // Store and countries load after the main screen starts, so they are awaited before being
        // read.
        TestSupport.waitFor(() -> State.Instance.store != null && !State.Instance.countries.isEmpty());
        assertEquals("Optica Centro", State.Instance.store.Name);
        assertEquals("Optica Demo SRL", State.Instance.store.Company.Name);
        assertEquals("Italy", State.Instance.countries.get(0).Name);
        assertEquals(Arrays.asList("mobilePOS", "mobileProductContainer", "mobileLogistics"), Settings.Instance.availableModules);

        // The open-day dialog comes prefilled with 150.00. The typed 200.5 is what reaches the
        // server.
        AlertDialog amount = dialogTitled(main.getString(R.string.GeneralInsertOpenDayAmount));
        EditText input = amount.findViewById(R.id.editText);
        assertEquals("150.00", input.getText().toString());
        input.setText("200.5");
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the newest OpenDayClosures row is dated today, in the same yyyyMMdd form
        // that today() gives.
        TestSupport.waitFor(() -> lastRow("OpenDayClosures").get("Day").getAsString().equals(today()));
        JsonObject opening = lastRow("OpenDayClosures");
        assertEquals(200.5, opening.get("Amount").getAsDouble(), 0.001);
        // The opening row carries store 1 and the signed-in user's id.
        assertEquals(1, opening.get("StoreId").getAsInt());
        assertEquals("6f1c2a52-0b7e-4b43-9a57-1d2c3e4f5a61", opening.get("UserId").getAsString());
    }

    @Test
    public void containerOnlyStoreStartsOnContainersAndOpeningRetriesAfterAFailedCheck() {
        TestSupport.pointDataSourceAt(server);
        // The third seed account's store has the container modules but not the POS ones.
        Activity login = signIn("paolo@example.com", "secret4");
        Intent next = nextStarted(login);
        // the back office can't be reached when the main screen starts
        Settings.Instance.dataSource = "http://127.0.0.1:1";
        // Sign-in has already run against the server. MainActivity now starts with the data source
        // on loopback port 1, so its open-day check fails.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Without the POS module the start screen is the container list, and the cart and customer
        // items are hidden.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ProductContainersFragment);
        NavigationView navigation = main.findViewById(R.id.navigationView);
        assertTrue(navigation.getMenu().findItem(R.id.productContainers).isVisible());
        assertTrue(navigation.getMenu().findItem(R.id.labels).isVisible());
        for (int id : new int[]{R.id.shoppingCart, R.id.contacts, R.id.workOrders, R.id.prescriptions, R.id.appointments}) {
            assertFalse(navigation.getMenu().findItem(id).isVisible());
        }

        // The failure dialog's positive button retries the check.
        AlertDialog retry = dialogSaying(main.getString(R.string.CouldNotCheckOpenDayClosure));
        // The data source is pointed back at the server before retrying, so the retry reaches it.
        Settings.Instance.dataSource = "http://" + server.address();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the store asks no amount: the day opens with the last amount
        TestSupport.waitFor(() -> lastRow("OpenDayClosures").get("Day").getAsString().equals(today()));
        assertEquals(4001, lastRow("OpenDayClosures").get("StoreId").getAsInt());
        assertEquals(80.0, lastRow("OpenDayClosures").get("Amount").getAsDouble(), 0.001);

        // back while the start-up container list is in edit mode leaves edit mode first
        shadowOf(main).clickMenuItem(R.id.btEdit);
        // The first back press only leaves edit mode. The second finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- job 5
    @Test
    public void drawerOpensEachModuleBackClosesItAndLogOutReturnsToLogin() {
        // TestSupport.signIn has already answered the open-day dialog, so no dialog covers the
        // drawer.
        MainActivity main = TestSupport.signIn(server);
        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        // Pairs of menu id and the fragment class it must show. The shopping cart comes last, so
        // the loop ends back on the start screen.
        Object[][] screens = {
                {R.id.contacts, ContactsFragment.class}, {R.id.prescriptions, ClinicalStatusFragment.class},
                {R.id.workOrders, WorkOrdersFragment.class}, {R.id.appointments, AppointmentsFragment.class},
                {R.id.products, ProductFamiliesFragment.class}, {R.id.reports, ReportsFragment.class},
                {R.id.productContainers, ProductContainersFragment.class}, {R.id.barcodeScanner, BarcodeScannerFragment.class},
                {R.id.labels, LabelsFragment.class}, {R.id.settings, SettingsFragment.class}, {R.id.shoppingCart, ShoppingCartFragment.class}};
        for (Object[] screen : screens) {
            clickDrawerItem(main, drawer, (Integer) screen[0]);
            // The exact class is compared, so a subclass would not pass.
            assertEquals(screen[1], main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }

        // With the drawer open, back closes the drawer instead of finishing the activity.
        drawer.openDrawer(GravityCompat.START);
        slide(drawer, true);
        main.onBackPressed();
        slide(drawer, false);
        assertFalse(main.isFinishing());

        // State.Instance is kept so the check after logout can see that it was replaced.
        State before = State.Instance;
        while (shadowOf(main).getNextStartedActivity() != null) ;
        drawer.openDrawer(GravityCompat.START);
        slide(drawer, true);
        // Logging out finishes the main screen, replaces State.Instance and clears the saved
        // password.
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.logOut, 0);
        assertTrue(main.isFinishing());
        assertTrue(State.Instance != before);
        assertNull(preferences.getString("password_preference", null));
        // The login screen that follows keeps the email and has an empty password field.
        Activity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(main)).setup().get();
        assertEquals("anna@example.com", login.<EditText>findViewById(R.id.etEmail).getText().toString());
        assertEquals("", login.<EditText>findViewById(R.id.etPassword).getText().toString());
    }

    // ---- job 6 (from the drawer, logged in)
    @Test
    public void settingsFromTheDrawerShowTheSavedPreferencesAndSaveThemAll() {
        MainActivity main = TestSupport.signIn(server);
        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        clickDrawerItem(main, drawer, R.id.settings);
        assertEquals(server.address(), main.<EditText>findViewById(R.id.etDataSource).getText().toString());
        assertEquals("1", main.<EditText>findViewById(R.id.etStoreId).getText().toString());
        assertEquals("1", main.<EditText>findViewById(R.id.etCashRegister).getText().toString());
        // When logged in, the job description row is hidden and the logistic switch shows.
        assertEquals(View.GONE, main.findViewById(R.id.trRequestJobDescription).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logisticSwitch).getVisibility());

        // When logged in, unlocking enables the cash register but leaves the data source locked.
        unlockDataSource(main, "7879");
        assertFalse(main.findViewById(R.id.etDataSource).isEnabled());
        assertTrue(main.findViewById(R.id.etCashRegister).isEnabled());
        type(main, R.id.etCashRegister, "2");
        main.findViewById(R.id.btTestDataSource).performClick();
        dialogSaying("Connection established: store 1");
        main.findViewById(R.id.rbNonFiscal).performClick();
        type(main, R.id.etPrinterAddress, "192.168.4.10");
        // performClick toggles the switch; after saving, enablePaymentTerminal_preference reads
        // true.
        main.findViewById(R.id.swEnablePaymentTerminal).performClick();
        type(main, R.id.etTerminalWS, "127.0.0.1:4040");
        type(main, R.id.etTerminalIp, "192.168.4.20");
        type(main, R.id.etTerminalId, "T4");

        shadowOf(main).clickMenuItem(R.id.btSave);
        assertEquals(main.getString(R.string.GeneralSavedSuccessfully), ShadowToast.getTextOfLatestToast());
        // Saved from the drawer, the screen stays open, unlike SettingsActivity, which finishes.
        assertFalse(main.isFinishing());
        assertEquals(2, preferences.getInt("cashRegister_preference", 0));
        assertEquals(1, preferences.getInt("printerType_preference", 0));
        assertEquals("TCP:192.168.4.10", preferences.getString("printerAddress_preference", null));
        assertTrue(preferences.getBoolean("enablePaymentTerminal_preference", false));
        assertEquals("T4", preferences.getString("terminalId_preference", null));
        // cashRegister is an Integer, so it is compared with a boxed 2.
        assertEquals(Integer.valueOf(2), Settings.Instance.cashRegister);
        assertEquals("192.168.4.20", Settings.Instance.terminalIp);
        assertTrue(Settings.Instance.printer instanceof EpsonNonFiscalPrinter);
    }

    // ---- helpers

    private static Activity signIn(String email, String password) {
        // Each call launches a new login screen, so earlier recorded intents do not interfere.
        Activity login = Launcher.launch(LoginActivity.class);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btSignIn).performClick();
        return login;
    }

    /**
     * Points the app at the server first, then waits for the started intent and builds
     * MainActivity from it.
     */
    private MainActivity openMain(String email, String password) {
        TestSupport.pointDataSourceAt(server);
        Intent next = nextStarted(signIn(email, password));
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Sets the text directly. The register button's enabled state follows these calls, as the
     * register test shows.
     */
    private static void type(Activity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    private static Intent nextStarted(Activity activity) {
        // A one-element array lets the lambda store its result. getNextStartedActivity consumes
        // the intent, so it is captured in the same call that tests it.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void unlockDataSource(Activity activity, String password) {
        // The edit button opens a password dialog. After confirming, the looper is idled so the
        // toast and the field states apply before the caller checks them.
        activity.findViewById(R.id.btEditDataSource).performClick();
        AlertDialog dialog = dialogTitled(activity.getString(R.string.GeneralInsertPassword));
        dialog.<EditText>findViewById(R.id.editText).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the dialog's message text exactly.
     */
    private static AlertDialog dialogSaying(String message) {
        return waitForDialog(d -> {
            TextView tv = d.findViewById(android.R.id.message);
            return tv != null && message.equals(tv.getText().toString());
        });
    }

    /**
     * AppCompat dialogs show their title in alertTitle, so the title is read from there.
     */
    private static AlertDialog dialogTitled(String title) {
        return waitForDialog(d -> {
            TextView tv = d.findViewById(androidx.appcompat.R.id.alertTitle);
            return tv != null && title.equals(tv.getText().toString());
        });
    }

    /**
     * Every shown dialog is scanned and a later match overwrites an earlier one, so the most
     * recently shown match wins. If none appears within waitFor's limit, the wait throws.
     */
    private static AlertDialog waitForDialog(java.util.function.Predicate<Dialog> which) {
        AlertDialog[] found = new AlertDialog[1];
        TestSupport.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && which.test(d)) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // opens the drawer and taps the item (as the item's view does: through the navigation menu)
    private static void clickDrawerItem(MainActivity main, DrawerLayout drawer, int itemId) {
        drawer.openDrawer(GravityCompat.START);
        slide(drawer, true);
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(itemId, 0);
        // Selecting an item must also close the drawer; slide checks that it closes.
        slide(drawer, false);
    }

    // The host draws no frames, and the drawer moves in computeScroll (called while drawing): step it here.
    private static void slide(DrawerLayout drawer, boolean toOpen) {
        // At most 40 steps of 50 ms, about 2 s of looper time. The loop stops early once the
        // drawer reaches the wanted state.
        for (int i = 0; i < 40 && drawer.isDrawerOpen(GravityCompat.START) != toOpen; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        // Fails if the drawer never reached the wanted state.
        assertEquals(toOpen, drawer.isDrawerOpen(GravityCompat.START));
        // Runs what the drawer posted once it settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject lastRow(String table) {
        JsonArray rows = server.data.table(table);
        // Takes the newest row and throws on an empty table, since the index would be -1.
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    private static String today() {
        // Today's local date as eight digits, year then month then day, the form the Day field is
        // compared in.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
