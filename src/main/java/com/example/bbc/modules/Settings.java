/*
 * Keeps the app's configuration as public fields on one shared Instance. loadSettings copies each
 * preference into a field, applying its default, and initPrinter then builds the receipt printer
 * from those fields, so it has to run after loadSettings. State reads dataSource, storeId,
 * cashRegister, userId, printerAddress and the terminal fields from here when it builds request
 * URLs and bodies. The user-validation fields are filled elsewhere, after login.
 */
package com.example.bbc.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.bbc.dataModels.StoreSetup_Result;
import com.example.bbc.dataModels.UserValidationResponse;
import com.example.bbc.interfaces.Printer;
import com.example.bbc.printers.EpsonFiscalPrinter;
import com.example.bbc.printers.EpsonNonFiscalPrinter;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

// The device settings (default shared preferences, written by SettingsFragment and LoginActivity)
// and what the signed-in user brings with him (store setup, user settings, available modules).
public class Settings {

    /**
     * Not assigned in this class; every reader goes through this static reference.
     */
    public static Settings Instance;

    // printerType_preference values
    private final static int PRINTER_TYPE_FISCAL = 0;
    /**
     * Only value 1 selects the non-fiscal printer; initPrinter sends any other stored value,
     * including unknown ones, to the fiscal branch.
     */
    private final static int PRINTER_TYPE_NON_FISCAL = 1;

    private final static String DEFAULT_DATA_SOURCE = "portal.pos-vendor.example/dev";

    // from the user validation
    public StoreSetup_Result storeSetup;
    public UserValidationResponse userSettings;
    /**
     * Starts empty; State replaces it with a new list object on each load, so an old reference
     * does not see updates.
     */
    public List<String> availableModules = new ArrayList<>();

    // receipt printer, created by initPrinter
    public Printer printer;

    // true for the labels-only build of the app
    public boolean isLabelApp = false;

    // web service
    public String dataSource;
    /**
     * storeId and cashRegister are boxed but always set by loadSettings; State.args copies them,
     * with userId, into every key/value request body.
     */
    public Integer storeId;
    public Integer cashRegister;
    public boolean isLogisticModeEnabled;

    // user
    public String userId;
    public String username;
    public String password;

    // receipt printer
    public boolean isPrinterEnabled;
    public String printerAddress;
    public int printerType;
    public int printerSeries;
    public int printerFont;
    public int fiscalDocumentType;

    // scanner: 0 camera, 1 internal reader (Zebra), 2 external (keyboard)
    public Integer scannerType;

    // payment terminal
    public boolean isPaymentTerminalEnabled;
    public String terminalWS;
    public String terminalIp;
    public String terminalId;

    // logistics
    public boolean requestJobDescription;

    // label printer
    public boolean isLabelPrinterEnabled;
    public String labelPrinterAddress;
    public Integer labelPrinterPort;

    public void loadSettings(Context context) {
        // All fields come from the default preferences file, so they match what the preference
        // screens wrote.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // withScheme trims the stored value and adds a scheme only when it has none; an empty
        // stored value stays empty.
        dataSource = withScheme(sharedPreferences.getString("dataSource_preference", DEFAULT_DATA_SOURCE));
        // These keys are read with getInt, so each must be stored as an int; SharedPreferences
        // throws ClassCastException for a value stored as a string.
        storeId = sharedPreferences.getInt("storeId_preference", 1);
        cashRegister = sharedPreferences.getInt("cashRegister_preference", 1);
        isLogisticModeEnabled = sharedPreferences.getBoolean("logisticMode_preference", false);

        userId = sharedPreferences.getString("userId_preference", null);
        username = sharedPreferences.getString("username_preference", null);
        password = sharedPreferences.getString("password_preference", null);

        // The printer is on by default, but initPrinter still creates nothing until an address is
        // set.
        isPrinterEnabled = sharedPreferences.getBoolean("enablePrinter_preference", true);
        printerAddress = sharedPreferences.getString("printerAddress_preference", "");
        printerType = sharedPreferences.getInt("printerType_preference", PRINTER_TYPE_FISCAL);
        printerSeries = sharedPreferences.getInt("printerSeries_preference", 0);
        printerFont = sharedPreferences.getInt("printerFont_preference", 0);
        fiscalDocumentType = sharedPreferences.getInt("fiscalDocumentType_preference", 0);

        scannerType = sharedPreferences.getInt("scannerType_preference", 0);

        isPaymentTerminalEnabled = sharedPreferences.getBoolean("enablePaymentTerminal_preference", false);
        terminalWS = sharedPreferences.getString("terminalWS_preference", "");
        terminalIp = sharedPreferences.getString("terminalIp_preference", "");
        terminalId = sharedPreferences.getString("terminalId_preference", "");

        requestJobDescription = sharedPreferences.getBoolean("requestJobDesc_preference", false);

        isLabelPrinterEnabled = sharedPreferences.getBoolean("enableLablePrinter_preference", false);
        labelPrinterAddress = sharedPreferences.getString("labelPrinterAddress_preference", "");
        // stored as text; empty means the printer's default port
        labelPrinterPort = Util.tryParseInteger(sharedPreferences.getString("labelPrinterPort_preference", ""));
    }

    // Creates the receipt printer the settings ask for (none when it is disabled or has no address);
    // the fiscal one is asked its serial number (into State.Instance.fiscalPrinterSN).
    public void initPrinter(Context context) {
        // Cleared first, so calling this again after the settings change drops a printer the new
        // configuration no longer allows.
        printer = null;
        // The labels-only build never gets a receipt printer, whatever the other printer settings
        // say.
        if (!isPrinterEnabled || isLabelApp || printerAddress == null || printerAddress.isEmpty()) {
            return;
        }

        if (printerType == PRINTER_TYPE_NON_FISCAL) {
            printer = new EpsonNonFiscalPrinter(context);
        } else {
            printer = new EpsonFiscalPrinter();
            // The fiscal printer is queried for its serial number as soon as it is created; unlike
            // the non-fiscal one, it gets the context only for this call.
            printer.getFiscalPrinterSerialNumber(context);
        }
    }

    public boolean canUseLabelPrinter() {
        // Both the flag and a non-empty address are needed; a null labelPrinterPort does not block
        // use.
        return isLabelPrinterEnabled && labelPrinterAddress != null && !labelPrinterAddress.isEmpty();
    }

    private static String withScheme(String address) {
        // Null stays null and an empty string stays empty. Unlike State.base, trailing slashes are
        // kept here; base removes them when the request URL is built.
        if (address == null) {
            return null;
        }
        address = address.trim();
        if (!address.isEmpty() && !address.contains("://")) {
            address = "http://" + address;
        }
        return address;
    }
}
