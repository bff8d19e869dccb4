/*
 * Shows and edits the app's device and connection settings: values are read from the default
 * SharedPreferences into form controls and written back when the menu's save item is pressed.
 * onCreateView binds the views, builds the spinner adapters and loads the stored values, and only
 * then attaches listeners. From then on, check-change and spinner callbacks show or hide the
 * printer, payment terminal and label printer rows to match the switches and radio buttons. Test
 * buttons pass the typed values to State, EpsonNonFiscalPrinter or ZebraLabelPrinter behind a
 * shared progress dialog and report the result in an alert. Saving validates first, which may
 * rewrite the printer address with a connection prefix, then commits every key and asks Settings
 * to reload.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.example.bbc.customViews.CustomProgressDialog;
import com.example.bbc.dataModels.PrinterData;
import com.example.bbc.dataModels.PrinterInfo;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.OperationListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.DeviceDiscoverActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.printers.EpsonNonFiscalPrinter;
import com.example.bbc.printers.ZebraLabelPrinter;
import com.example.bbc.utility.ThreadHelper;
import com.example.bbc.utility.Util;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for its spinners, compound buttons, touches and clicks, so
 * each handler below works out which control fired from that view's id or type.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
                                                          View.OnTouchListener, View.OnClickListener
{
    /**
     * Root of the inflated layout. bindControls looks every control up inside it, so it must be
     * assigned in onCreateView before that call.
     */
    View view;

    /**
     * Host activity, captured in onCreate. It is the context for the adapters, dialogs, toasts,
     * the input method service and the discovery intents.
     */
    Activity activity;

    // controls
    TextView tvDataSource, tvStoreId, tvCashRegister;
    TextView tvAdvanced;
    TextView tvPrinter, tvPrinterAddress, tvPrinterType, tvPrinterSeries, tvFont, tvFiscalDocument, tvFiscalDocumentType;
    TextView tvPaymentTerminal, tvTerminalWS, tvTerminalIp, tvTerminalId;
    TextView tvScanner, tvScannerType, tvVersion;
    TextView tvRequestJobDescription, tvLabelPrinterAddress, tvLabelPrinterPort;
    EditText etDataSource, etStoreId, etCashRegister, etPrinterAddress;
    EditText etTerminalWS, etTerminalIp, etTerminalId, etLabelPrinterAddress, etLabelPrinterPort;
    Spinner spPrinterSeries, spPrinterFont;
    Button btEditDataSource, btTestDataSource, btSearchPrinter, btTestPrinter, btTestTerminal;
    Button btTestLabelPrinter, btSearchLabelPrinter;
    RadioButton rbFiscal, rbNonFiscal, rbFiscalDocumentReceipt, rbFiscalDocumentInvoice;
    RadioButton rbCameraScanner, rbInternalScanner, rbExternalScanner;
    TableRow trPrinterAddress, trPrinterType, trPrinterSeries, trPrinterFont, trPrinterButtons;
    TableRow trTerminalWS, trTerminalIp, trTerminalId;
    TableRow trScanner, trScannerType, trRequestJobDescription;
    TableRow trTestTerminal, trTestLabelPrinter, trLabelPrinterAddress, trLabelPrinterPort;
    TableRow trEnablePrinter, trFiscalDocument, trFiscalDocumentType, trEnablePaymentTerminal;
    SwitchCompat swEnablePrinter, swEnablePaymentTerminal, swRequestJobDescription, swEnableLabelPrinter;
    Switch swLogisticMode;

    // adapters
    ArrayAdapter<String> printerSeriesAdapter, printerFontAdapter;
    /**
     * Backing list handed to printerFontAdapter. fillFonts clears and refills this same list, so
     * the adapter shows the new entries once it is notified.
     */
    List<String> fonts = new ArrayList<String>();

    // flags
    boolean isDataSourceEditEnabled = false;
    /**
     * Comes from the IsUserLoggedIn argument and stays true when that argument is absent. When
     * false, the data source field can be unlocked, the job description row is shown, and a save
     * returns to the previous screen instead of initialising the printer.
     */
    boolean isUserLoggedIn = true;

    // settings
    SharedPreferences sharedPreferences;
    /**
     * Positions of the chosen printer series and font. They are read from preferences on load and
     * updated by onItemSelected, but saveSettings reads the spinner positions instead of these
     * fields.
     */
    int printerSeries, printerFont;

    /**
     * Dialog created by the latest showProgressDialog call. hideProgressDialog dismisses it, and
     * onDestroyView clears the reference.
     */
    CustomProgressDialog progressDialog;

    // constants
    final static int DISCOVER_PRINTER = 1;
    /**
     * Request codes for DeviceDiscoverActivity. onActivityResult uses them to tell a receipt
     * printer result (1) from a label printer result (2).
     */
    final static int DISCOVER_LABEL_PRINTER = 2;
    /**
     * The requestPassword dialog compares the typed text with this value; a match unlocks the data
     * source, store id, cash register and logistic mode controls.
     */
    public final static String DATA_SOURCE_EDIT_PASSWORD = "7879";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity is kept in a field here because every later step, including the background
        // test callbacks, uses it as its context.
        activity = getActivity();
        activity.setTitle(R.string.GeneralSettings);

        // Without this call onCreateOptionsMenu is never invoked, and the save item would not
        // appear.
        setHasOptionsMenu(true);

        // Arguments are optional; with none, the screen behaves as if a user is logged in.
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            isUserLoggedIn = bundle.getBoolean("IsUserLoggedIn", true);
        }

        // loadDataInControls and saveSettings use the same key strings on this preferences object,
        // so renaming a key means changing it in both methods.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The order matters. loadDataInControls calls fillFonts, which notifies
        // printerFontAdapter, so setAdapters must run first. Listeners are attached last so the
        // setChecked calls made while loading do not reach onCheckedChanged; the loader sets row
        // visibility directly instead.
        bindControls();
        setAdapters();
        loadDataInControls();
        setListeners();

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The save item is enabled here explicitly, whatever its state in the menu resource.
        inflater.inflate(R.menu.save_button_menu, menu);

        // set available options
        menu.findItem(R.id.btSave).setEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.btSave)
        {
            // swEnablePrinter is passed only as some view in this window whose token closeKeyboard
            // can use to hide the keyboard before saving.
            closeKeyboard(swEnablePrinter);
            saveSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Leaving the screen relocks the fields opened by the password, so the password is asked
        // for again on return.
        setDataSourceEditPermission(false);
        isDataSourceEditEnabled = false;

        super.onPause();
    }


    // bind local controls to their layout
    private void bindControls() {
        // Each lookup is cast to the field's declared control type. An id absent from
        // fragment_settings leaves its field null, and the first later use of that field fails.
        trPrinterAddress = (TableRow) view.findViewById(R.id.trPrinterAddress);
        trPrinterType = (TableRow) view.findViewById(R.id.trPrinterType);
        trPrinterSeries = (TableRow) view.findViewById(R.id.trPrinterSeries);
        trPrinterFont = (TableRow) view.findViewById(R.id.trPrinterFont);
        trPrinterButtons = (TableRow) view.findViewById(R.id.trPrinterButtons);
        trScanner = (TableRow) view.findViewById(R.id.trScanner);
        trScannerType = (TableRow) view.findViewById(R.id.trScannerType);

        tvDataSource = (TextView) view.findViewById(R.id.tvDataSource);
        tvStoreId = (TextView) view.findViewById(R.id.tvStoreId);
        tvCashRegister = (TextView) view.findViewById(R.id.tvCashRegister);
        // The logistic mode toggle is a framework Switch, not a SwitchCompat like the other
        // toggles, and its layout id is logisticSwitch.
        swLogisticMode = (Switch) view.findViewById(R.id.logisticSwitch);
        tvAdvanced = (TextView) view.findViewById(R.id.tvAdvanced);
        tvPrinter = (TextView) view.findViewById(R.id.tvPrinter);
        tvPrinterAddress = (TextView) view.findViewById(R.id.tvPrinterAddress);
        tvPrinterType = (TextView) view.findViewById(R.id.tvPrinterType);
        tvPrinterSeries = (TextView) view.findViewById(R.id.tvPrinterSeries);
        tvFont = (TextView) view.findViewById(R.id.tvFont);
        tvFiscalDocument = (TextView) view.findViewById(R.id.tvFiscalDocument);
        tvFiscalDocumentType = (TextView) view.findViewById(R.id.tvFiscalDocumentType);
        tvPaymentTerminal = (TextView) view.findViewById(R.id.tvPaymentTerminal);
        tvTerminalWS = (TextView) view.findViewById(R.id.tvTerminalWS);
        tvTerminalIp = (TextView) view.findViewById(R.id.tvTerminalIp);
        tvTerminalId = (TextView) view.findViewById(R.id.tvTerminalId);

        etDataSource = (EditText) view.findViewById(R.id.etDataSource);
        etStoreId = (EditText) view.findViewById(R.id.etStoreId);
        etCashRegister = (EditText) view.findViewById(R.id.etCashRegister);
        etPrinterAddress = (EditText) view.findViewById(R.id.etPrinterAddress);
        etTerminalWS = (EditText) view.findViewById(R.id.etTerminalWS);
        etTerminalIp = (EditText) view.findViewById(R.id.etTerminalIp);
        etTerminalId = (EditText) view.findViewById(R.id.etTerminalId);

        rbFiscal = (RadioButton) view.findViewById(R.id.rbFiscal);
        rbNonFiscal = (RadioButton) view.findViewById(R.id.rbNonFiscal);

        spPrinterSeries = (Spinner) view.findViewById(R.id.spPrinterSeries);
        spPrinterFont = (Spinner) view.findViewById(R.id.spPrinterFont);

        swEnablePrinter = (SwitchCompat) view.findViewById(R.id.swEnablePrinter);

        btEditDataSource = (Button) view.findViewById(R.id.btEditDataSource);
        btTestDataSource = (Button) view.findViewById(R.id.btTestDataSource);
        btSearchPrinter = (Button) view.findViewById(R.id.btSearchPrinter);
        btTestPrinter = (Button) view.findViewById(R.id.btTestPrinter);
        btTestTerminal = (Button) view.findViewById(R.id.btTestTerminal);

        rbFiscalDocumentReceipt = (RadioButton) view.findViewById(R.id.rbFiscalDocumentReceipt);
        rbFiscalDocumentInvoice = (RadioButton) view.findViewById(R.id.rbFiscalDocumentInvoice);

        rbCameraScanner = (RadioButton) view.findViewById(R.id.rbCameraScanner);
        // The internal scanner option uses the layout id rbReaderScanner, and the external option
        // uses rbExternal.
        rbInternalScanner = (RadioButton) view.findViewById(R.id.rbReaderScanner);
        rbExternalScanner = (RadioButton) view.findViewById(R.id.rbExternal);
        tvScanner = (TextView) view.findViewById(R.id.tvScanner);
        tvScannerType = (TextView) view.findViewById(R.id.tvScannerType);

        tvVersion = (TextView) view.findViewById(R.id.tvVersion);

        swRequestJobDescription = (SwitchCompat) view.findViewById(R.id.swRequestJobDescription);

        swEnablePaymentTerminal = (SwitchCompat) view.findViewById(R.id.swEnablePaymentTerminal);
        swEnableLabelPrinter = (SwitchCompat) view.findViewById(R.id.swEnableLabelPrinter);

        trLabelPrinterAddress = (TableRow) view.findViewById(R.id.trLabelPrinterAddress);
        trLabelPrinterPort = (TableRow) view.findViewById(R.id.trLabelPrinterPort);
        trTestTerminal = (TableRow) view.findViewById(R.id.trTestTerminal);
        trTestLabelPrinter = (TableRow) view.findViewById(R.id.trTestLabelPrinter);
        trTerminalWS = (TableRow) view.findViewById(R.id.trTerminalWS);
        trTerminalIp = (TableRow) view.findViewById(R.id.trTerminalIp);
        trTerminalId = (TableRow) view.findViewById(R.id.trTerminalId);
        trRequestJobDescription = (TableRow) view.findViewById(R.id.trRequestJobDescription);

        tvLabelPrinterAddress = (TextView) view.findViewById(R.id.tvLabelPrinterAddress);
        tvLabelPrinterPort = (TextView) view.findViewById(R.id.tvLabelPrinterPort);
        tvRequestJobDescription = (TextView) view.findViewById(R.id.tvRequestJobDescription);

        etLabelPrinterAddress = (EditText) view.findViewById(R.id.etLabelPrinterAddress);
        etLabelPrinterPort = (EditText) view.findViewById(R.id.etLabelPrinterPort);

        btTestLabelPrinter = (Button) view.findViewById(R.id.btTestLabelPrinter);
        btSearchLabelPrinter = (Button) view.findViewById(R.id.btSearchLabelPrinter);

        trEnablePrinter = (TableRow) view.findViewById(R.id.trEnablePrinter);
        trFiscalDocument = (TableRow) view.findViewById(R.id.trFiscalDocument);
        trFiscalDocumentType = (TableRow) view.findViewById(R.id.trFiscalDocumentType);
        trEnablePaymentTerminal = (TableRow) view.findViewById(R.id.trEnablePaymentTerminal);
    }


    // set adapters
    private void setAdapters()
    {
        // The series spinner lists PrinterData.series as is, so a stored series value is a
        // position in that array.
        printerSeriesAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, PrinterData.series);
        printerSeriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrinterSeries.setAdapter(printerSeriesAdapter);

        // The font spinner starts with the empty fonts list; fillFonts fills it once a series
        // index is known.
        printerFontAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fonts);
        printerFontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrinterFont.setAdapter(printerFontAdapter);
    }


    // fill controls with data from previous saving
    private void loadDataInControls()
    {
        // Missing keys fall back to the defaults in these calls. A fresh install therefore shows
        // store 1, cash register 1, an enabled fiscal printer, logistic mode off and empty
        // terminal and label printer fields.
        String dataSource = sharedPreferences.getString("dataSource_preference", "portal.pos-vendor.example/dev");
        etDataSource.setText(dataSource);

        etStoreId.setText(String.valueOf(sharedPreferences.getInt("storeId_preference", 1)));
        etCashRegister.setText(String.valueOf(sharedPreferences.getInt("cashRegister_preference", 1)));
        swLogisticMode.setChecked(sharedPreferences.getBoolean("logisticMode_preference", false));

        etTerminalWS.setText(sharedPreferences.getString("terminalWS_preference", ""));
        etTerminalIp.setText(sharedPreferences.getString("terminalIp_preference", ""));
        etTerminalId.setText(sharedPreferences.getString("terminalId_preference", ""));

        etPrinterAddress.setText(sharedPreferences.getString("printerAddress_preference", ""));

        // Type 0 means fiscal and 1 means non-fiscal, matching saveSettings. Any other stored
        // value checks neither radio button and leaves the series and font rows as the layout
        // declares them.
        int printerType = sharedPreferences.getInt("printerType_preference", 0);
        if (printerType == 0)
        {
            setNonFiscalPrinterSettingsVisibility(View.GONE);
            rbFiscal.setChecked(true);
        }
        else if (printerType == 1)
        {
            setNonFiscalPrinterSettingsVisibility(View.VISIBLE);
            rbNonFiscal.setChecked(true);
        }

        // This block runs after the type block on purpose: a disabled printer hides the series and
        // font rows even when the non-fiscal branch above has just shown them.
        boolean isPrinterEnabled = sharedPreferences.getBoolean("enablePrinter_preference", true);
        swEnablePrinter.setChecked(isPrinterEnabled);
        if (isPrinterEnabled)
        {
            setPrinterSettingsVisibility(View.VISIBLE);
        }
        else
        {
            setPrinterSettingsVisibility(View.GONE);
        }

        // fillFonts must run before the font selection is restored, or the font spinner has no
        // entries to select. For example, a series with 4 fonts gives entries 1 to 4, and a stored
        // font of 2 selects the entry labelled 3.
        printerSeries = sharedPreferences.getInt("printerSeries_preference", 0);
        spPrinterSeries.setSelection(printerSeries, false);
        fillFonts(printerSeries);

        printerFont = sharedPreferences.getInt("printerFont_preference", 0);
        spPrinterFont.setSelection(printerFont, false);

        int fiscalDocumentType = sharedPreferences.getInt("fiscalDocumentType_preference", 0);
        if (fiscalDocumentType == 0)
        {
            rbFiscalDocumentReceipt.setChecked(true);
        }
        else
        {
            rbFiscalDocumentInvoice.setChecked(true);
        }

        // The internal scanner option is offered only on devices that State flags as Zebra
        // devices.
        if (State.Instance.isZebraDevice)
        {
            rbInternalScanner.setVisibility(View.VISIBLE);
        }
        else
        {
            rbInternalScanner.setVisibility(View.GONE);
        }

        // A stored 1 still checks the internal scanner button even when the step above hid it.
        // Values other than 0, 1 or 2 leave every scanner button unchecked.
        int scannerType = sharedPreferences.getInt("scannerType_preference", 0);
        if (scannerType == 0)
        {
            rbCameraScanner.setChecked(true);
        }
        else if (scannerType == 1)
        {
            rbInternalScanner.setChecked(true);
        }
        else if (scannerType == 2)
        {
            rbExternalScanner.setChecked(true);
        }

        boolean requestJobDescription = sharedPreferences.getBoolean("requestJobDesc_preference", false);
        swRequestJobDescription.setChecked(requestJobDescription);

        // The job description switch is offered only when the screen was opened without a
        // logged-in user.
        if (isUserLoggedIn)
        {
            trRequestJobDescription.setVisibility(View.GONE);
        }
        else
        {
            trRequestJobDescription.setVisibility(View.VISIBLE);
        }

        boolean isPaymentTerminalEnabled = sharedPreferences.getBoolean("enablePaymentTerminal_preference", false);
        swEnablePaymentTerminal.setChecked(isPaymentTerminalEnabled);
        if (isPaymentTerminalEnabled)
        {
            setPaymentTerminalSettingsVisibility(View.VISIBLE);
        }
        else
        {
            setPaymentTerminalSettingsVisibility(View.GONE);
        }

        // The key is spelled enableLablePrinter_preference, exactly as saveSettings writes it;
        // both spellings must stay identical for the value to round-trip.
        boolean isLabelPrinterEnabled = sharedPreferences.getBoolean("enableLablePrinter_preference", false);
        swEnableLabelPrinter.setChecked(isLabelPrinterEnabled);
        if (isLabelPrinterEnabled)
        {
            setLabelPrinterSettingsVisibility(View.VISIBLE);
        }
        else
        {
            setLabelPrinterSettingsVisibility(View.GONE);
        }

        etLabelPrinterAddress.setText(sharedPreferences.getString("labelPrinterAddress_preference", ""));
        etLabelPrinterPort.setText(sharedPreferences.getString("labelPrinterPort_preference", ""));

        tvVersion.setText("Ver. 4.24.5.1");

        // This runs after all the switch-driven visibility calls, so in a label app these rows
        // stay hidden whatever the stored switches say. The label printer rows keep the visibility
        // set above.
        if (Settings.Instance.isLabelApp)
        {
            trEnablePrinter.setVisibility(View.GONE);
            trPrinterAddress.setVisibility(View.GONE);
            trPrinterType.setVisibility(View.GONE);
            trPrinterSeries.setVisibility(View.GONE);
            trPrinterFont.setVisibility(View.GONE);
            trPrinterButtons.setVisibility(View.GONE);
            trFiscalDocument.setVisibility(View.GONE);
            trFiscalDocumentType.setVisibility(View.GONE);
            trEnablePaymentTerminal.setVisibility(View.GONE);
            trTerminalWS.setVisibility(View.GONE);
            trTerminalIp.setVisibility(View.GONE);
            trTerminalId.setVisibility(View.GONE);
            trTestTerminal.setVisibility(View.GONE);
            trRequestJobDescription.setVisibility(View.GONE);
        }

        // The logistic mode switch is hidden unless Settings lists the mobileLogistics module
        // among the available ones.
        if (Settings.Instance.availableModules.contains("mobileLogistics") == false)
        {
            swLogisticMode.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces the font entries with 1-based labels, one for each font PrinterData.fonts holds for
     * the series. For a series with 3 fonts the spinner shows 1, 2 and 3, while the value saved is
     * the 0-based position. An index outside PrinterData.fonts throws
     * ArrayIndexOutOfBoundsException.
     */
    private void fillFonts(int seriesIndex)
    {
        fonts.clear();
        for (int i = 0; i < PrinterData.fonts[seriesIndex].length; i++)
        {
            fonts.add(String.valueOf(i + 1));
        }

        printerFontAdapter.notifyDataSetChanged();
    }


    private void setListeners()
    {
        spPrinterSeries.setOnItemSelectedListener(this);
        spPrinterFont.setOnItemSelectedListener(this);
        rbFiscal.setOnCheckedChangeListener(this);
        rbNonFiscal.setOnCheckedChangeListener(this);
        swEnablePrinter.setOnCheckedChangeListener(this);

        // Labels, radio buttons, switches and spinners get the touch listener so that touching
        // them hides the keyboard. The radio buttons and switches also get the check listener that
        // drives row visibility.
        rbFiscal.setOnTouchListener(this);
        rbNonFiscal.setOnTouchListener(this);
        swEnablePrinter.setOnTouchListener(this);
        spPrinterFont.setOnTouchListener(this);
        spPrinterSeries.setOnTouchListener(this);

        btEditDataSource.setOnClickListener(this);
        btTestDataSource.setOnClickListener(this);
        btSearchPrinter.setOnClickListener(this);
        btTestPrinter.setOnClickListener(this);
        btTestTerminal.setOnClickListener(this);

        // The fiscal document buttons are registered for both check and click events, but
        // onCheckedChanged has no branch for them. A click only closes the keyboard, because
        // RadioButton is a Button subclass.
        rbFiscalDocumentReceipt.setOnCheckedChangeListener(this);
        rbFiscalDocumentInvoice.setOnCheckedChangeListener(this);

        rbFiscalDocumentReceipt.setOnClickListener(this);
        rbFiscalDocumentInvoice.setOnClickListener(this);

        rbCameraScanner.setOnTouchListener(this);
        rbInternalScanner.setOnTouchListener(this);

        tvDataSource.setOnTouchListener(this);
        tvStoreId.setOnTouchListener(this);
        tvCashRegister.setOnTouchListener(this);
        swLogisticMode.setOnTouchListener(this);
        tvAdvanced.setOnTouchListener(this);
        tvPrinter.setOnTouchListener(this);
        tvPrinterAddress.setOnTouchListener(this);
        tvPrinterType.setOnTouchListener(this);
        tvPrinterSeries.setOnTouchListener(this);
        tvFont.setOnTouchListener(this);
        tvFiscalDocument.setOnTouchListener(this);
        tvFiscalDocumentType.setOnTouchListener(this);
        tvPaymentTerminal.setOnTouchListener(this);
        tvTerminalWS.setOnTouchListener(this);
        tvTerminalIp.setOnTouchListener(this);
        tvTerminalId.setOnTouchListener(this);
        tvScanner.setOnTouchListener(this);
        tvScannerType.setOnTouchListener(this);
        rbExternalScanner.setOnTouchListener(this);
        tvRequestJobDescription.setOnTouchListener(this);

        swEnablePaymentTerminal.setOnCheckedChangeListener(this);
        swEnableLabelPrinter.setOnCheckedChangeListener(this);
        swEnablePaymentTerminal.setOnTouchListener(this);
        swEnableLabelPrinter.setOnTouchListener(this);

        tvLabelPrinterAddress.setOnTouchListener(this);
        tvLabelPrinterPort.setOnTouchListener(this);
        btTestLabelPrinter.setOnClickListener(this);
        btSearchLabelPrinter.setOnClickListener(this);
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Both spinners share this callback, so the id of the adapter view picks the branch.
        if (adapterView.getId() == spPrinterSeries.getId())
        {
            printerSeries = position;

            // A new series makes the old font position meaningless, so the font selection goes
            // back to 0 before the list is rebuilt for that series.
            spPrinterFont.setSelection(0);

            fillFonts(printerSeries);
        }
        else if (adapterView.getId() == spPrinterFont.getId())
        {
            printerFont = position;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // Radio buttons fire both when checked and when unchecked, so the fiscal branches act only
        // when isChecked is true. The switches act on either state.
        int id = compoundButton.getId();

        if (id == R.id.rbFiscal && isChecked)
        {
            setNonFiscalPrinterSettingsVisibility(View.GONE);
        }
        else if (id == R.id.rbNonFiscal && isChecked)
        {
            setNonFiscalPrinterSettingsVisibility(View.VISIBLE);
        }
        else if (id == R.id.swEnablePrinter)
        {
            if (isChecked)
            {
                setPrinterSettingsVisibility(View.VISIBLE);
            }
            else
            {
                setPrinterSettingsVisibility(View.GONE);
            }
        }
        else if (id == R.id.swEnablePaymentTerminal)
        {
            if (isChecked)
            {
                setPaymentTerminalSettingsVisibility(View.VISIBLE);
            }
            else
            {
                setPaymentTerminalSettingsVisibility(View.GONE);
            }
        }
        else if (id == R.id.swEnableLabelPrinter)
        {
            if (isChecked)
            {
                setLabelPrinterSettingsVisibility(View.VISIBLE);
            }
            else
            {
                setLabelPrinterSettingsVisibility(View.GONE);
            }
        }
    }


    /**
     * Toggles only the series and font rows and the search button. It does not look at the printer
     * switch.
     */
    private void setNonFiscalPrinterSettingsVisibility(int visibility)
    {
        trPrinterSeries.setVisibility(visibility);
        trPrinterFont.setVisibility(visibility);
        btSearchPrinter.setVisibility(visibility);
    }


    private void setPrinterSettingsVisibility(int visibility)
    {
        trPrinterAddress.setVisibility(visibility);
        trPrinterType.setVisibility(visibility);

        // When showing the section, the series and font rows follow it only for a non-fiscal
        // printer; when hiding, they always follow. For example, turning the printer on with
        // fiscal checked shows the address, type and button rows while series and font stay
        // hidden.
        if (visibility == View.GONE || rbNonFiscal.isChecked())
        {
            trPrinterSeries.setVisibility(visibility);
            trPrinterFont.setVisibility(visibility);
        }

        trPrinterButtons.setVisibility(visibility);
    }


    /**
     * Shows or hides every row of the payment terminal section together, including the test row.
     */
    private void setPaymentTerminalSettingsVisibility(int visibility)
    {
        trTerminalWS.setVisibility(visibility);
        trTerminalIp.setVisibility(visibility);
        trTerminalId.setVisibility(visibility);
        trTestTerminal.setVisibility(visibility);
    }


    /**
     * Shows or hides every row of the label printer section together, including the test row.
     */
    private void setLabelPrinterSettingsVisibility(int visibility)
    {
        trLabelPrinterAddress.setVisibility(visibility);
        trLabelPrinterPort.setVisibility(visibility);
        trTestLabelPrinter.setVisibility(visibility);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int action = event.getAction();

        // A touch that ends on anything other than a text field closes the keyboard. Text fields
        // are skipped so that tapping one can still open it.
        if (action == MotionEvent.ACTION_UP && (v instanceof EditText) == false)
        {
            closeKeyboard(v);
        }

        // Returning false leaves the event unconsumed, so the view still clicks, toggles or opens
        // its spinner as usual.
        return false;
    }


    private void closeKeyboard(View v)
    {
        try
        {
            // Hides the soft keyboard using the window token of the view passed in, so any view
            // currently in this window will do.
            InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(v.getWindowToken() , 0);

            // Clearing focus stops the previously focused text field from keeping the cursor once
            // the keyboard is gone.
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null)
            {
                currentFocus.clearFocus();
            }
        }
        catch (Exception ex)
        {
            // Any failure is shown as a long toast with the exception message, not thrown to the
            // caller.
            Util.showToastMessage(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
        }
    }


    @Override
    public void onClick(View view)
    {
        // RadioButton extends Button, so the fiscal document radio buttons also pass this check
        // and close the keyboard.
        if (view instanceof Button)
        {
            closeKeyboard(view);
        }

        int id = view.getId();

        if (id == R.id.btEditDataSource)
        {
            // While the fields are already unlocked the button does nothing; onPause clears the
            // flag.
            if (isDataSourceEditEnabled == false)
            {
                requestPassword();
            }
        }
        else if (id == R.id.btTestDataSource)
        {
            testWSConnection();
        }
        else if (id == R.id.btSearchPrinter)
        {
            // The DeviceType extra names the kind of device for the discovery screen. Its answer
            // comes back in onActivityResult under DISCOVER_PRINTER.
            Intent intent = new Intent(activity.getApplicationContext(), DeviceDiscoverActivity.class);
            intent.putExtra("DeviceType", "PRINTER");
            startActivityForResult(intent, DISCOVER_PRINTER);
        }
        else if (id == R.id.btTestPrinter)
        {
            testPrinterConnection();
        }
        else if (id == R.id.btTestTerminal)
        {
            testTerminalConnection();
        }
        else if (id == R.id.btTestLabelPrinter)
        {
            testLabelPrinterConnection();
        }
        else if (id == R.id.btSearchLabelPrinter)
        {
            Intent intent = new Intent(activity.getApplicationContext(), DeviceDiscoverActivity.class);
            intent.putExtra("DeviceType", "LABEL_PRINTER");
            startActivityForResult(intent, DISCOVER_LABEL_PRINTER);
        }
    }


    private void testWSConnection()
    {
        // Only the data source address is required. An empty store id is passed on as null.
        if (etDataSource.getText().toString().isEmpty() == false)
        {
            String storeId = null;
            if (etStoreId.getText().toString().isEmpty() == false)
            {
                storeId = etStoreId.getText().toString();
            }

            showProgressDialog(getString(R.string.StateConnecting));

            // State performs the request and reports through this listener. Both branches close
            // the progress dialog before showing an alert, and the success payload is cast to
            // String.
            State.Instance.testWSConnection(activity, etDataSource.getText().toString(), storeId, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType)
                {
                    hideProgressDialog();
                    showSimpleAlert((String)object);
                }


                @Override
                public void onError(String message)
                {
                    hideProgressDialog();
                    showSimpleAlert(message);
                }
            });
        }
        else
        {
            showSimpleAlert(getString(R.string.SettingsFragmentInsertWSAddress));
        }
    }


    private void showSimpleAlert(String message)
    {
        // Every alert from this screen uses the app name as its title and has no click listener.
        Util.showSimpleAlert(activity, getString(R.string.app_name), message, null);
    }


    private void testPrinterConnection()
    {
        if (etPrinterAddress.getText().toString().isEmpty() == false)
        {
            showProgressDialog(getString(R.string.StateConnecting));

            // A fiscal printer is tested through State with a callback. A non-fiscal printer is
            // tested by EpsonNonFiscalPrinter, which returns its result directly.
            if (rbFiscal.isChecked())
            {
                State.Instance.testFiscalPrinterConnection(activity, etPrinterAddress.getText().toString(), new OnRequestListener() {
                    @Override
                    public void onSuccessfulResponse(Object object, State.RequestType requestType)
                    {
                        hideProgressDialog();
                        showSimpleAlert((String)object);
                    }


                    @Override
                    public void onError(String message)
                    {
                        hideProgressDialog();
                        showSimpleAlert(message);
                    }
                });
            }
            else
            {
                // The TCP: or BT: prefix is added in the text field first, so the test uses the
                // same address a save would store.
                setNonFiscalPrinterAddressPrefix();
                String printerAddress = etPrinterAddress.getText().toString();
                // The series is taken from the spinner position, not from the printerSeries field.
                Integer printerSeries = spPrinterSeries.getSelectedItemPosition();

                EpsonNonFiscalPrinter printer = new EpsonNonFiscalPrinter(activity.getApplicationContext(), printerAddress, printerSeries);
                boolean isConnected = printer.testConnection();

                // The dialog can be hidden at once because testConnection has already returned its
                // result.
                hideProgressDialog();

                if (isConnected)
                {
                    showSimpleAlert(getString(R.string.GeneralConnectionEstablished));
                }
                else
                {
                    showSimpleAlert(getString(R.string.GeneralConnectionFailed));
                }
            }
        }
        else
        {
            showSimpleAlert(getString(R.string.SettingsFragmentInsertPrinterAddress));
        }
    }


    private void testTerminalConnection()
    {
        // The fields are checked in the order web service, IP, terminal id, and the alert names
        // the first empty one. The test runs only when all three contain text.
        if (etTerminalWS.getText().toString().isEmpty() == false)
        {
            if (etTerminalIp.getText().toString().isEmpty() == false)
            {
                if (etTerminalId.getText().toString().isEmpty() == false)
                {
                    showProgressDialog(getString(R.string.StateConnecting));

                    State.Instance.testPaymentTerminalConnection(activity,
                                                                 etTerminalWS.getText().toString(),
                                                                 etTerminalIp.getText().toString(),
                                                                 etTerminalId.getText().toString(),
                                                                 0.01,
                    new OnRequestListener()
                    {
                        @Override
                        public void onSuccessfulResponse(Object object, State.RequestType requestType)
                        {
                            hideProgressDialog();
                            showSimpleAlert((String) object);
                        }


                        @Override
                        public void onError(String message)
                        {
                            hideProgressDialog();
                            showSimpleAlert(message);
                        }
                    });
                }
                else
                {
                    showSimpleAlert(getString(R.string.SettingsFragmentInsertTerminalId));
                }
            }
            else
            {
                showSimpleAlert(getString(R.string.SettingsFragmentInsertTerminalIp));
            }
        }
        else
        {
            showSimpleAlert(getString(R.string.SettingsFragmentInsertTerminalWSAddress));
        }
    }


    private void testLabelPrinterConnection()
    {
        // The address is required. The port is optional: an empty port is passed to
        // ZebraLabelPrinter as null, and an invalid one stops the test with an alert.
        final String address = etLabelPrinterAddress.getText().toString();
        String stringPort = etLabelPrinterPort.getText().toString();
        Integer tempPort = null;

        if (address.isEmpty())
        {
            showSimpleAlert(getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralLabelPrinterAddress)));
            return;
        }

        if (stringPort.isEmpty() == false)
        {
            if (Util.isValidPort(stringPort) == false)
            {
                showSimpleAlert(getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralLabelPrinterPort)));
                return;
            }
            else
            {
                // Parsing happens only after Util.isValidPort has accepted the text.
                tempPort = Util.tryParseInteger(stringPort);
            }
        }

        // tempPort is reassigned above, so it is copied into a final local that the anonymous
        // listener below can capture.
        final Integer port = tempPort;

        showProgressDialog(getString(R.string.StateConnecting));

        // ThreadHelper runs executedOperation, then calls onFinish with null on success or with
        // the exception that was thrown.
        ThreadHelper.runInBackground(new OperationListener()
        {
            @Override
            public void executedOperation() throws Exception
            {
                ZebraLabelPrinter.testConnection(activity.getApplicationContext(), address, port);
            }


            @Override
            public void onFinish(Exception ex)
            {
                // The UI work is wrapped so that a failure while closing the dialog or showing the
                // alert is itself shown and logged.
                try
                {
                    hideProgressDialog();
                    if (ex == null)
                    {
                        showSimpleAlert(getString(R.string.GeneralConnectionEstablished));
                    }
                    else
                    {
                        showSimpleAlert(ex.getMessage());
                        Util.logException(ex);
                    }
                }
                catch (Exception ex2)
                {
                    showSimpleAlert(ex2.getMessage());
                    Util.logException(ex2);
                }
            }
        });
    }


    private void requestPassword()
    {
        // Builds a password prompt from alert_dialog_edit_text. Only a correct entry closes it
        // with the fields unlocked.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_edit_text, null);
        final EditText editText = (EditText)dialogLayout.findViewById(R.id.editText);
        // The password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(dialogLayout);
        alertDialog.setTitle(getString(R.string.GeneralInsertPassword));
        // These empty listeners only make the builder create the buttons. The positive button's
        // real handler is installed in onShow below.
        alertDialog.setPositiveButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        alertDialog.setNegativeButton(getString(R.string.GeneralCancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        // The dialog is created but not yet shown, so the focus listener and the show listener can
        // both refer to it.
        final AlertDialog alert = alertDialog.create();

        // open and close soft keyboard on activity when we give edit text focus or not
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Gaining focus forces the soft keyboard visible for the dialog window; losing
                // focus closes the keyboard again.
                if (hasFocus)
                {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                else
                {
                    closeKeyboard(view);
                }
            }
        });

        // give focus on keyboard to this input text
        editText.requestFocus();

        // getButton only returns the button once the dialog is shown, hence this show listener.
        // Replacing the button's View.OnClickListener bypasses the dialog's automatic dismiss, so
        // a wrong password keeps the dialog open and shows a toast.
        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (editText.getText().toString().equals(DATA_SOURCE_EDIT_PASSWORD))
                        {
                            // close keyboard
                            editText.clearFocus();

                            // Both the controls and the flag are set, so further presses of the
                            // edit button do nothing until onPause relocks them.
                            setDataSourceEditPermission(true);
                            isDataSourceEditEnabled = true;

                            alert.dismiss();
                        }
                        else
                        {
                            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralWrongPassword), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });

        // Touching outside the dialog does not cancel it.
        alert.setCanceledOnTouchOutside(false);

        alert.show();
    }


    private void setDataSourceEditPermission(boolean hasPermission)
    {
        // The data source field is toggled only when no user is logged in. A logged-in user who
        // unlocks gets the store id, cash register and logistic mode controls but not the data
        // source, and relocking follows the same rule.
        if (isUserLoggedIn == false)
        {
            tvDataSource.setEnabled(hasPermission);
            etDataSource.setEnabled(hasPermission);
        }

        tvStoreId.setEnabled(hasPermission);
        etStoreId.setEnabled(hasPermission);

        tvCashRegister.setEnabled(hasPermission);
        etCashRegister.setEnabled(hasPermission);

        swLogisticMode.setEnabled(hasPermission);
    }


    private void saveSettings()
    {
        // Validation runs first and may also rewrite the printer address with a prefix, which the
        // putString below then stores.
        if (areSettingsValid())
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // put settings
            editor.putString("dataSource_preference", etDataSource.getText().toString());
            // Integer.valueOf relies on areSettingsValid having already rejected text that
            // Util.tryParseInteger could not parse.
            editor.putInt("storeId_preference", Integer.valueOf(etStoreId.getText().toString()));
            editor.putInt("cashRegister_preference", Integer.valueOf(etCashRegister.getText().toString()));
            editor.putBoolean("logisticMode_preference", swLogisticMode.isChecked());
            editor.putBoolean("enablePrinter_preference", swEnablePrinter.isChecked());
            editor.putString("printerAddress_preference", etPrinterAddress.getText().toString());
            // These encodings match loadDataInControls: printer type 0 is fiscal and 1 non-fiscal,
            // document type 0 is receipt and 1 invoice.
            editor.putInt("printerType_preference", rbFiscal.isChecked() ? 0 : 1);
            editor.putInt("printerSeries_preference", spPrinterSeries.getSelectedItemPosition());
            editor.putInt("printerFont_preference", spPrinterFont.getSelectedItemPosition());
            editor.putInt("fiscalDocumentType_preference", rbFiscalDocumentReceipt.isChecked() ? 0 : 1);

            // Scanner type 0 is camera, 1 internal and 2 external. If no scanner button is
            // checked, 0 is stored.
            int scannerType = 0;
            if (rbCameraScanner.isChecked())
            {
                scannerType = 0;
            }
            else if (rbInternalScanner.isChecked())
            {
                scannerType = 1;
            }
            else if (rbExternalScanner.isChecked())
            {
                scannerType = 2;
            }
            editor.putInt("scannerType_preference", scannerType);

            editor.putString("terminalWS_preference", etTerminalWS.getText().toString());
            editor.putString("terminalIp_preference", etTerminalIp.getText().toString());
            editor.putString("terminalId_preference", etTerminalId.getText().toString());

            editor.putBoolean("requestJobDesc_preference", swRequestJobDescription.isChecked());

            editor.putBoolean("enablePaymentTerminal_preference", swEnablePaymentTerminal.isChecked());
            // The key spelling must match the one loadDataInControls reads.
            editor.putBoolean("enableLablePrinter_preference", swEnableLabelPrinter.isChecked());

            editor.putString("labelPrinterAddress_preference", etLabelPrinterAddress.getText().toString());
            editor.putString("labelPrinterPort_preference", etLabelPrinterPort.getText().toString());

            // commit finishes writing before Settings.Instance.loadSettings runs below.
            editor.commit();

            // load settings
            Settings.Instance.loadSettings(activity.getApplicationContext());

            // init printer
            if (isUserLoggedIn)
            {
                // The printer is initialised only when a user is logged in.
                Settings.Instance.initPrinter(activity.getApplicationContext());
            }

            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralSavedSuccessfully), Toast.LENGTH_SHORT);

            if (isUserLoggedIn == false)
            {
                // Without a logged-in user, a successful save also leaves this screen.
                activity.onBackPressed();
            }
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure with a toast naming the field.
     * Only the data source is trimmed, so text made only of spaces fails there.
     */
    private boolean areSettingsValid()
    {
        // data source
        if (etDataSource.getText().toString().trim().isEmpty())
        {
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.SettingsDataSource)), Toast.LENGTH_SHORT);
            return false;
        }

        // store id
        Integer storeId = Util.tryParseInteger(etStoreId.getText().toString());
        if (storeId == null)
        {
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralStoreId)), Toast.LENGTH_SHORT);
            return false;
        }

        // cash register
        Integer cashRegister = Util.tryParseInteger(etCashRegister.getText().toString());
        if (cashRegister == null)
        {
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralCashRegister)), Toast.LENGTH_SHORT);
            return false;
        }

        // label printer
        if (swEnableLabelPrinter.isChecked())
        {
            // The label printer address is required only while the label printer switch is on.
            String address = etLabelPrinterAddress.getText().toString();
            if (address.isEmpty())
            {
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralLabelPrinterAddress)), Toast.LENGTH_SHORT);
                return false;
            }
        }

        // label printer port
        String stringPort = etLabelPrinterPort.getText().toString();
        // The port is checked even when the label printer is off. An empty port passes.
        if (stringPort.isEmpty() == false
                && Util.isValidPort(stringPort) == false)
        {
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralLabelPrinterPort)), Toast.LENGTH_SHORT);
            return false;
        }

        // non fiscal printer
        if (rbNonFiscal.isChecked())
        {
            // This is not a check: it rewrites the non-fiscal printer address in place, even if a
            // later terminal check then fails.
            setNonFiscalPrinterAddressPrefix();
        }

        // terminal
        if (swEnablePaymentTerminal.isChecked())
        {
            // The terminal fields are required only while the payment terminal switch is on.
            if (etTerminalWS.getText().toString().isEmpty())
            {
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralTerminalWebService)), Toast.LENGTH_SHORT);
                return false;
            }

            if (etTerminalIp.getText().toString().isEmpty())
            {
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralTerminalIp)), Toast.LENGTH_SHORT);
                return false;
            }

            if (etTerminalId.getText().toString().isEmpty())
            {
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.SettingsFragmentInvalidField, getString(R.string.GeneralTerminalId)), Toast.LENGTH_SHORT);
                return false;
            }
        }

        return true;
    }


    private void setNonFiscalPrinterAddressPrefix()
    {
        String printerAddress = etPrinterAddress.getText().toString();
        if (printerAddress.isEmpty() == false
                && printerAddress.startsWith("TCP") == false
                && printerAddress.startsWith("BT") == false
                )
        {
            // Dots are tested first, so an address containing both dots and colons gets TCP:. An
            // address with neither stays unchanged.
            if (printerAddress.contains("."))
            {
                etPrinterAddress.setText("TCP:" + printerAddress);
            }
            else if (printerAddress.contains(":"))
            {
                etPrinterAddress.setText("BT:" + printerAddress);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            if (requestCode == DISCOVER_PRINTER)
            {
                // The extra key must match the one the discovery screen puts in its result; a
                // missing extra is skipped by the null check.
                PrinterInfo printer = (PrinterInfo)data.getSerializableExtra("PrinterInfo");
                if (printer != null)
                {
                    handleSelectedPrinter(printer);
                }
            }
            else if (requestCode == DISCOVER_LABEL_PRINTER)
            {
                DiscoveredPrinter printer = (DiscoveredPrinter)data.getSerializableExtra("LabelPrinter");
                if (printer != null)
                {
                    handleSelectedLabelPrinter(printer);
                }
            }
        }
    }


    private void handleSelectedPrinter(PrinterInfo printer)
    {
        etPrinterAddress.setText(printer.target);

        for (String series : PrinterData.series)
        {
            // Dropping the last 7 characters of each series entry gives the model name to look for
            // in the discovered name. For a 12-character entry, its first 5 characters are
            // compared, and the first entry that matches wins. Selecting it fires onItemSelected,
            // which resets the font and refills the font list. A null name selects nothing, but
            // the address is still set.
            String modelName = series.substring(0, series.length() - 7);
            if (printer.name != null && printer.name.contains(modelName))
            {
                spPrinterSeries.setSelection(printerSeriesAdapter.getPosition(series));
                break;
            }
        }
    }


    private void handleSelectedLabelPrinter(DiscoveredPrinter printer)
    {
        // Only the address is filled in; the port field keeps its current text.
        etLabelPrinterAddress.setText(printer.address);
    }


    private void showProgressDialog(String message)
    {
        // Each call creates a new dialog and replaces the stored reference.
        progressDialog = new CustomProgressDialog(activity, message);
        progressDialog.show();
    }


    private void hideProgressDialog()
    {
        // The null check covers test callbacks that arrive after onDestroyView has cleared the
        // reference.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // After the view is destroyed, late test callbacks find no dialog to dismiss.
        progressDialog = null;
    }
}
