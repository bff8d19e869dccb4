/*
 * Android screen that edits one clinical status record: a grid of prescription values for the
 * right (OD) and left (OS) eye at far, intermediate and near distance, plus who performed it, an
 * expiry date and notes. The record arrives as a serializable intent extra and is cloned. Every
 * edit writes to the clone through setClinicalStatusParameter, keyed by a field index that also
 * indexes the fields list and each value view's tag. Tapping a value opens a pick-list or keyboard
 * dialog; the result is stored, shown and passed to recalculateDependentValues, which keeps ADD,
 * sphere, total pupil distance and the axis gauges in step. The first write enables Save, which
 * sends a fresh copy through State either as a new record or as a modification, and while edits
 * are unsaved, leaving the screen asks for confirmation.
 */
package com.example.bbc.ipos.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.bbc.customViews.Gauge;
import com.example.bbc.dataModels.ClinicalParameter;
import com.example.bbc.dataModels.ClinicalStatus;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Implements six listener interfaces itself, so this one instance handles value-cell clicks, the
 * performed-by spinner, text changes in the name and notes boxes, the date picker's set and cancel
 * events, and the bottom distance tabs. The handlers tell the sender apart by tag, menu item id or
 * adapter position, not by separate listener objects.
 */
public class ClinicalStatusDetailsActivity extends BaseAppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher, DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

    BottomNavigationView bnDistance;
    TextView tvDistance;
    /**
     * Containers for the glasses-only and contact-lens-only parts of the grid;
     * setLayoutForPrescriptionType hides one of them for a GL or CL record.
     */
    TableRow trGlasses, trContactLens;
    /**
     * Rows shown or hidden per distance tab by setFarVisibility, setInterVisibility and
     * setNearVisibility. Rows numbered 3 and 4 are touched only for a GL record and 5 and 6 only
     * for CL, while 1, 2, 7 and 8 are touched for either type.
     */
    TableRow trFar1R, trInter1R, trNear1R, trFar2L, trInter2L, trNear2L, trFar3R, trInter3R, trNear3R, trFar4L, trInter4L, trNear4L, trFar5R, trInter5R, trNear5R, trFar6L, trInter6L, trNear6L, trFar7R, trInter7R, trNear7R, trFar8L, trInter8L, trNear8L;
    /**
     * Value cells, one per measurement, eye (R/L) and distance. Most are click targets whose tag
     * string is their index into fields. The Far ADD cells and the three DPT totals get no click
     * listener and are only filled or cleared in code.
     */
    TextView tvAddR_Far_Value, tvAddR_Inter_Value, tvAddR_Near_Value, tvAddL_Far_Value, tvAddL_Inter_Value, tvAddL_Near_Value, tvSphereR_Far_Value, tvSphereR_Inter_Value, tvSphereR_Near_Value,
            tvSphereL_Far_Value, tvSphereL_Inter_Value, tvSphereL_Near_Value, tvCylinderAxR_Far_Value, tvCylinderAxR_Inter_Value,
            tvCylinderAxR_Near_Value, tvCylinderAxL_Far_Value, tvCylinderAxL_Inter_Value, tvCylinderAxL_Near_Value, tvPrism1R_Far_Value,
            tvPrism1R_Inter_Value, tvPrism1R_Near_Value, tvPrism1L_Far_Value, tvPrism1L_Inter_Value, tvPrism1L_Near_Value, tvPrism2R_Far_Value,
            tvPrism2R_Inter_Value, tvPrism2R_Near_Value, tvPrism2L_Far_Value, tvPrism2L_Inter_Value, tvPrism2L_Near_Value, tvBCR_Far_Value,
            tvBCR_Inter_Value, tvBCR_Near_Value, tvBCL_Far_Value, tvBCL_Inter_Value, tvBCL_Near_Value, tvDiameterR_Far_Value,
            tvDiameterR_Inter_Value, tvDiameterR_Near_Value, tvDiameterL_Far_Value, tvDiameterL_Inter_Value, tvDiameterL_Near_Value,
            tvDPR_Far_Value, tvDPR_Inter_Value, tvDPR_Near_Value, tvDPL_Far_Value, tvDPL_Inter_Value, tvDPL_Near_Value, tvDPT_Far_Value, tvDPT_Inter_Value, tvDPT_Near_Value,
            tvACNR_Far_Value, tvACNR_Inter_Value, tvACNR_Near_Value, tvACNL_Far_Value, tvACNL_Inter_Value, tvACNL_Near_Value,
            tvACCR_Far_Value, tvACCR_Inter_Value, tvACCR_Near_Value, tvACCL_Far_Value, tvACCL_Inter_Value,
            tvACCL_Near_Value;
    /**
     * Name and notes are watched by this activity's TextWatcher, so typing in them enables Save.
     * The expiry box is not watched; it is only set in code by loading, the date picker and its
     * cancel handler.
     */
    EditText etPerformedByName, etExpiryDate, etNotes;
    Spinner spPerformedByType;
    /**
     * Axis dials for the right and left eye. setGauges clears and re-adds their indicators, and
     * the left dial's turning direction follows MeasurementMethod.
     */
    Gauge rightGauge, leftGauge;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is inflated, which is why
     * loadDataInControls checks btSwitchMeasurementSystem before using it.
     */
    MenuItem btSave, btTransposeCylinder, btSwitchMeasurementSystem;

    /**
     * Record exactly as received in the intent; the shown code only reads it once, to clone it,
     * and never assigns its fields.
     */
    ClinicalStatus originalClinicalStatus;
    /**
     * Working copy that every dialog, calculation, transpose and axis switch writes to. Save
     * clones it again before sending, so Contact can be stripped from the request without touching
     * the copy still shown on screen.
     */
    ClinicalStatus clinicalStatus;
    /**
     * Set from the IsNew extra. It decides the title, whether controls are filled or cleared, and
     * whether save adds a record with a new number or modifies the existing one.
     */
    boolean isNew;

    // Settings of the page
    boolean isSaveEnabled = false;
    /**
     * Starts false. The first onItemSelected the spinner delivers, for its initial selection, only
     * arms this flag; every later selection enables Save.
     */
    boolean isTypeSelectionEnableToSave = false;
    /**
     * Date offered by the picker. handleDatePicker seeds it from ExpiryDate when one exists;
     * otherwise it keeps the last picked date, or the moment the activity was created.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Title of the last Far, Inter or Near tab picked, appended after a dash to the prescription
     * type text in tvDistance.
     */
    String selectedTabTitle;

    /**
     * Currently shown distance tab: 0 all, 1 far, 2 inter, 3 near. It lets the next tab undo the
     * previous tab's zoomed text and lets re-selecting the same tab skip the resize and redraw.
     */
    int previousSelectedItem = 0;
    /**
     * Plain numbers passed to TextView.setTextSize are read as scaled pixels. The selected
     * distance's cells grow from 12 to 14 and go back to 12 when another tab is chosen.
     */
    int defaultTextSize = 12;
    int zoomedTextSize = 14;

    /**
     * Pick-list contents per parameter name, filled from State's clinical parameters. Each list is
     * wrapped live by its adapter below, so items appended later appear after
     * notifyDataSetChanged.
     */
    List<String> addClinicalParameters = new ArrayList<>();
    List<String> sphereClinicalParameters = new ArrayList<>();
    List<String> cylinderClinicalParameters = new ArrayList<>();
    List<String> prismClinicalParameters = new ArrayList<>();
    List<String> baseClinicalParameters = new ArrayList<>();
    List<String> acuityClinicalParameters = new ArrayList<>();
    /**
     * Spinner labels in the order Optician, Optometrist, Oculist, Client; onItemSelected maps them
     * to the codes OP, OM, OC and CL.
     */
    List<String> performByTypeList = new ArrayList<>();

    /**
     * Adapters shared by the single-choice dialogs. One adapter can back many fields;
     * sphereAdapter, for instance, serves all six sphere cells.
     */
    ArrayAdapter<String> addAdapter;
    ArrayAdapter<String> sphereAdapter;
    ArrayAdapter<String> cylinderAdapter;
    ArrayAdapter<String> prismAdapter;
    ArrayAdapter<String> baseAdapter;
    ArrayAdapter<String> acuityAdapter;
    ArrayAdapter<String> performByTypeAdapter;

    /**
     * Editable cells in dialog order. A field's position here is the same index used by its view
     * tag, getClinicalStatusParameter, setClinicalStatusParameter and recalculateDependentValues,
     * and the Next button opens position plus one.
     */
    List<Field> fields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinical_status_details);

        // Shows the up arrow. onOptionsItemSelected routes its android.R.id.home click to
        // onBackPressed, so unsaved edits are confirmed there too.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views must be bound first, because setAdapters attaches to spPerformedByType and every
        // later step reads the bound fields.
        bindControls();
        // Adapters exist before any parameter load completes, so fillListsWithParameters can
        // notify them whether it runs right away or from the async callback.
        setAdapters();

        Intent intent = getIntent();
        isNew = intent.getBooleanExtra("IsNew", false);
        // The caller must pass a ClinicalStatus under this key even for a new record, because its
        // PrescriptionType and MeasurementMethod shape the whole screen.
        originalClinicalStatus = (ClinicalStatus) intent.getSerializableExtra("ClinicalStatus");
        // Edits assign fields of this clone, so the object received from the intent keeps its
        // values when the screen is left without saving.
        clinicalStatus = originalClinicalStatus.clone();

        // Parameter values are loaded once into State and reused. When the cache is empty they are
        // fetched and the pick lists are filled in the success callback; a failure only shows a
        // toast and leaves the lists empty, so list dialogs show no rows.
        if (State.Instance.clinicalParameters == null || State.Instance.clinicalParameters.size() == 0) {
            State.Instance.loadClinicalParameters(this, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    fillListsWithParameters();
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                }
            });
        } else {
            fillListsWithParameters();
        }

        // For an existing record, the contact's full name and the creation date become title and
        // subtitle when a contact is attached, and then every control is filled from the copy.
        if (!isNew) {
            if (clinicalStatus.Contact != null) {
                setTitle(clinicalStatus.Contact.getFullName());
                getSupportActionBar().setSubtitle(Util.dateToShortDateString(clinicalStatus.CreateTime));
            }

            loadDataInControls();
        } else {
            setTitle(R.string.GeneralNew);

            // Only the value cells are cleared for a new record; name, notes, spinner and expiry
            // are not set here.
            resetControls();
        }

        // Hides the table that does not apply to the prescription type before the tabs start
        // toggling rows.
        setLayoutForPrescriptionType();
        // Listeners are attached after the controls are filled, so the setText calls made while
        // loading never reach afterTextChanged and do not enable Save.
        setListeners();
        // fields is built only now, once clinicalStatus exists, because which prism or
        // contact-lens entries go into it depends on PrescriptionType.
        fillFieldsList();
        // Selecting the All tab after the listeners exist runs onNavigationItemSelected, which
        // writes the prescription type into tvDistance; with previousSelectedItem still 0, nothing
        // else changes.
        bnDistance.setSelectedItemId(R.id.all);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.clinical_status_details_menu, menu);

        btSave = menu.findItem(R.id.btSave);
        btTransposeCylinder = menu.findItem(R.id.btTransposeCylinder);
        btSwitchMeasurementSystem = menu.findItem(R.id.btSwitchMeasurementSystem);
        if (clinicalStatus != null) {
            if (clinicalStatus.MeasurementMethod.equals("T"))
                btSwitchMeasurementSystem.setTitle("Switch to Int.");
            else
                btSwitchMeasurementSystem.setTitle("Switch to Tabo");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item handled here returns false after acting; only unhandled ids go on to the
        // superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.btSave) {
            save();
            return false;
        } else if (id == R.id.btTransposeCylinder) {
            transpose();
            return false;
        } else if (id == R.id.btSwitchMeasurementSystem) {
            switchMeasurementSystem();
            return false;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isSaveEnabled) {
            checkIfUserWantsToCancel();
        } else {
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps the selected label back to a stored code by comparing it with the same string
        // resources used to fill the spinner; a label that matches none leaves PERFORMED_BY_TYPE
        // unchanged.
        if (performByTypeAdapter.getItem(position).equals(getString(R.string.GeneralOptician)))
            clinicalStatus.PERFORMED_BY_TYPE = "OP";
        else if (performByTypeAdapter.getItem(position).equals(getString(R.string.GeneralOptometrist)))
            clinicalStatus.PERFORMED_BY_TYPE = "OM";
        else if (performByTypeAdapter.getItem(position).equals(getString(R.string.GeneralOculist)))
            clinicalStatus.PERFORMED_BY_TYPE = "OC";
        else if (performByTypeAdapter.getItem(position).equals(getString(R.string.GeneralClient)))
            clinicalStatus.PERFORMED_BY_TYPE = "CL";

        // The type is stored on every selection, but the first selection event does not mark the
        // screen dirty.
        if (isTypeSelectionEnableToSave)
            enableSave();
        else
            isTypeSelectionEnableToSave = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both watched boxes only mark the screen dirty here; their text is copied into the record
        // in save.
        enableSave();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Month is zero-based both as DatePicker reports it and as Calendar.MONTH expects it, so
        // it is stored without adjustment.
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // updateExpiryDate writes both the box and ExpiryDate from myCalendar before Save is
        // enabled.
        updateExpiryDate();
        enableSave();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the picker clears the expiry date. Save is enabled only when there was a date
        // to clear, so cancelling on an empty date is not an edit.
        if (clinicalStatus.ExpiryDate != null)
            enableSave();

        etExpiryDate.setText(null);
        clinicalStatus.ExpiryDate = null;
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard and clears focus before a value dialog opens over the grid.
        closeKeyboard(v);

        // Only tagged views open a dialog. The tag must be a String holding a position in fields,
        // so it has to match where fillFieldsList put that view. Each dialog starts at the field's
        // first value, data index 0.
        if (v instanceof TextView) {
            Object tag = v.getTag();
            if (tag != null)    // Only on the fields that have tag
                showAlertDialog(fields.get(Integer.valueOf((String) tag)), 0);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each tab rewrites the header text every time, but resizes text, toggles rows and redraws
        // gauges only when it differs from previousSelectedItem. Example: going from Far (1) to
        // Near (3) returns Far cells to 12, sets Near cells to 14, hides the Far and Inter rows,
        // shows the Near rows and redraws gauges with near axes only.
        int id = item.getItemId();
        if (id == R.id.all) {
            String distance = clinicalStatus.getPrescriptionsType(getApplicationContext());
            tvDistance.setText(distance);

            // Leaving a single-distance tab for All returns that tab's cells to the default size
            // and shows every distance again; All itself zooms nothing.
            if (previousSelectedItem != 0) {
                resetTextSize(previousSelectedItem);

                previousSelectedItem = 0;

                setFarVisibility(View.VISIBLE);
                setInterVisibility(View.VISIBLE);
                setNearVisibility(View.VISIBLE);

                setGauges(DistanceType.ALL);
            }
        } else if (id == R.id.far) {
            // The tab's own title is kept and appended to the prescription type, giving a header
            // such as type text, a dash, then the tab title.
            selectedTabTitle = item.getTitle().toString();
            String distance = clinicalStatus.getPrescriptionsType(getApplicationContext()) + "-" + selectedTabTitle;
            tvDistance.setText(distance);

            if (previousSelectedItem != 1) {
                // Tab 0 zooms nothing, so there is no size to undo when coming from All.
                if (previousSelectedItem != 0)
                    resetTextSize(previousSelectedItem);

                setFarTextSize(zoomedTextSize);

                previousSelectedItem = 1;

                setFarVisibility(View.VISIBLE);
                setInterVisibility(View.GONE);
                setNearVisibility(View.GONE);

                setGauges(DistanceType.FAR);
            }
        } else if (id == R.id.inter) {
            selectedTabTitle = item.getTitle().toString();
            String distance = clinicalStatus.getPrescriptionsType(getApplicationContext()) + "-" + selectedTabTitle;
            tvDistance.setText(distance);

            if (previousSelectedItem != 2) {
                if (previousSelectedItem != 0)
                    resetTextSize(previousSelectedItem);

                setInterTextSize(zoomedTextSize);

                previousSelectedItem = 2;

                setFarVisibility(View.GONE);
                setInterVisibility(View.VISIBLE);
                setNearVisibility(View.GONE);

                setGauges(DistanceType.INTER);
            }
        } else if (id == R.id.near) {
            selectedTabTitle = item.getTitle().toString();
            String distance = clinicalStatus.getPrescriptionsType(getApplicationContext()) + "-" + selectedTabTitle;
            tvDistance.setText(distance);

            if (previousSelectedItem != 3) {
                if (previousSelectedItem != 0)
                    resetTextSize(previousSelectedItem);

                setNearTextSize(zoomedTextSize);

                previousSelectedItem = 3;

                setFarVisibility(View.GONE);
                setInterVisibility(View.GONE);
                setNearVisibility(View.VISIBLE);

                setGauges(DistanceType.NEAR);
            }
        }

        return true;
    }

    private void fillListsWithParameters() {

        // Sorts each cached parameter into the list for its Name. Entries with a blank or unknown
        // name are skipped, a repeated value is added again, and the lists are only appended to,
        // never cleared.
        if (State.Instance.clinicalParameters != null) {
            for (ClinicalParameter clinicalParameter : State.Instance.clinicalParameters) {
                if (clinicalParameter.Name == null || clinicalParameter.Name.isEmpty())
                    continue;

                // Matching is exact and case-sensitive on the names ADD, Sphere, Cylinder, Prism,
                // Base and Acuity.
                switch (clinicalParameter.Name) {
                    case "ADD":
                        addClinicalParameters.add(clinicalParameter.Value);
                        break;
                    case "Sphere":
                        sphereClinicalParameters.add(clinicalParameter.Value);
                        break;
                    case "Cylinder":
                        cylinderClinicalParameters.add(clinicalParameter.Value);
                        break;
                    case "Prism":
                        prismClinicalParameters.add(clinicalParameter.Value);
                        break;
                    case "Base":
                        baseClinicalParameters.add(clinicalParameter.Value);
                        break;
                    case "Acuity":
                        acuityClinicalParameters.add(clinicalParameter.Value);
                        break;
                }
            }

            // The adapters wrap these same lists, so notifying them is enough for dialogs opened
            // from now on to show the new items.
            addAdapter.notifyDataSetChanged();
            sphereAdapter.notifyDataSetChanged();
            cylinderAdapter.notifyDataSetChanged();
            prismAdapter.notifyDataSetChanged();
            baseAdapter.notifyDataSetChanged();
            acuityAdapter.notifyDataSetChanged();
        }

        // Notified even when no parameters exist; its list was already filled in setAdapters.
        performByTypeAdapter.notifyDataSetChanged();
    }

    private void setAdapters() {
        // Creates the single-choice adapters before their lists hold anything, then the spinner
        // adapter over the four performed-by labels, which must be in place before
        // loadDataInControls selects one.
        addAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, addClinicalParameters);
        sphereAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, sphereClinicalParameters);
        cylinderAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, cylinderClinicalParameters);
        prismAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, prismClinicalParameters);
        baseAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, baseClinicalParameters);
        acuityAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, acuityClinicalParameters);

        // filled here, not with the pick lists that may come later: loadDataInControls selects the saved type in it
        performByTypeList.add(getString(R.string.GeneralOptician));
        performByTypeList.add(getString(R.string.GeneralOptometrist));
        performByTypeList.add(getString(R.string.GeneralOculist));
        performByTypeList.add(getString(R.string.GeneralClient));

        performByTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, performByTypeList);
        spPerformedByType.setAdapter(performByTypeAdapter);
    }

    private void bindControls() {
        // Looks up every view once; every later method relies on these fields being bound to views
        // in activity_clinical_status_details.
        tvDistance = findViewById(R.id.tvDistance);

        trGlasses = findViewById(R.id.trGlasses);
        trContactLens = findViewById(R.id.trContactLens);

        trFar1R = findViewById(R.id.trFar1R);
        trInter1R = findViewById(R.id.trInter1R);
        trNear1R = findViewById(R.id.trNear1R);

        trFar2L = findViewById(R.id.trFar2L);
        trInter2L = findViewById(R.id.trInter2L);
        trNear2L = findViewById(R.id.trNear2L);

        trFar3R = findViewById(R.id.trFar3R);
        trInter3R = findViewById(R.id.trInter3R);
        trNear3R = findViewById(R.id.trNear3R);

        trFar4L = findViewById(R.id.trFar4L);
        trInter4L = findViewById(R.id.trInter4L);
        trNear4L = findViewById(R.id.trNear4L);

        trFar5R = findViewById(R.id.trFar5R);
        trInter5R = findViewById(R.id.trInter5R);
        trNear5R = findViewById(R.id.trNear5R);

        trFar6L = findViewById(R.id.trFar6L);
        trInter6L = findViewById(R.id.trInter6L);
        trNear6L = findViewById(R.id.trNear6L);

        trFar7R = findViewById(R.id.trFar7R);
        trInter7R = findViewById(R.id.trInter7R);
        trNear7R = findViewById(R.id.trNear7R);

        trFar8L = findViewById(R.id.trFar8L);
        trInter8L = findViewById(R.id.trInter8L);
        trNear8L = findViewById(R.id.trNear8L);

        tvAddR_Far_Value = findViewById(R.id.tvAddR_Far_Value);
        tvAddR_Inter_Value = findViewById(R.id.tvAddR_Inter_Value);
        tvAddR_Near_Value = findViewById(R.id.tvAddR_Near_Value);

        tvAddL_Far_Value = findViewById(R.id.tvAddL_Far_Value);
        tvAddL_Inter_Value = findViewById(R.id.tvAddL_Inter_Value);
        tvAddL_Near_Value = findViewById(R.id.tvAddL_Near_Value);

        tvSphereR_Far_Value = findViewById(R.id.tvSphereR_Far_Value);
        tvSphereR_Inter_Value = findViewById(R.id.tvSphereR_Inter_Value);
        tvSphereR_Near_Value = findViewById(R.id.tvSphereR_Near_Value);

        tvSphereL_Far_Value = findViewById(R.id.tvSphereL_Far_Value);
        tvSphereL_Inter_Value = findViewById(R.id.tvSphereL_Inter_Value);
        tvSphereL_Near_Value = findViewById(R.id.tvSphereL_Near_Value);

        tvCylinderAxR_Far_Value = findViewById(R.id.tvCylinderAxR_Far_Value);
        tvCylinderAxR_Inter_Value = findViewById(R.id.tvCylinderAxR_Inter_Value);
        tvCylinderAxR_Near_Value = findViewById(R.id.tvCylinderAxR_Near_Value);

        tvCylinderAxL_Far_Value = findViewById(R.id.tvCylinderAxL_Far_Value);
        tvCylinderAxL_Inter_Value = findViewById(R.id.tvCylinderAxL_Inter_Value);
        tvCylinderAxL_Near_Value = findViewById(R.id.tvCylinderAxL_Near_Value);

        tvPrism1R_Far_Value = findViewById(R.id.tvPrism1R_Far_Value);
        tvPrism1R_Inter_Value = findViewById(R.id.tvPrism1R_Inter_Value);
        tvPrism1R_Near_Value = findViewById(R.id.tvPrism1R_Near_Value);

        tvPrism1L_Far_Value = findViewById(R.id.tvPrism1L_Far_Value);
        tvPrism1L_Inter_Value = findViewById(R.id.tvPrism1L_Inter_Value);
        tvPrism1L_Near_Value = findViewById(R.id.tvPrism1L_Near_Value);

        tvPrism2R_Far_Value = findViewById(R.id.tvPrism2R_Far_Value);
        tvPrism2R_Inter_Value = findViewById(R.id.tvPrism2R_Inter_Value);
        tvPrism2R_Near_Value = findViewById(R.id.tvPrism2R_Near_Value);

        tvPrism2L_Far_Value = findViewById(R.id.tvPrism2L_Far_Value);
        tvPrism2L_Inter_Value = findViewById(R.id.tvPrism2L_Inter_Value);
        tvPrism2L_Near_Value = findViewById(R.id.tvPrism2L_Near_Value);

        tvBCR_Far_Value = findViewById(R.id.tvBCR_Far_Value);
        tvBCR_Inter_Value = findViewById(R.id.tvBCR_Inter_Value);
        tvBCR_Near_Value = findViewById(R.id.tvBCR_Near_Value);

        tvBCL_Far_Value = findViewById(R.id.tvBCL_Far_Value);
        tvBCL_Inter_Value = findViewById(R.id.tvBCL_Inter_Value);
        tvBCL_Near_Value = findViewById(R.id.tvBCL_Near_Value);

        tvDiameterR_Far_Value = findViewById(R.id.tvDiameterR_Far_Value);
        tvDiameterR_Inter_Value = findViewById(R.id.tvDiameterR_Inter_Value);
        tvDiameterR_Near_Value = findViewById(R.id.tvDiameterR_Near_Value);

        tvDiameterL_Far_Value = findViewById(R.id.tvDiameterL_Far_Value);
        tvDiameterL_Inter_Value = findViewById(R.id.tvDiameterL_Inter_Value);
        tvDiameterL_Near_Value = findViewById(R.id.tvDiameterL_Near_Value);

        tvDPR_Far_Value = findViewById(R.id.tvDPR_Far_Value);
        tvDPR_Inter_Value = findViewById(R.id.tvDPR_Inter_Value);
        tvDPR_Near_Value = findViewById(R.id.tvDPR_Near_Value);

        tvDPL_Far_Value = findViewById(R.id.tvDPL_Far_Value);
        tvDPL_Inter_Value = findViewById(R.id.tvDPL_Inter_Value);
        tvDPL_Near_Value = findViewById(R.id.tvDPL_Near_Value);

        tvDPT_Far_Value = findViewById(R.id.tvDPT_Far_Value);
        tvDPT_Inter_Value = findViewById(R.id.tvDPT_Inter_Value);
        tvDPT_Near_Value = findViewById(R.id.tvDPT_Near_Value);

        tvACNR_Far_Value = findViewById(R.id.tvACNR_Far_Value);
        tvACNR_Inter_Value = findViewById(R.id.tvACNR_Inter_Value);
        tvACNR_Near_Value = findViewById(R.id.tvACNR_Near_Value);

        tvACNL_Far_Value = findViewById(R.id.tvACNL_Far_Value);
        tvACNL_Inter_Value = findViewById(R.id.tvACNL_Inter_Value);
        tvACNL_Near_Value = findViewById(R.id.tvACNL_Near_Value);

        tvACCR_Far_Value = findViewById(R.id.tvACCR_Far_Value);
        tvACCR_Inter_Value = findViewById(R.id.tvACCR_Inter_Value);
        tvACCR_Near_Value = findViewById(R.id.tvACCR_Near_Value);

        tvACCL_Far_Value = findViewById(R.id.tvACCL_Far_Value);
        tvACCL_Inter_Value = findViewById(R.id.tvACCL_Inter_Value);
        tvACCL_Near_Value = findViewById(R.id.tvACCL_Near_Value);

        etPerformedByName = findViewById(R.id.etPerformedByName);
        spPerformedByType = findViewById(R.id.spPerformedByType);
        etExpiryDate = findViewById(R.id.etExpiryDate);
        etNotes = findViewById(R.id.etNotes);
        bnDistance = findViewById(R.id.bnDistance);

        rightGauge = findViewById(R.id.rightGauge);
        leftGauge = findViewById(R.id.leftGauge);
    }

    private void setLayoutForPrescriptionType() {

        // Hides a whole table once: GL hides the contact-lens table, CL the glasses table, and any
        // other type leaves both visible.
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            trContactLens.setVisibility(View.GONE);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            trGlasses.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        // Click listeners go to every value cell except the two Far ADD cells, which have no entry
        // in fields, and the three DPT totals, which calculateTotalPupilDistance fills.
        tvAddR_Inter_Value.setOnClickListener(this);
        tvAddR_Near_Value.setOnClickListener(this);
        tvAddL_Inter_Value.setOnClickListener(this);
        tvAddL_Near_Value.setOnClickListener(this);
        tvSphereR_Far_Value.setOnClickListener(this);
        tvSphereR_Inter_Value.setOnClickListener(this);
        tvSphereR_Near_Value.setOnClickListener(this);
        tvSphereL_Far_Value.setOnClickListener(this);
        tvSphereL_Inter_Value.setOnClickListener(this);
        tvSphereL_Near_Value.setOnClickListener(this);
        tvCylinderAxR_Far_Value.setOnClickListener(this);
        tvCylinderAxR_Inter_Value.setOnClickListener(this);
        tvCylinderAxR_Near_Value.setOnClickListener(this);
        tvCylinderAxL_Far_Value.setOnClickListener(this);
        tvCylinderAxL_Inter_Value.setOnClickListener(this);
        tvCylinderAxL_Near_Value.setOnClickListener(this);
        tvPrism1R_Far_Value.setOnClickListener(this);
        tvPrism1R_Inter_Value.setOnClickListener(this);
        tvPrism1R_Near_Value.setOnClickListener(this);
        tvPrism1L_Far_Value.setOnClickListener(this);
        tvPrism1L_Inter_Value.setOnClickListener(this);
        tvPrism1L_Near_Value.setOnClickListener(this);
        tvPrism2R_Far_Value.setOnClickListener(this);
        tvPrism2R_Inter_Value.setOnClickListener(this);
        tvPrism2R_Near_Value.setOnClickListener(this);
        tvPrism2L_Far_Value.setOnClickListener(this);
        tvPrism2L_Inter_Value.setOnClickListener(this);
        tvPrism2L_Near_Value.setOnClickListener(this);
        tvBCR_Far_Value.setOnClickListener(this);
        tvBCR_Inter_Value.setOnClickListener(this);
        tvBCR_Near_Value.setOnClickListener(this);
        tvBCL_Far_Value.setOnClickListener(this);
        tvBCL_Inter_Value.setOnClickListener(this);
        tvBCL_Near_Value.setOnClickListener(this);
        tvDiameterR_Far_Value.setOnClickListener(this);
        tvDiameterR_Inter_Value.setOnClickListener(this);
        tvDiameterR_Near_Value.setOnClickListener(this);
        tvDiameterL_Far_Value.setOnClickListener(this);
        tvDiameterL_Inter_Value.setOnClickListener(this);
        tvDiameterL_Near_Value.setOnClickListener(this);
        tvDPR_Far_Value.setOnClickListener(this);
        tvDPR_Inter_Value.setOnClickListener(this);
        tvDPR_Near_Value.setOnClickListener(this);
        tvDPL_Far_Value.setOnClickListener(this);
        tvDPL_Inter_Value.setOnClickListener(this);
        tvDPL_Near_Value.setOnClickListener(this);
        tvACNR_Far_Value.setOnClickListener(this);
        tvACNR_Inter_Value.setOnClickListener(this);
        tvACNR_Near_Value.setOnClickListener(this);
        tvACNL_Far_Value.setOnClickListener(this);
        tvACNL_Inter_Value.setOnClickListener(this);
        tvACNL_Near_Value.setOnClickListener(this);
        tvACCR_Far_Value.setOnClickListener(this);
        tvACCR_Inter_Value.setOnClickListener(this);
        tvACCR_Near_Value.setOnClickListener(this);
        tvACCL_Far_Value.setOnClickListener(this);
        tvACCL_Inter_Value.setOnClickListener(this);
        tvACCL_Near_Value.setOnClickListener(this);

        // Name, notes and the spinner also report to this activity; the expiry box is handled by
        // handleDatePicker instead.
        etPerformedByName.addTextChangedListener(this);
        spPerformedByType.setOnItemSelectedListener(this);
        etNotes.addTextChangedListener(this);

        bnDistance.setOnNavigationItemSelectedListener(this);
    }

    public String getCylinderAndAxis(String cylinder, String axis) {
        // Joins cylinder and axis for one cell, treating empty strings as absent. Examples:
        // ("-0.75", "90") gives "-0.75 x 90", (null, "90") gives "90", ("-0.75", "") gives
        // "-0.75", and both absent gives null, which leaves the cell empty.
        String cylAndAx = null;

        if (cylinder != null && !cylinder.isEmpty())
            cylAndAx = cylinder;
        if (axis != null && !axis.isEmpty()) {
            if (cylAndAx != null)
                cylAndAx = cylAndAx + " x " + axis;
            else
                cylAndAx = axis;
        }

        return cylAndAx;
    }

    private void loadDataInControls() {
        // During onCreate the menu is usually not built yet, so this is skipped and
        // onCreateOptionsMenu sets the same title later.
        if (btSwitchMeasurementSystem != null) {
            if (clinicalStatus.MeasurementMethod.equals("T"))
                btSwitchMeasurementSystem.setTitle("Switch to Int.");
            else
                btSwitchMeasurementSystem.setTitle("Switch to Tabo");
        }

        loadParametersInTables();

        etPerformedByName.setText(clinicalStatus.PERFORMED_BY_NAME);

        // Selects the spinner entry for the stored code; a null or unknown code leaves the spinner
        // at its first entry.
        if (clinicalStatus.PERFORMED_BY_TYPE != null) {
            switch (clinicalStatus.PERFORMED_BY_TYPE) {
                case "OP":
                    spPerformedByType.setSelection(performByTypeAdapter.getPosition(getString(R.string.GeneralOptician)));
                    break;
                case "OM":
                    spPerformedByType.setSelection(performByTypeAdapter.getPosition(getString(R.string.GeneralOptometrist)));
                    break;
                case "OC":
                    spPerformedByType.setSelection(performByTypeAdapter.getPosition(getString(R.string.GeneralOculist)));
                    break;
                case "CL":
                    spPerformedByType.setSelection(performByTypeAdapter.getPosition(getString(R.string.GeneralClient)));
                    break;
            }
        }

        // Expiry and notes are shown here but written back only by the date picker and by save
        // respectively.
        etExpiryDate.setText(Util.dateToShortDateString(clinicalStatus.ExpiryDate));
        etNotes.setText(clinicalStatus.NOTES);

        setGauges(DistanceType.ALL);
    }

    private void loadParametersInTables() {  // Reset parameters before filling the controls
        resetControls();

        // ADD is filled for inter and near only; the Far ADD cells stay as resetControls left
        // them.
        tvAddR_Inter_Value.setText(clinicalStatus.R_INTER_ADD);
        tvAddL_Inter_Value.setText(clinicalStatus.L_INTER_ADD);
        tvAddR_Near_Value.setText(clinicalStatus.R_NEAR_ADD);
        tvAddL_Near_Value.setText(clinicalStatus.L_NEAR_ADD);
        tvSphereR_Far_Value.setText(clinicalStatus.R_DIST_SPHERE);
        tvSphereL_Far_Value.setText(clinicalStatus.L_DIST_SPHERE);
        tvSphereR_Inter_Value.setText(clinicalStatus.R_INTER_SPHERE);
        tvSphereL_Inter_Value.setText(clinicalStatus.L_INTER_SPHERE);
        tvSphereR_Near_Value.setText(clinicalStatus.R_NEAR_SPHERE);
        tvSphereL_Near_Value.setText(clinicalStatus.L_NEAR_SPHERE);

        // Cylinder and axis share one cell, built by getCylinderAndAxis.
        tvCylinderAxR_Far_Value.setText(getCylinderAndAxis(clinicalStatus.R_DIST_CYLINDER, clinicalStatus.R_DIST_AXIS));
        tvCylinderAxL_Far_Value.setText(getCylinderAndAxis(clinicalStatus.L_DIST_CYLINDER, clinicalStatus.L_DIST_AXIS));
        tvCylinderAxR_Inter_Value.setText(getCylinderAndAxis(clinicalStatus.R_INTER_CYLINDER, clinicalStatus.R_INTER_AXIS));
        tvCylinderAxL_Inter_Value.setText(getCylinderAndAxis(clinicalStatus.L_INTER_CYLINDER, clinicalStatus.L_INTER_AXIS));
        tvCylinderAxR_Near_Value.setText(getCylinderAndAxis(clinicalStatus.R_NEAR_CYLINDER, clinicalStatus.R_NEAR_AXIS));
        tvCylinderAxL_Near_Value.setText(getCylinderAndAxis(clinicalStatus.L_NEAR_CYLINDER, clinicalStatus.L_NEAR_AXIS));

        tvACNR_Far_Value.setText(clinicalStatus.R_DIST_ACUITY);
        tvACNL_Far_Value.setText(clinicalStatus.L_DIST_ACUITY);
        tvACNR_Inter_Value.setText(clinicalStatus.R_INTER_ACUITY);
        tvACNL_Inter_Value.setText(clinicalStatus.L_INTER_ACUITY);
        tvACNR_Near_Value.setText(clinicalStatus.R_NEAR_ACUITY);
        tvACNL_Near_Value.setText(clinicalStatus.L_NEAR_ACUITY);

        tvACCR_Far_Value.setText(clinicalStatus.R_DIST_ACUITYAIDED);
        tvACCL_Far_Value.setText(clinicalStatus.L_DIST_ACUITYAIDED);
        tvACCR_Inter_Value.setText(clinicalStatus.R_INTER_ACUITYAIDED);
        tvACCL_Inter_Value.setText(clinicalStatus.L_INTER_ACUITYAIDED);
        tvACCR_Near_Value.setText(clinicalStatus.R_NEAR_ACUITYAIDED);
        tvACCL_Near_Value.setText(clinicalStatus.L_NEAR_ACUITYAIDED);

        // A prism cell is filled only when both the prism and its base are set, as "prism base"
        // with one space, the same form the pick-list dialog writes. A prism without a base leaves
        // the cell blank.
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            if (clinicalStatus.R_DIST_PRISM1 != null && clinicalStatus.R_DIST_BASE1 != null)
                tvPrism1R_Far_Value.setText(clinicalStatus.R_DIST_PRISM1 + " " + clinicalStatus.R_DIST_BASE1);
            if (clinicalStatus.L_DIST_PRISM1 != null && clinicalStatus.L_DIST_BASE1 != null)
                tvPrism1L_Far_Value.setText(clinicalStatus.L_DIST_PRISM1 + " " + clinicalStatus.L_DIST_BASE1);
            if (clinicalStatus.R_INTER_PRISM1 != null && clinicalStatus.R_INTER_BASE1 != null)
                tvPrism1R_Inter_Value.setText(clinicalStatus.R_INTER_PRISM1 + " " + clinicalStatus.R_INTER_BASE1);
            if (clinicalStatus.L_INTER_PRISM1 != null && clinicalStatus.L_INTER_BASE1 != null)
                tvPrism1L_Inter_Value.setText(clinicalStatus.L_INTER_PRISM1 + " " + clinicalStatus.L_INTER_BASE1);
            if (clinicalStatus.R_NEAR_PRISM1 != null && clinicalStatus.R_NEAR_BASE1 != null)
                tvPrism1R_Near_Value.setText(clinicalStatus.R_NEAR_PRISM1 + " " + clinicalStatus.R_NEAR_BASE1);
            if (clinicalStatus.L_NEAR_PRISM1 != null && clinicalStatus.L_NEAR_BASE1 != null)
                tvPrism1L_Near_Value.setText(clinicalStatus.L_NEAR_PRISM1 + " " + clinicalStatus.L_NEAR_BASE1);

            if (clinicalStatus.R_DIST_PRISM2 != null && clinicalStatus.R_DIST_BASE2 != null)
                tvPrism2R_Far_Value.setText(clinicalStatus.R_DIST_PRISM2 + " " + clinicalStatus.R_DIST_BASE2);
            if (clinicalStatus.L_DIST_PRISM2 != null && clinicalStatus.L_DIST_BASE2 != null)
                tvPrism2L_Far_Value.setText(clinicalStatus.L_DIST_PRISM2 + " " + clinicalStatus.L_DIST_BASE2);
            if (clinicalStatus.R_INTER_PRISM2 != null && clinicalStatus.R_INTER_BASE2 != null)
                tvPrism2R_Inter_Value.setText(clinicalStatus.R_INTER_PRISM2 + " " + clinicalStatus.R_INTER_BASE2);
            if (clinicalStatus.L_INTER_PRISM2 != null && clinicalStatus.L_INTER_BASE2 != null)
                tvPrism2L_Inter_Value.setText(clinicalStatus.L_INTER_PRISM2 + " " + clinicalStatus.L_INTER_BASE2);
            if (clinicalStatus.R_NEAR_PRISM2 != null && clinicalStatus.R_NEAR_BASE2 != null)
                tvPrism2R_Near_Value.setText(clinicalStatus.R_NEAR_PRISM2 + " " + clinicalStatus.R_NEAR_BASE2);
            if (clinicalStatus.L_NEAR_PRISM2 != null && clinicalStatus.L_NEAR_BASE2 != null)
                tvPrism2L_Near_Value.setText(clinicalStatus.L_NEAR_PRISM2 + " " + clinicalStatus.L_NEAR_BASE2);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            // Contact-lens cells show the stored RB values in the BC cells and the DIAMETER values
            // as they are, without reformatting.
            tvBCR_Far_Value.setText(clinicalStatus.R_DIST_RB);
            tvBCL_Far_Value.setText(clinicalStatus.L_DIST_RB);
            tvBCR_Inter_Value.setText(clinicalStatus.R_INTER_RB);
            tvBCL_Inter_Value.setText(clinicalStatus.L_INTER_RB);
            tvBCR_Near_Value.setText(clinicalStatus.R_NEAR_RB);
            tvBCL_Near_Value.setText(clinicalStatus.L_NEAR_RB);

            tvDiameterR_Far_Value.setText(clinicalStatus.R_DIST_DIAMETER);
            tvDiameterL_Far_Value.setText(clinicalStatus.L_DIST_DIAMETER);
            tvDiameterR_Inter_Value.setText(clinicalStatus.R_INTER_DIAMETER);
            tvDiameterL_Inter_Value.setText(clinicalStatus.L_INTER_DIAMETER);
            tvDiameterR_Near_Value.setText(clinicalStatus.R_NEAR_DIAMETER);
            tvDiameterL_Near_Value.setText(clinicalStatus.L_NEAR_DIAMETER);
        }

        // DP values are shown as stored; their per-distance totals are derived next.
        tvDPR_Far_Value.setText(clinicalStatus.R_DIST_PD);
        tvDPL_Far_Value.setText(clinicalStatus.L_DIST_PD);
        tvDPR_Inter_Value.setText(clinicalStatus.R_INTER_PD);
        tvDPL_Inter_Value.setText(clinicalStatus.L_INTER_PD);
        tvDPR_Near_Value.setText(clinicalStatus.R_NEAR_PD);
        tvDPL_Near_Value.setText(clinicalStatus.L_NEAR_PD);

        // DPT totals are never stored in the record; they are only derived here and shown.
        calculateTotalPupilDistance();
    }

    /**
     * Links one grid cell to the one or two values it edits in order, data index 0 first and then
     * 1, such as cylinder then axis, or prism then base.
     */
    class Field {
        TextView textView;
        List<Data> data;

        Field(TextView textView, List<Data> data) {
            this.textView = textView;
            this.data = data;
        }

        /**
         * Reads the view's tag as the field index; a null, empty or non-numeric tag gives 0, the
         * index of Right Sphere Far.
         */
        private int getTag() {
            Object tag = textView.getTag();
            if (tag == null || ((String) tag).isEmpty())
                return 0;

            try {
                return Integer.valueOf((String) tag);
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    /**
     * One editable value of a field. The adapter supplies its pick list, and a null adapter makes
     * showAlertDialog open a typed-input dialog instead; title is the dialog heading.
     */
    class Data {
        ArrayAdapter<String> adapter;
        String title;

        Data(ArrayAdapter<String> adapter, String title) {
            this.adapter = adapter;
            this.title = title;
        }
    }

    private void fillFieldsList() {
        // Builds fields in a fixed order whose positions are the field indices 0-45: Far is 0-13,
        // Inter 14-29 and Near 30-45, with Far two entries shorter because it has no ADD. Each
        // entry uses an anonymous ArrayList subclass whose initializer block adds its Data items.
        fields.add(new Field(tvSphereR_Far_Value, new ArrayList<Data>() {{
            add(new Data(sphereAdapter, "SPH OD-Far"));
        }}));
        // Cylinder is picked from a list and axis is typed: the axis Data has no adapter, so its
        // dialog is the keyboard one.
        fields.add(new Field(tvCylinderAxR_Far_Value, new ArrayList<Data>() {{
            add(new Data(cylinderAdapter, "CYL OD-Far"));
            add(new Data(null, "AXIS OD-Far"));
        }}));
        fields.add(new Field(tvSphereL_Far_Value, new ArrayList<Data>() {{
            add(new Data(sphereAdapter, "SPH OS-Far"));
        }}));
        fields.add(new Field(tvCylinderAxL_Far_Value, new ArrayList<Data>() {{
            add(new Data(cylinderAdapter, "CYL OS-Far"));
            add(new Data(null, "AXIS OS-Far"));
        }}));

        // Positions 4-7 differ by type: GL gets prism/base pairs from two lists, CL gets typed BC
        // and diameter values. getClinicalStatusParameter switches on the same type for these
        // indices.
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            fields.add(new Field(tvPrism1R_Far_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM1 OD-Far"));
                add(new Data(baseAdapter, "BASE1 OD-Far"));
            }}));
            fields.add(new Field(tvPrism2R_Far_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM2 OD-Far"));
                add(new Data(baseAdapter, "BASE2 OD-Far"));
            }}));
            fields.add(new Field(tvPrism1L_Far_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM1 OS-Far"));
                add(new Data(baseAdapter, "BASE1 OS-Far"));
            }}));
            fields.add(new Field(tvPrism2L_Far_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM2 OS-Far"));
                add(new Data(baseAdapter, "BASE2 OS-Far"));
            }}));
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            fields.add(new Field(tvBCR_Far_Value, new ArrayList<Data>() {{
                add(new Data(null, "BC OD-Far"));
            }}));
            fields.add(new Field(tvDiameterR_Far_Value, new ArrayList<Data>() {{
                add(new Data(null, "DIAMETER OD-Far"));
            }}));
            fields.add(new Field(tvBCL_Far_Value, new ArrayList<Data>() {{
                add(new Data(null, "BC OS-Far"));
            }}));
            fields.add(new Field(tvDiameterL_Far_Value, new ArrayList<Data>() {{
                add(new Data(null, "DIAMETER OS-Far"));
            }}));
        }

        // Far DP at positions 8 and 9 is typed and checked against 20-80 in
        // checkAndSaveKeyboardInput.
        fields.add(new Field(tvDPR_Far_Value, new ArrayList<Data>() {{
            add(new Data(null, "DP OD-Far"));
        }}));
        fields.add(new Field(tvDPL_Far_Value, new ArrayList<Data>() {{
            add(new Data(null, "DP OS-Far"));
        }}));
        // Acuity cells 10-13 share acuityAdapter; 13 is the last Far position, and its dialog has
        // no Next button.
        fields.add(new Field(tvACNR_Far_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC N OD-Far"));
        }}));
        fields.add(new Field(tvACNL_Far_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC N OS-Far"));
        }}));
        fields.add(new Field(tvACCR_Far_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC C OD-Far"));
        }}));
        fields.add(new Field(tvACCL_Far_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC C OS-Far"));
        }}));

        // The Inter block starts at 14 with ADD, in the order R ADD, R sphere, R cylinder, L ADD,
        // L sphere, L cylinder, matching cases 14-19 of the getter and setter.
        fields.add(new Field(tvAddR_Inter_Value, new ArrayList<Data>() {{
            add(new Data(addAdapter, "ADD OD-Inter"));
        }}));
        fields.add(new Field(tvSphereR_Inter_Value, new ArrayList<Data>() {{
            add(new Data(sphereAdapter, "SPH OD-Inter"));
        }}));
        fields.add(new Field(tvCylinderAxR_Inter_Value, new ArrayList<Data>() {{
            add(new Data(cylinderAdapter, "CYL OD-Inter"));
            add(new Data(null, "AXIS OD-Inter"));
        }}));
        fields.add(new Field(tvAddL_Inter_Value, new ArrayList<Data>() {{
            add(new Data(addAdapter, "ADD OS-Inter"));
        }}));
        fields.add(new Field(tvSphereL_Inter_Value, new ArrayList<Data>() {{
            add(new Data(sphereAdapter, "SPH OS-Inter"));
        }}));
        fields.add(new Field(tvCylinderAxL_Inter_Value, new ArrayList<Data>() {{
            add(new Data(cylinderAdapter, "CYL OS-Inter"));
            add(new Data(null, "AXIS OS-Inter"));
        }}));

        if (clinicalStatus.PrescriptionType.equals("GL")) {
            fields.add(new Field(tvPrism1R_Inter_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM1 OD-Inter"));
                add(new Data(baseAdapter, "BASE1 OD-Inter"));
            }}));
            fields.add(new Field(tvPrism2R_Inter_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM2 OD-Inter"));
                add(new Data(baseAdapter, "BASE2 OD-Inter"));
            }}));
            fields.add(new Field(tvPrism1L_Inter_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM1 OS-Inter"));
                add(new Data(baseAdapter, "BASE1 OS-Inter"));
            }}));
            fields.add(new Field(tvPrism2L_Inter_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM2 OS-Inter"));
                add(new Data(baseAdapter, "BASE2 OS-Inter"));
            }}));
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            fields.add(new Field(tvBCR_Inter_Value, new ArrayList<Data>() {{
                add(new Data(null, "BC OD-Inter"));
            }}));
            fields.add(new Field(tvDiameterR_Inter_Value, new ArrayList<Data>() {{
                add(new Data(null, "DIAMETER OD-Inter"));
            }}));
            fields.add(new Field(tvBCL_Inter_Value, new ArrayList<Data>() {{
                add(new Data(null, "BC OS-Inter"));
            }}));
            fields.add(new Field(tvDiameterL_Inter_Value, new ArrayList<Data>() {{
                add(new Data(null, "DIAMETER OS-Inter"));
            }}));
        }

        fields.add(new Field(tvDPR_Inter_Value, new ArrayList<Data>() {{
            add(new Data(null, "DP OD-Inter"));
        }}));
        fields.add(new Field(tvDPL_Inter_Value, new ArrayList<Data>() {{
            add(new Data(null, "DP OS-Inter"));
        }}));
        fields.add(new Field(tvACNR_Inter_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC N OD-Inter"));
        }}));
        fields.add(new Field(tvACNL_Inter_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC N OS-Inter"));
        }}));
        fields.add(new Field(tvACCR_Inter_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC C OD-Inter"));
        }}));
        fields.add(new Field(tvACCL_Inter_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC C OS-Inter"));
        }}));

        // The Near block mirrors Inter at an offset of 16: 30-35 ADD, sphere and cylinder, 36-39
        // type-specific, 40-41 DP, 42-45 acuity.
        fields.add(new Field(tvAddR_Near_Value, new ArrayList<Data>() {{
            add(new Data(addAdapter, "ADD OD-Near"));
        }}));
        fields.add(new Field(tvSphereR_Near_Value, new ArrayList<Data>() {{
            add(new Data(sphereAdapter, "SPH OD-Near"));
        }}));
        fields.add(new Field(tvCylinderAxR_Near_Value, new ArrayList<Data>() {{
            add(new Data(cylinderAdapter, "CYL OD-Near"));
            add(new Data(null, "AXIS OD-Near"));
        }}));
        fields.add(new Field(tvAddL_Near_Value, new ArrayList<Data>() {{
            add(new Data(addAdapter, "ADD OS-Near"));
        }}));
        fields.add(new Field(tvSphereL_Near_Value, new ArrayList<Data>() {{
            add(new Data(sphereAdapter, "SPH OS-Near"));
        }}));
        fields.add(new Field(tvCylinderAxL_Near_Value, new ArrayList<Data>() {{
            add(new Data(cylinderAdapter, "CYL OS-Near"));
            add(new Data(null, "AXIS OS-Near"));
        }}));

        if (clinicalStatus.PrescriptionType.equals("GL")) {
            fields.add(new Field(tvPrism1R_Near_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM1 OD-Near"));
                add(new Data(baseAdapter, "BASE1 OD-Near"));
            }}));
            fields.add(new Field(tvPrism2R_Near_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM2 OD-Near"));
                add(new Data(baseAdapter, "BASE2 OD-Near"));
            }}));
            fields.add(new Field(tvPrism1L_Near_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM1 OS-Near"));
                add(new Data(baseAdapter, "BASE1 OS-Near"));
            }}));
            fields.add(new Field(tvPrism2L_Near_Value, new ArrayList<Data>() {{
                add(new Data(prismAdapter, "PRISM2 OS-Near"));
                add(new Data(baseAdapter, "BASE2 OS-Near"));
            }}));
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            fields.add(new Field(tvBCR_Near_Value, new ArrayList<Data>() {{
                add(new Data(null, "BC OD-Near"));
            }}));
            fields.add(new Field(tvDiameterR_Near_Value, new ArrayList<Data>() {{
                add(new Data(null, "DIAMETER OD-Near"));
            }}));
            fields.add(new Field(tvBCL_Near_Value, new ArrayList<Data>() {{
                add(new Data(null, "BC OS-Near"));
            }}));
            fields.add(new Field(tvDiameterL_Near_Value, new ArrayList<Data>() {{
                add(new Data(null, "DIAMETER OS-Near"));
            }}));
        }

        fields.add(new Field(tvDPR_Near_Value, new ArrayList<Data>() {{
            add(new Data(null, "DP OD-Near"));
        }}));
        fields.add(new Field(tvDPL_Near_Value, new ArrayList<Data>() {{
            add(new Data(null, "DP OS-Near"));
        }}));
        fields.add(new Field(tvACNR_Near_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC N OD-Near"));
        }}));
        fields.add(new Field(tvACNL_Near_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC N OS-Near"));
        }}));
        fields.add(new Field(tvACCR_Near_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC C OD-Near"));
        }}));
        fields.add(new Field(tvACCL_Near_Value, new ArrayList<Data>() {{
            add(new Data(acuityAdapter, "AC C OS-Near"));
        }}));
    }

    //region Gauges

    private void setGauges(DistanceType distance) {
        // The direction of the left gauge depends on the measurement method
        leftGauge.setCWDirection(!clinicalStatus.MeasurementMethod.equals("T"));

        // Rebuilds both gauges for the given tab, after the left gauge's direction has been set
        // from MeasurementMethod. Old indicators are cleared first, so a narrower tab drops the
        // other distances.
        rightGauge.removeIndicators();
        leftGauge.removeIndicators();

        // All adds up to three indicators per gauge, one colour per distance: blue far, green
        // inter, red near. Example: with R_DIST_AXIS "90" and R_NEAR_AXIS "180", the right gauge
        // gets blue at 90 and red at 180.
        if (distance == DistanceType.ALL || distance == DistanceType.FAR) {
            // Axes are parsed as whole numbers; the keyboard path stores them as Integer.toString
            // output, and an empty axis is skipped rather than parsed.
            if (clinicalStatus.R_DIST_AXIS != null && !clinicalStatus.R_DIST_AXIS.isEmpty())
                rightGauge.setIndicator(Color.BLUE, Integer.parseInt(clinicalStatus.R_DIST_AXIS));
            if (clinicalStatus.L_DIST_AXIS != null && !clinicalStatus.L_DIST_AXIS.isEmpty())
                leftGauge.setIndicator(Color.BLUE, Integer.parseInt(clinicalStatus.L_DIST_AXIS));
        }
        if (distance == DistanceType.ALL || distance == DistanceType.INTER) {
            if (clinicalStatus.R_INTER_AXIS != null && !clinicalStatus.R_INTER_AXIS.isEmpty())
                rightGauge.setIndicator(Color.GREEN, Integer.parseInt(clinicalStatus.R_INTER_AXIS));
            if (clinicalStatus.L_INTER_AXIS != null && !clinicalStatus.L_INTER_AXIS.isEmpty())
                leftGauge.setIndicator(Color.GREEN, Integer.parseInt(clinicalStatus.L_INTER_AXIS));
        }
        if (distance == DistanceType.ALL || distance == DistanceType.NEAR) {
            if (clinicalStatus.R_NEAR_AXIS != null && !clinicalStatus.R_NEAR_AXIS.isEmpty())
                rightGauge.setIndicator(Color.RED, Integer.parseInt(clinicalStatus.R_NEAR_AXIS));
            if (clinicalStatus.L_NEAR_AXIS != null && !clinicalStatus.L_NEAR_AXIS.isEmpty())
                leftGauge.setIndicator(Color.RED, Integer.parseInt(clinicalStatus.L_NEAR_AXIS));
        }

        // Both gauges are redrawn after every rebuild, including when no axis exists and the
        // indicators were only removed.
        rightGauge.redraw();
        leftGauge.redraw();
    }

    //endregion

    //region Change view for Tabs

    private void resetTextSize(int selectedDistance) {
        // Undoes the zoom of tab 1, 2 or 3; 0 (All) was never zoomed, so it falls through all
        // three checks.
        if (selectedDistance == 1)
            setFarTextSize(defaultTextSize);
        else if (selectedDistance == 2)
            setInterTextSize(defaultTextSize);
        else if (selectedDistance == 3)
            setNearTextSize(defaultTextSize);
    }

    /**
     * Resizes every Far cell that can show a value, the DPT total included.
     */
    private void setFarTextSize(int textSize) {
        tvAddR_Far_Value.setTextSize(textSize);
        tvAddL_Far_Value.setTextSize(textSize);
        tvSphereR_Far_Value.setTextSize(textSize);
        tvSphereL_Far_Value.setTextSize(textSize);
        tvCylinderAxR_Far_Value.setTextSize(textSize);
        tvCylinderAxL_Far_Value.setTextSize(textSize);
        // Prism cells are resized only for GL and BC/diameter cells only for CL, matching which
        // rows setFarVisibility touches.
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            tvPrism1R_Far_Value.setTextSize(textSize);
            tvPrism1L_Far_Value.setTextSize(textSize);
            tvPrism2R_Far_Value.setTextSize(textSize);
            tvPrism2L_Far_Value.setTextSize(textSize);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            tvBCR_Far_Value.setTextSize(textSize);
            tvBCL_Far_Value.setTextSize(textSize);
            tvDiameterR_Far_Value.setTextSize(textSize);
            tvDiameterL_Far_Value.setTextSize(textSize);
        }
        tvDPR_Far_Value.setTextSize(textSize);
        tvDPL_Far_Value.setTextSize(textSize);
        tvDPT_Far_Value.setTextSize(textSize);
        tvACNR_Far_Value.setTextSize(textSize);
        tvACNL_Far_Value.setTextSize(textSize);
        tvACCR_Far_Value.setTextSize(textSize);
        tvACCL_Far_Value.setTextSize(textSize);
    }

    /**
     * Same cell set as setFarTextSize for the Inter column.
     */
    private void setInterTextSize(int textSize) {
        tvAddR_Inter_Value.setTextSize(textSize);
        tvAddL_Inter_Value.setTextSize(textSize);
        tvSphereR_Inter_Value.setTextSize(textSize);
        tvSphereL_Inter_Value.setTextSize(textSize);
        tvCylinderAxR_Inter_Value.setTextSize(textSize);
        tvCylinderAxL_Inter_Value.setTextSize(textSize);
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            tvPrism1R_Inter_Value.setTextSize(textSize);
            tvPrism1L_Inter_Value.setTextSize(textSize);
            tvPrism2R_Inter_Value.setTextSize(textSize);
            tvPrism2L_Inter_Value.setTextSize(textSize);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            tvBCR_Inter_Value.setTextSize(textSize);
            tvBCL_Inter_Value.setTextSize(textSize);
            tvDiameterR_Inter_Value.setTextSize(textSize);
            tvDiameterL_Inter_Value.setTextSize(textSize);
        }
        tvDPR_Inter_Value.setTextSize(textSize);
        tvDPL_Inter_Value.setTextSize(textSize);
        tvDPT_Inter_Value.setTextSize(textSize);
        tvACNR_Inter_Value.setTextSize(textSize);
        tvACNL_Inter_Value.setTextSize(textSize);
        tvACCR_Inter_Value.setTextSize(textSize);
        tvACCL_Inter_Value.setTextSize(textSize);
    }

    /**
     * Same cell set as setFarTextSize for the Near column.
     */
    private void setNearTextSize(int textSize) {
        tvAddR_Near_Value.setTextSize(textSize);
        tvAddL_Near_Value.setTextSize(textSize);
        tvSphereR_Near_Value.setTextSize(textSize);
        tvSphereL_Near_Value.setTextSize(textSize);
        tvCylinderAxR_Near_Value.setTextSize(textSize);
        tvCylinderAxL_Near_Value.setTextSize(textSize);
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            tvPrism1R_Near_Value.setTextSize(textSize);
            tvPrism1L_Near_Value.setTextSize(textSize);
            tvPrism2R_Near_Value.setTextSize(textSize);
            tvPrism2L_Near_Value.setTextSize(textSize);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            tvBCR_Near_Value.setTextSize(textSize);
            tvBCL_Near_Value.setTextSize(textSize);
            tvDiameterR_Near_Value.setTextSize(textSize);
            tvDiameterL_Near_Value.setTextSize(textSize);
        }
        tvDPR_Near_Value.setTextSize(textSize);
        tvDPL_Near_Value.setTextSize(textSize);
        tvDPT_Near_Value.setTextSize(textSize);
        tvACNR_Near_Value.setTextSize(textSize);
        tvACNL_Near_Value.setTextSize(textSize);
        tvACCR_Near_Value.setTextSize(textSize);
        tvACCL_Near_Value.setTextSize(textSize);
    }

    /**
     * Shows or hides the Far rows.
     */
    private void setFarVisibility(int visibility) {
        trFar1R.setVisibility(visibility);
        trFar2L.setVisibility(visibility);
        // Type-specific rows are touched only for their own type, so rows of the table hidden by
        // setLayoutForPrescriptionType keep their earlier state.
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            trFar3R.setVisibility(visibility);
            trFar4L.setVisibility(visibility);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            trFar5R.setVisibility(visibility);
            trFar6L.setVisibility(visibility);
        }
        trFar7R.setVisibility(visibility);
        trFar8L.setVisibility(visibility);
    }

    /**
     * Inter counterpart of setFarVisibility, with the same per-type row split.
     */
    private void setInterVisibility(int visibility) {
        trInter1R.setVisibility(visibility);
        trInter2L.setVisibility(visibility);
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            trInter3R.setVisibility(visibility);
            trInter4L.setVisibility(visibility);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            trInter5R.setVisibility(visibility);
            trInter6L.setVisibility(visibility);
        }
        trInter7R.setVisibility(visibility);
        trInter8L.setVisibility(visibility);
    }

    /**
     * Near counterpart of setFarVisibility, with the same per-type row split.
     */
    private void setNearVisibility(int visibility) {
        trNear1R.setVisibility(visibility);
        trNear2L.setVisibility(visibility);
        if (clinicalStatus.PrescriptionType.equals("GL")) {
            trNear3R.setVisibility(visibility);
            trNear4L.setVisibility(visibility);
        } else if (clinicalStatus.PrescriptionType.equals("CL")) {
            trNear5R.setVisibility(visibility);
            trNear6L.setVisibility(visibility);
        }
        trNear7R.setVisibility(visibility);
        trNear8L.setVisibility(visibility);
    }

    /**
     * Clears every value cell, both prescription types and the DPT totals included, so a reload
     * never leaves text behind from values that became null. Only views change; the record is
     * untouched.
     */
    private void resetControls() {
        tvAddR_Far_Value.setText(null);
        tvAddR_Inter_Value.setText(null);
        tvAddR_Near_Value.setText(null);
        tvAddL_Far_Value.setText(null);
        tvAddL_Inter_Value.setText(null);
        tvAddL_Near_Value.setText(null);
        tvSphereR_Far_Value.setText(null);
        tvSphereR_Inter_Value.setText(null);
        tvSphereR_Near_Value.setText(null);
        tvSphereL_Far_Value.setText(null);
        tvSphereL_Inter_Value.setText(null);
        tvSphereL_Near_Value.setText(null);
        tvCylinderAxR_Far_Value.setText(null);
        tvCylinderAxR_Inter_Value.setText(null);
        tvCylinderAxR_Near_Value.setText(null);
        tvCylinderAxL_Far_Value.setText(null);
        tvCylinderAxL_Inter_Value.setText(null);
        tvCylinderAxL_Near_Value.setText(null);
        tvPrism1R_Far_Value.setText(null);
        tvPrism1R_Inter_Value.setText(null);
        tvPrism1R_Near_Value.setText(null);
        tvPrism1L_Far_Value.setText(null);
        tvPrism1L_Inter_Value.setText(null);
        tvPrism1L_Near_Value.setText(null);
        tvPrism2R_Far_Value.setText(null);
        tvPrism2R_Inter_Value.setText(null);
        tvPrism2R_Near_Value.setText(null);
        tvPrism2L_Far_Value.setText(null);
        tvPrism2L_Inter_Value.setText(null);
        tvPrism2L_Near_Value.setText(null);
        tvBCR_Far_Value.setText(null);
        tvBCR_Inter_Value.setText(null);
        tvBCR_Near_Value.setText(null);
        tvBCL_Far_Value.setText(null);
        tvBCL_Inter_Value.setText(null);
        tvBCL_Near_Value.setText(null);
        tvDiameterR_Far_Value.setText(null);
        tvDiameterR_Inter_Value.setText(null);
        tvDiameterR_Near_Value.setText(null);
        tvDiameterL_Far_Value.setText(null);
        tvDiameterL_Inter_Value.setText(null);
        tvDiameterL_Near_Value.setText(null);
        tvDPR_Far_Value.setText(null);
        tvDPR_Inter_Value.setText(null);
        tvDPR_Near_Value.setText(null);
        tvDPL_Far_Value.setText(null);
        tvDPL_Inter_Value.setText(null);
        tvDPL_Near_Value.setText(null);
        tvDPT_Far_Value.setText(null);
        tvDPT_Inter_Value.setText(null);
        tvDPT_Near_Value.setText(null);
        tvACNR_Far_Value.setText(null);
        tvACNR_Inter_Value.setText(null);
        tvACNR_Near_Value.setText(null);
        tvACNL_Far_Value.setText(null);
        tvACNL_Inter_Value.setText(null);
        tvACNL_Near_Value.setText(null);
        tvACCR_Far_Value.setText(null);
        tvACCR_Inter_Value.setText(null);
        tvACCR_Near_Value.setText(null);
        tvACCL_Far_Value.setText(null);
        tvACCL_Inter_Value.setText(null);
        tvACCL_Near_Value.setText(null);
    }

    //endregion

    //region Transpose

    public void switchMeasurementSystem() {
        // Save is enabled on every press, even when no axis exists and nothing else happens.
        enableSave();

        // Switching is offered only when at least one of the six axes is non-null; an empty string
        // counts as present here.
        if (clinicalStatus.R_DIST_AXIS != null ||
                clinicalStatus.L_DIST_AXIS != null ||
                clinicalStatus.R_NEAR_AXIS != null ||
                clinicalStatus.L_NEAR_AXIS != null ||
                clinicalStatus.R_INTER_AXIS != null ||
                clinicalStatus.L_INTER_AXIS != null) {
            // Flips the method code and the menu title together, then asks whether to convert the
            // stored axes. A code other than "I" or "T" matches neither branch and stays as it is.
            if (clinicalStatus.MeasurementMethod.equals("I")) {
                clinicalStatus.MeasurementMethod = "T";
                btSwitchMeasurementSystem.setTitle("Switch to Int.");
                showAlertChangeAxisValues(getString(R.string.GeneralTabo));
            } else if (clinicalStatus.MeasurementMethod.equals("T")) {
                clinicalStatus.MeasurementMethod = "I";
                btSwitchMeasurementSystem.setTitle("Switch to Tabo");
                showAlertChangeAxisValues(getString(R.string.GeneralInternational));
            }
        }
    }

    /**
     * Yes runs changeAxisValue. No keeps the axis numbers and only turns the left dial to the new
     * direction. Either way, MeasurementMethod has already changed before the question.
     */
    private void showAlertChangeAxisValues(String systemName) {
        Util.showCustomAlert(this, getString(R.string.GeneralWarning), getString(R.string.ClinicalStatusDetailsChangeAxisValue, systemName), getString(R.string.GeneralYes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        changeAxisValue();
                    }
                }, getString(R.string.GeneralNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // setGauges is not called on this path, so the indicators keep their
                        // angles while the dial direction flips.
                        leftGauge.setCWDirection(!clinicalStatus.MeasurementMethod.equals("T"));
                        leftGauge.redraw();
                    }
                });
    }

    /**
     * Mirrors each left-eye axis as 180 minus the value, so 30 becomes 150 and 180 becomes 0;
     * right-eye axes are left alone. Applying it twice restores the original numbers.
     */
    private void changeAxisValue() {
        boolean isClinicalStatusChanged = false;

        try {
            if (clinicalStatus.L_DIST_AXIS != null) {
                // Integer.parseInt throws on an empty or non-numeric axis. The catch then shows a
                // generic toast, and axes converted before the failure keep their new values.
                Integer newValue = 180 - Integer.parseInt(clinicalStatus.L_DIST_AXIS);
                clinicalStatus.L_DIST_AXIS = newValue.toString();

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.L_NEAR_AXIS != null) {
                Integer newValue = 180 - Integer.parseInt(clinicalStatus.L_NEAR_AXIS);
                clinicalStatus.L_NEAR_AXIS = newValue.toString();

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.L_INTER_AXIS != null) {
                Integer newValue = 180 - Integer.parseInt(clinicalStatus.L_INTER_AXIS);
                clinicalStatus.L_INTER_AXIS = newValue.toString();

                isClinicalStatusChanged = true;
            }
        } catch (Exception ex) {
            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_LONG);
        }

        // The grid is redisplayed only when some axis changed, but the gauges are rebuilt in any
        // case, which also applies the new left-dial direction.
        if (isClinicalStatusChanged) {
            loadParametersInTables();
        }

        setGauges(DistanceType.ALL);
    }

    //endregion

    private void showAlertDialog(final Field field, final int dataIndex) {
        // Opens the editor for one value of a field: a single-choice list when its Data has an
        // adapter, otherwise a keyboard dialog. fieldIndex comes from the view tag, and dataIndex
        // picks which of the field's one or two values is edited.
        final int fieldIndex = field.getTag();
        // dataIndex must be below field.data.size(); callers pass 0, or the next index only while
        // one remains.
        final Data data = field.data.get(dataIndex);

        if (data.adapter != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Not cancellable: the dialog ends only through its buttons, so each exit path decides
            // what is stored.
            alertDialog.setCancelable(false);
            alertDialog.setTitle(data.title);

            // 13, 29 and 45 are the last positions of the Far, Inter and Near blocks in fields, so
            // they get no Next button; from 45, fieldIndex + 1 would be past the end of the list.
            if (fieldIndex != 13 && fieldIndex != 29 && fieldIndex != 45) {
                alertDialog.setPositiveButton(getString(R.string.ClinicalStatusDetailsNext), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list writes to the model on each tap, so reading the model back
                        // tells whether anything is chosen for this value.
                        String text = getClinicalStatusParameter(fieldIndex, dataIndex);

                        // If nothing is chosen, the whole field is cleared, all its values are set
                        // to null, dependent values are recalculated, and Next skips to the
                        // following field rather than to the second value. Example: Next on an
                        // empty right far cylinder (1) clears its axis too and opens left far
                        // sphere (2).
                        if (text == null || text.isEmpty()) {
                            field.textView.setText(null);
                            for (int i = 0; i < field.data.size(); i++)
                                setClinicalStatusParameter(fieldIndex, i, null);
                            recalculateDependentValues(fieldIndex);

                            showAlertDialog(fields.get(fieldIndex + 1), 0);
                        } else if (dataIndex < field.data.size() - 1) {
                            // A chosen first value leads to the second value of the same field,
                            // such as prism then base.
                            showAlertDialog(fields.get(fieldIndex), dataIndex + 1);
                        } else {
                            // After the last value, Next opens the following field's first value,
                            // so repeated Next walks down a distance block.
                            showAlertDialog(fields.get(fieldIndex + 1), 0);
                        }

                        dialog.dismiss();
                    }
                });
            }
            // Delete empties the cell and every value of the field, even when the dialog is
            // showing only the second value.
            alertDialog.setNeutralButton(getString(R.string.GeneralDelete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    field.textView.setText(null);
                    for (int i = 0; i < field.data.size(); i++)
                        setClinicalStatusParameter(fieldIndex, i, null);
                    recalculateDependentValues(fieldIndex);

                    dialog.dismiss();
                }
            });
            // Ok sits on the negative button. With a value chosen, it still opens the field's
            // second value if one remains; with nothing chosen, it clears the whole field like
            // Delete.
            alertDialog.setNegativeButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = getClinicalStatusParameter(fieldIndex, dataIndex);

                    // The check is on the model, which the list taps have already updated.
                    if (text != null && !text.isEmpty()) {
                        if (dataIndex < field.data.size() - 1)
                            showAlertDialog(fields.get(fieldIndex), dataIndex + 1);
                    } else {
                        field.textView.setText(null);
                        for (int i = 0; i < field.data.size(); i++)
                            setClinicalStatusParameter(fieldIndex, i, null);
                        recalculateDependentValues(fieldIndex);
                    }

                    dialog.dismiss();
                }
            });

            // Preselects the stored value, with -1 meaning no row is checked. getPosition also
            // gives -1 when the stored text is not in the list, for example before the parameters
            // finish loading.
            int checkedItem = -1;
            String clinicalStatusParameter = getClinicalStatusParameter(fieldIndex, dataIndex);
            if (clinicalStatusParameter != null && !clinicalStatusParameter.isEmpty())
                checkedItem = data.adapter.getPosition(clinicalStatusParameter);

            // A tap writes the choice straight into the record and refreshes dependent values
            // without closing the dialog; the buttons decide what happens next.
            alertDialog.setSingleChoiceItems(data.adapter, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selectedItem = data.adapter.getItem(which);

                    setClinicalStatusParameter(fieldIndex, dataIndex, selectedItem);
                    recalculateDependentValues(fieldIndex);

                    // A two-value cell is rebuilt as "first second" with one space, reading the
                    // other value from the record. Example: picking base "B" while prism "P" is
                    // stored shows "P B".
                    if (field.data.size() == 1)  // Only for fields that have only one input
                        field.textView.setText(selectedItem);
                    else if (dataIndex == 0)
                        field.textView.setText(selectedItem + " " + getClinicalStatusParameter(fieldIndex, 1));
                    else
                        field.textView.setText(getClinicalStatusParameter(fieldIndex, 0) + " " + selectedItem);
                }
            });

            alertDialog.show();
        } else {  // For the fields that there is no adapter
            // Keyboard path for the values without a pick list: axis, BC, diameter and DP. The box
            // starts with the stored value.
            View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_edit_text, null);
            final EditText editText = dialogView.findViewById(R.id.editText);
            editText.setText(getClinicalStatusParameter(fieldIndex, dataIndex));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(dialogView);
            alertDialog.setTitle(data.title);
            alertDialog.setCancelable(false);

            // Next and Ok get empty listeners here only so that the buttons exist; their real
            // handlers are set in onShow.
            if (fieldIndex != 13 && fieldIndex != 29 && fieldIndex != 45) {
                alertDialog.setPositiveButton(getString(R.string.ClinicalStatusDetailsNext), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            // Delete skips validation. For an axis dialog it clears the cylinder too, since both
            // are values of the same field.
            alertDialog.setNeutralButton(getString(R.string.GeneralDelete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    field.textView.setText(null);
                    for (int i = 0; i < field.data.size(); i++)
                        setClinicalStatusParameter(fieldIndex, i, null);

                    recalculateDependentValues(fieldIndex);
                    editText.clearFocus();
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // The dialog is created before it is shown so the focus listener and onShow handler
            // can refer to it.
            final AlertDialog alert = alertDialog.create();
            // Gaining focus asks the dialog window to keep the soft keyboard visible; losing focus
            // hides it. The clearFocus calls before each dismiss drive the hiding.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    else
                        closeKeyboard(v);
                }
            });
            // Focus is requested before show, so the keyboard comes up with the dialog.
            editText.requestFocus();

            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Replacing the button's View.OnClickListener after show bypasses
                    // AlertDialog's automatic dismiss, so the dialog closes only when
                    // checkAndSaveKeyboardInput accepts the text.
                    Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String text = editText.getText().toString();
                            if (checkAndSaveKeyboardInput(text, field, dataIndex)) {
                                editText.clearFocus();
                                alert.dismiss();
                            }
                        }
                    });

                    // Next saves like Ok, then opens the following field before dismissing this
                    // one.
                    button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String text = editText.getText().toString();
                            if (checkAndSaveKeyboardInput(text, field, dataIndex)) {
                                editText.clearFocus();
                                showAlertDialog(fields.get(fieldIndex + 1), 0);
                                alert.dismiss();
                            }
                        }
                    });
                }
            });

            // Together with setCancelable(false), outside touches and back do not close it; only
            // the three buttons do.
            alert.setCanceledOnTouchOutside(false);

            alert.show();
        }
    }

    /**
     * Validates typed text by field index, stores it normalized, updates the cell and refreshes
     * dependent values where there are any. It returns false only to keep the dialog open after a
     * rejected value. Empty text clears; an index outside the listed groups is accepted without
     * storing anything.
     */
    private boolean checkAndSaveKeyboardInput(String text, Field field, int dataIndex) {
        int fieldIndex = field.getTag();
        Data data = field.data.get(dataIndex);
        String oldValue = getClinicalStatusParameter(fieldIndex, dataIndex);

        // Axis of the six cylinder fields. Only dataIndex 1 arrives here, because the cylinder
        // value uses a pick list.
        if (fieldIndex == 1 ||
                fieldIndex == 16 ||
                fieldIndex == 32 ||
                fieldIndex == 3 ||
                fieldIndex == 19 ||
                fieldIndex == 35) {    // Cylinder Axis
            if (!text.isEmpty()) {
                try {
                    // Integer.valueOf normalizes the text, so "090" is stored as "90". Decimals
                    // such as "90.5" and numbers outside 0-180 are refused with the same range
                    // message.
                    Integer value = Integer.valueOf(text);
                    if (value < 0 || value > 180) {
                        Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "0 - 180"), Toast.LENGTH_SHORT);
                        return false;
                    } else {
                        String newValue = value.toString();
                        field.textView.setText(getClinicalStatusParameter(fieldIndex, 0) + " x " + newValue);  // The cylinder is shown before the axis
                        setClinicalStatusParameter(fieldIndex, dataIndex, newValue);
                        recalculateDependentValues(fieldIndex);
                    }
                } catch (Exception ex) {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "0 - 180"), Toast.LENGTH_SHORT);
                    return false;
                }
            } else {
                // An empty axis clears the cylinder as well, since both share the cell.
                field.textView.setText(null);
                for (int i = 0; i < field.data.size(); i++)
                    setClinicalStatusParameter(fieldIndex, i, null);
                recalculateDependentValues(fieldIndex);
            }
        } else if (fieldIndex == 4 ||   // BC
                fieldIndex == 20 ||
                fieldIndex == 36 ||
                fieldIndex == 6 ||
                fieldIndex == 22 ||
                fieldIndex == 38) {
            // BC is reached only for CL, where positions 4, 6, 20, 22, 36 and 38 hold BC. Values
            // from 5 to 15 inclusive are accepted, so 8.6 passes and 4.9 is refused.
            if (!text.isEmpty()) {
                try {
                    Double value = Double.valueOf(text);
                    if (value < 5 || value > 15) {
                        Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "5 - 15"), Toast.LENGTH_SHORT);
                        return false;
                    } else {
                        // Cell and record get the same string from
                        // Util.doubleToStringWithOneDecimalPlaceUnsigned, so they agree. No
                        // dependent value exists for BC or diameter, so nothing is recalculated.
                        String newValue = Util.doubleToStringWithOneDecimalPlaceUnsigned(value);
                        field.textView.setText(newValue);
                        setClinicalStatusParameter(fieldIndex, dataIndex, newValue);
                    }
                } catch (Exception ex) {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "5 - 15"), Toast.LENGTH_SHORT);
                    return false;
                }
            } else {
                // Empty text clears just this value, unlike the axis branch, which clears the
                // whole field.
                field.textView.setText(null);
                setClinicalStatusParameter(fieldIndex, dataIndex, null);
            }
        } else if (fieldIndex == 5 || fieldIndex == 21 || fieldIndex == 37 ||
                fieldIndex == 7 || fieldIndex == 23 || fieldIndex == 39) {  // Diameter
            // Diameter, at positions 5, 7, 21, 23, 37 and 39 under CL, accepts 5 to 20 inclusive;
            // the ten-step gap above BC's range is the only difference from that branch.
            if (!text.isEmpty()) {
                try {
                    Double value = Double.valueOf(text);
                    if (value < 5 || value > 20) {
                        Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "5 - 20"), Toast.LENGTH_SHORT);
                        return false;
                    } else {
                        String newValue = Util.doubleToStringWithOneDecimalPlaceUnsigned(value);
                        field.textView.setText(newValue);
                        setClinicalStatusParameter(fieldIndex, dataIndex, newValue);
                    }
                } catch (Exception ex) {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "5 - 20"), Toast.LENGTH_SHORT);
                    return false;
                }
            } else {
                field.textView.setText(null);
                setClinicalStatusParameter(fieldIndex, dataIndex, null);
            }
        } else if (fieldIndex == 8 || fieldIndex == 24 || fieldIndex == 40 ||  // DP
                fieldIndex == 9 || fieldIndex == 25 || fieldIndex == 41) {
            // DP accepts 20 to 80 inclusive, and every accepted change or clear recalculates the
            // DPT total for its distance.
            if (!text.isEmpty()) {
                try {
                    Double value = Double.valueOf(text);
                    if (value < 20 || value > 80) {
                        Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "20 - 80"), Toast.LENGTH_SHORT);
                        return false;
                    } else {
                        String newValue = Util.doubleToStringWithOneDecimalPlaceUnsigned(value);
                        field.textView.setText(newValue);
                        setClinicalStatusParameter(fieldIndex, dataIndex, newValue);
                        recalculateDependentValues(fieldIndex);
                    }
                } catch (Exception ex) {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ClinicalStatusDetailsInputNotValid, "20 - 80"), Toast.LENGTH_SHORT);
                    return false;
                }
            } else {
                field.textView.setText(null);
                setClinicalStatusParameter(fieldIndex, dataIndex, null);
                recalculateDependentValues(fieldIndex);
            }
        }

        // Reached after a valid value, a clear, or an index with no rule.
        return true;
    }

    private String getClinicalStatusParameter(int fieldIndex, int dataIndex) {    // The same index with calculate dependent values

        // Cases without a matching value fall through to the next case
        switch (fieldIndex) {
            // Any index outside 0-45 returns null; the position of default among the labels does
            // not affect matching.
            default:
                return null;

            // Right Sphere Far
            case 0: {
                return clinicalStatus.R_DIST_SPHERE;
            }

            // Right Cylinder and Axis Far
            case 1: {
                // Cylinder fields return the cylinder for data index 0 and the axis for data index
                // 1.
                switch (dataIndex) {
                    case 0:
                        return clinicalStatus.R_DIST_CYLINDER;
                    case 1:
                        return clinicalStatus.R_DIST_AXIS;
                }
            }

            // Left Sphere Far
            case 2: {
                return clinicalStatus.L_DIST_SPHERE;
            }

            // Left Cylinder and Axis Far
            case 3: {
                switch (dataIndex) {
                    case 0:
                        return clinicalStatus.L_DIST_CYLINDER;
                    case 1:
                        return clinicalStatus.L_DIST_AXIS;
                }
            }

            // Right Prism 1 / BC Far
            case 4: {
                // For 4-7, 20-23 and 36-39 the value depends on PrescriptionType: GL reads prism
                // or base by dataIndex, while CL reads the RB (BC) or diameter value whatever the
                // dataIndex.
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.R_DIST_PRISM1;
                            case 1:
                                return clinicalStatus.R_DIST_BASE1;
                        }
                    case "CL":
                        return clinicalStatus.R_DIST_RB;
                }
            }

            // Right Prism 2 / Diameter Far
            case 5: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.R_DIST_PRISM2;
                            case 1:
                                return clinicalStatus.R_DIST_BASE2;
                        }
                    case "CL":
                        return clinicalStatus.R_DIST_DIAMETER;
                }
            }

            // Left Prism 1 / BC Far
            case 6: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.L_DIST_PRISM1;
                            case 1:
                                return clinicalStatus.L_DIST_BASE1;
                        }
                    case "CL":
                        return clinicalStatus.L_DIST_RB;
                }
            }

            // Left Prism 2 / Diameter Far
            case 7: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.L_DIST_PRISM2;
                            case 1:
                                return clinicalStatus.L_DIST_BASE2;
                        }
                    case "CL":
                        return clinicalStatus.L_DIST_DIAMETER;
                }
            }

            // Fill Right DP Far
            case 8: {
                return clinicalStatus.R_DIST_PD;
            }

            // Fill Left DP Far
            case 9: {
                return clinicalStatus.L_DIST_PD;
            }

            // Fill Right ACN Far
            case 10: {
                return clinicalStatus.R_DIST_ACUITY;
            }

            // Fill Left ACN Far
            case 11: {
                return clinicalStatus.L_DIST_ACUITY;
            }

            // Fill Right ACC Far
            case 12: {
                return clinicalStatus.R_DIST_ACUITYAIDED;
            }

            // Fill Left ACC Far
            case 13: {
                return clinicalStatus.L_DIST_ACUITYAIDED;
            }

            // Fill Right ADD Inter
            case 14: {
                return clinicalStatus.R_INTER_ADD;
            }

            // Fill Right Sphere Inter
            case 15: {
                return clinicalStatus.R_INTER_SPHERE;
            }

            // Fill Right Cylinder Inter, Left ADD Inter
            case 16: {
                switch (dataIndex) {
                    case 0:
                        return clinicalStatus.R_INTER_CYLINDER;
                    case 1:
                        return clinicalStatus.R_INTER_AXIS;
                }
            }

            // Fill Left ADD Inter
            case 17: {
                return clinicalStatus.L_INTER_ADD;
            }

            // Fill Left Sphere Inter
            case 18: {
                return clinicalStatus.L_INTER_SPHERE;
            }

            // Left Cylinder and Axis Inter
            case 19: {
                switch (dataIndex) {
                    case 0:
                        return clinicalStatus.L_INTER_CYLINDER;
                    case 1:
                        return clinicalStatus.L_INTER_AXIS;
                }
            }

            // Right Prism 1 / BC Inter
            case 20: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.R_INTER_PRISM1;
                            case 1:
                                return clinicalStatus.R_INTER_BASE1;
                        }
                    case "CL":
                        return clinicalStatus.R_INTER_RB;
                }
            }

            // Right Prism 2 / Diameter Inter
            case 21: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.R_INTER_PRISM2;
                            case 1:
                                return clinicalStatus.R_INTER_BASE2;
                        }
                    case "CL":
                        return clinicalStatus.R_INTER_DIAMETER;
                }
            }

            // Left Prism 1 / BC Inter
            case 22: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.L_INTER_PRISM1;
                            case 1:
                                return clinicalStatus.L_INTER_BASE1;
                        }
                    case "CL":
                        return clinicalStatus.L_INTER_RB;
                }
            }

            // Left Prism 2 / Diameter Inter
            case 23: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.L_INTER_PRISM2;
                            case 1:
                                return clinicalStatus.L_INTER_BASE2;
                        }
                    case "CL":
                        return clinicalStatus.L_INTER_DIAMETER;
                }
            }

            // Fill Right DP Inter
            case 24: {
                return clinicalStatus.R_INTER_PD;
            }

            // Fill Left DP Inter
            case 25: {
                return clinicalStatus.L_INTER_PD;
            }

            // Fill Right ACN Inter
            case 26: {
                return clinicalStatus.R_INTER_ACUITY;
            }

            // Fill Left ACN Inter
            case 27: {
                return clinicalStatus.L_INTER_ACUITY;
            }

            // Fill Right ACC Inter
            case 28: {
                return clinicalStatus.R_INTER_ACUITYAIDED;
            }

            // Fill Left ACC Inter
            case 29: {
                return clinicalStatus.L_INTER_ACUITYAIDED;
            }

            // Fill Right Add Near
            case 30: {
                return clinicalStatus.R_NEAR_ADD;
            }

            // Fill Right Sphere Near
            case 31: {
                return clinicalStatus.R_NEAR_SPHERE;
            }

            // Fill Right Cylinder Near, Left Add Near
            case 32: {
                switch (dataIndex) {
                    case 0:
                        return clinicalStatus.R_NEAR_CYLINDER;
                    case 1:
                        return clinicalStatus.R_NEAR_AXIS;
                }
            }

            // Fill Left Add Near
            case 33: {
                return clinicalStatus.L_NEAR_ADD;
            }

            // Fill Left Sphere Near
            case 34: {
                return clinicalStatus.L_NEAR_SPHERE;
            }

            // Fill Left Cylinder Near
            case 35: {
                switch (dataIndex) {
                    case 0:
                        return clinicalStatus.L_NEAR_CYLINDER;
                    case 1:
                        return clinicalStatus.L_NEAR_AXIS;
                }
            }

            // Right Prism 1 / BC Near
            case 36: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.R_NEAR_PRISM1;
                            case 1:
                                return clinicalStatus.R_NEAR_BASE1;
                        }
                    case "CL":
                        return clinicalStatus.R_NEAR_RB;
                }
            }

            // Right Prism 2 / Diameter Near
            case 37: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.R_NEAR_PRISM2;
                            case 1:
                                return clinicalStatus.R_NEAR_BASE2;
                        }
                    case "CL":
                        return clinicalStatus.R_NEAR_DIAMETER;
                }
            }

            // Left Prism 1 / BC Near
            case 38: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.L_NEAR_PRISM1;
                            case 1:
                                return clinicalStatus.L_NEAR_BASE1;
                        }
                    case "CL":
                        return clinicalStatus.L_NEAR_RB;
                }
            }

            // Left Prism 2 / Diameter Near
            case 39: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                return clinicalStatus.L_NEAR_PRISM2;
                            case 1:
                                return clinicalStatus.L_NEAR_BASE2;
                        }
                    case "CL":
                        return clinicalStatus.L_NEAR_DIAMETER;
                }
            }

            // Fill Right DP Near
            case 40: {
                return clinicalStatus.R_NEAR_PD;
            }

            // Fill Left DP Near
            case 41: {
                return clinicalStatus.L_NEAR_PD;
            }

            // Fill Right ACN Near
            case 42: {
                return clinicalStatus.R_NEAR_ACUITY;
            }

            // Fill Left ACN Near
            case 43: {
                return clinicalStatus.L_NEAR_ACUITY;
            }

            // Fill Right ACC Near
            case 44: {
                return clinicalStatus.R_NEAR_ACUITYAIDED;
            }

            // Fill Left ACC Near
            case 45: {
                return clinicalStatus.L_NEAR_ACUITYAIDED;
            }
        }
    }

    private void setClinicalStatusParameter(int fieldIndex, int dataIndex, String value) {  // The same index with calculate dependent values
        // Every write enables Save, including clears to null and writes made while a dialog's Next
        // or Ok handler tidies a field.
        enableSave();

        // Cases without a matching value fall through to the next case
        switch (fieldIndex) {
            // Right Sphere Far
            case 0: {
                clinicalStatus.R_DIST_SPHERE = value;
                break;
            }

            // Right Cylinder and Axis Far
            case 1: {
                switch (dataIndex) {
                    case 0:
                        clinicalStatus.R_DIST_CYLINDER = value;
                        break;
                    case 1:
                        clinicalStatus.R_DIST_AXIS = value;
                        break;
                    default:
                        clinicalStatus.L_DIST_SPHERE = value;
                        break;
                }
                break;
            }

            // Left Sphere Far
            case 2: {
                clinicalStatus.L_DIST_SPHERE = value;
                break;
            }

            // Left Cylinder and Axis Far
            case 3: {
                switch (dataIndex) {
                    case 0:
                        clinicalStatus.L_DIST_CYLINDER = value;
                        // break and return end the call the same way here, since nothing follows
                        // the switch.
                        return;
                    case 1:
                        clinicalStatus.L_DIST_AXIS = value;
                        return;
                }
            }

            // Right Prism 1 / BC Far
            case 4: {
                // Type-dependent indices route like the getter: GL chooses prism or base by
                // dataIndex, CL stores the RB (BC) or diameter value.
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.R_DIST_PRISM1 = value;
                                return;
                            case 1:
                                clinicalStatus.R_DIST_BASE1 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.R_DIST_RB = value;
                        return;
                }
            }

            // Right Prism 2 / Diameter Far
            case 5: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.R_DIST_PRISM2 = value;
                                return;
                            case 1:
                                clinicalStatus.R_DIST_BASE2 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.R_DIST_DIAMETER = value;
                        return;
                }
            }

            // Left Prism 1 / BC Far
            case 6: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.L_DIST_PRISM1 = value;
                                return;
                            case 1:
                                clinicalStatus.L_DIST_BASE1 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.L_DIST_RB = value;
                        return;
                }
            }

            // Left Prism 2 / Diameter Far
            case 7: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.L_DIST_PRISM2 = value;
                                return;
                            case 1:
                                clinicalStatus.L_DIST_BASE2 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.L_DIST_DIAMETER = value;
                        return;
                }
            }

            // Fill Right DP Far
            case 8: {
                clinicalStatus.R_DIST_PD = value;
                break;
            }

            // Fill Left DP Far
            case 9: {
                clinicalStatus.L_DIST_PD = value;
                break;
            }

            // Fill Right ACN Far
            case 10: {
                clinicalStatus.R_DIST_ACUITY = value;
                break;
            }

            // Fill Left ACN Far
            case 11: {
                clinicalStatus.L_DIST_ACUITY = value;
                break;
            }

            // Fill Right ACC Far
            case 12: {
                clinicalStatus.R_DIST_ACUITYAIDED = value;
                break;
            }

            // Fill Left ACC Far
            case 13: {
                clinicalStatus.L_DIST_ACUITYAIDED = value;
                break;
            }

            // Fill Right ADD Inter
            case 14: {
                clinicalStatus.R_INTER_ADD = value;
                break;
            }

            // Fill Right Sphere Inter
            case 15: {
                clinicalStatus.R_INTER_SPHERE = value;
                break;
            }

            // Fill Right Cylinder Inter, Left ADD Inter
            case 16: {
                switch (dataIndex) {
                    case 0:
                        clinicalStatus.R_INTER_CYLINDER = value;
                        break;
                    case 1:
                        clinicalStatus.R_INTER_AXIS = value;
                        break;
                    default:
                        clinicalStatus.L_INTER_ADD = value;
                        break;
                }
                break;
            }

            // Fill Left ADD Inter
            case 17: {
                clinicalStatus.L_INTER_ADD = value;
                break;
            }

            // Fill Left Sphere Inter
            case 18: {
                clinicalStatus.L_INTER_SPHERE = value;
                break;
            }

            // Left Cylinder and Axis Inter
            case 19: {
                switch (dataIndex) {
                    case 0:
                        clinicalStatus.L_INTER_CYLINDER = value;
                        return;
                    case 1:
                        clinicalStatus.L_INTER_AXIS = value;
                        return;
                }
            }

            // Right Prism 1 / BC Inter
            case 20: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.R_INTER_PRISM1 = value;
                                return;
                            case 1:
                                clinicalStatus.R_INTER_BASE1 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.R_INTER_RB = value;
                        return;
                }
            }

            // Right Prism 2 / Diameter Inter
            case 21: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.R_INTER_PRISM2 = value;
                                return;
                            case 1:
                                clinicalStatus.R_INTER_BASE2 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.R_INTER_DIAMETER = value;
                        return;
                }
            }

            // Left Prism 1 / BC Inter
            case 22: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.L_INTER_PRISM1 = value;
                                return;
                            case 1:
                                clinicalStatus.L_INTER_BASE1 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.L_INTER_RB = value;
                        return;
                }
            }

            // Left Prism 2 / Diameter Inter
            case 23: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.L_INTER_PRISM2 = value;
                                return;
                            case 1:
                                clinicalStatus.L_INTER_BASE2 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.L_INTER_DIAMETER = value;
                        return;
                }
            }

            // Fill Right DP Inter
            case 24: {
                clinicalStatus.R_INTER_PD = value;
                break;
            }

            // Fill Left DP Inter
            case 25: {
                clinicalStatus.L_INTER_PD = value;
                break;
            }

            // Fill Right ACN Inter
            case 26: {
                clinicalStatus.R_INTER_ACUITY = value;
                break;
            }

            // Fill Left ACN Inter
            case 27: {
                clinicalStatus.L_INTER_ACUITY = value;
                break;
            }

            // Fill Right ACC Inter
            case 28: {
                clinicalStatus.R_INTER_ACUITYAIDED = value;
                break;
            }

            // Fill Left ACC Inter
            case 29: {
                clinicalStatus.L_INTER_ACUITYAIDED = value;
                break;
            }

            // Fill Right Add Near
            case 30: {
                clinicalStatus.R_NEAR_ADD = value;
                break;
            }

            // Fill Right Sphere Near
            case 31: {
                clinicalStatus.R_NEAR_SPHERE = value;
                break;
            }

            // Fill Right Cylinder Near, Left Add Near
            case 32: {
                switch (dataIndex) {
                    case 0:
                        clinicalStatus.R_NEAR_CYLINDER = value;
                        break;
                    case 1:
                        clinicalStatus.R_NEAR_AXIS = value;
                        break;
                    default:
                        clinicalStatus.L_NEAR_ADD = value;
                        break;
                }
                break;
            }

            // Fill Left Add Near
            case 33: {
                clinicalStatus.L_NEAR_ADD = value;
                break;
            }

            // Fill Left Sphere Near
            case 34: {
                clinicalStatus.L_NEAR_SPHERE = value;
                break;
            }

            // Fill Left Cylinder Near
            case 35: {
                switch (dataIndex) {
                    case 0:
                        clinicalStatus.L_NEAR_CYLINDER = value;
                        return;
                    case 1:
                        clinicalStatus.L_NEAR_AXIS = value;
                        return;
                }
            }

            // Right Prism 1 / BC Near
            case 36: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.R_NEAR_PRISM1 = value;
                                return;
                            case 1:
                                clinicalStatus.R_NEAR_BASE1 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.R_NEAR_RB = value;
                        return;
                }
            }

            // Right Prism 2 / Diameter Near
            case 37: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.R_NEAR_PRISM2 = value;
                                return;
                            case 1:
                                clinicalStatus.R_NEAR_BASE2 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.R_NEAR_DIAMETER = value;
                        return;
                }
            }

            // Left Prism 1 / BC Near
            case 38: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.L_NEAR_PRISM1 = value;
                                return;
                            case 1:
                                clinicalStatus.L_NEAR_BASE1 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.L_NEAR_RB = value;
                        return;
                }
            }

            // Left Prism 2 / Diameter Near
            case 39: {
                switch (clinicalStatus.PrescriptionType) {
                    case "GL":
                        switch (dataIndex) {
                            case 0:
                                clinicalStatus.L_NEAR_PRISM2 = value;
                                return;
                            case 1:
                                clinicalStatus.L_NEAR_BASE2 = value;
                                return;
                        }
                    case "CL":
                        clinicalStatus.L_NEAR_DIAMETER = value;
                        return;
                }
            }

            // Fill Right DP Near
            case 40: {
                clinicalStatus.R_NEAR_PD = value;
                break;
            }

            // Fill Left DP Near
            case 41: {
                clinicalStatus.L_NEAR_PD = value;
                break;
            }

            // Fill Right ACN Near
            case 42: {
                clinicalStatus.R_NEAR_ACUITY = value;
                break;
            }

            // Fill Left ACN Near
            case 43: {
                clinicalStatus.L_NEAR_ACUITY = value;
                break;
            }

            // Fill Right ACC Near
            case 44: {
                clinicalStatus.R_NEAR_ACUITYAIDED = value;
                break;
            }

            // Fill Left ACC Near
            case 45: {
                clinicalStatus.L_NEAR_ACUITYAIDED = value;
                break;
            }
        }
    }

    /**
     * Runs the calculations fed by the edited field; the four groups have no index in common.
     * Sphere edits recompute ADD, ADD edits recompute sphere, axis edits rebuild both gauges for
     * all distances, and DP edits refresh the totals.
     */
    private void recalculateDependentValues(int editedIndex) {

        // User changed value that affect the sphere add
        if (editedIndex == 0 ||  //  Right sphere far
                editedIndex == 15 ||  // Right sphere inter
                editedIndex == 31 ||  // Right sphere near
                editedIndex == 2 ||  // Left sphere far
                editedIndex == 18 ||  // Left sphere Inter
                editedIndex == 34) {    // Left sphere near
            calculateAdd();
        }

        // User changed value that affects the sphere value
        if (editedIndex == 14 ||  // Right add inter
                editedIndex == 30 ||  // Right add near
                editedIndex == 17 ||  // Left add inter
                editedIndex == 33) {  // Left add near
            calculateSphere();
        }

        // User changed value that affects the rotation of the gauge
        if (editedIndex == 1 || editedIndex == 16 || editedIndex == 32 ||  // Right far, inter, near axis
                editedIndex == 3 || editedIndex == 19 || editedIndex == 35) {   // Left far, inter, near axis
            setGauges(DistanceType.ALL);
        }

        // User enter pupil distance
        if (editedIndex == 8 || editedIndex == 24 || editedIndex == 40 ||
                editedIndex == 9 || editedIndex == 25 || editedIndex == 41) {
            calculateTotalPupilDistance();
        }
    }

    /**
     * Derives inter and near ADD for both eyes as that distance's sphere minus the far sphere,
     * kept only when positive. Example: far -2.00 and near +0.50 give 2.5, stored via
     * Util.doubleToStringUnsigned, while far +1.00 and near +0.50 give -0.5 and clear the ADD. A
     * missing far sphere clears both ADDs of that eye.
     */
    private void calculateAdd() {
        Double sphDiff;

        if (clinicalStatus.R_DIST_SPHERE != null && !clinicalStatus.R_DIST_SPHERE.isEmpty()) {
            if (clinicalStatus.R_INTER_SPHERE != null && !clinicalStatus.R_INTER_SPHERE.isEmpty()) {
                sphDiff = Double.valueOf(clinicalStatus.R_INTER_SPHERE) - Double.valueOf(clinicalStatus.R_DIST_SPHERE);
                // Zero counts as no ADD, so equal spheres clear the cell.
                if (sphDiff > 0) {
                    clinicalStatus.R_INTER_ADD = Util.doubleToStringUnsigned(sphDiff);
                    tvAddR_Inter_Value.setText(clinicalStatus.R_INTER_ADD);
                } else {
                    clinicalStatus.R_INTER_ADD = null;
                    tvAddR_Inter_Value.setText(null);
                }
            } else {
                clinicalStatus.R_INTER_ADD = null;
                tvAddR_Inter_Value.setText(null);
            }

            if (clinicalStatus.R_NEAR_SPHERE != null && !clinicalStatus.R_NEAR_SPHERE.isEmpty()) {
                sphDiff = Double.valueOf(clinicalStatus.R_NEAR_SPHERE) - Double.valueOf(clinicalStatus.R_DIST_SPHERE);
                if (sphDiff > 0) {
                    clinicalStatus.R_NEAR_ADD = Util.doubleToStringUnsigned(sphDiff);
                    tvAddR_Near_Value.setText(clinicalStatus.R_NEAR_ADD);
                } else {
                    clinicalStatus.R_NEAR_ADD = null;
                    tvAddR_Near_Value.setText(null);
                }
            } else {
                clinicalStatus.R_NEAR_ADD = null;
                tvAddR_Near_Value.setText(null);
            }
        } else {
            clinicalStatus.R_INTER_ADD = null;
            tvAddR_Inter_Value.setText(null);
            clinicalStatus.R_NEAR_ADD = null;
            tvAddR_Near_Value.setText(null);
        }

        if (clinicalStatus.L_DIST_SPHERE != null && !clinicalStatus.L_DIST_SPHERE.isEmpty()) {
            if (clinicalStatus.L_INTER_SPHERE != null && !clinicalStatus.L_INTER_SPHERE.isEmpty()) {
                sphDiff = Double.valueOf(clinicalStatus.L_INTER_SPHERE) - Double.valueOf(clinicalStatus.L_DIST_SPHERE);
                if (sphDiff > 0) {
                    clinicalStatus.L_INTER_ADD = Util.doubleToStringUnsigned(sphDiff);
                    tvAddL_Inter_Value.setText(clinicalStatus.L_INTER_ADD);
                } else {
                    clinicalStatus.L_INTER_ADD = null;
                    tvAddL_Inter_Value.setText(null);
                }
            } else {
                clinicalStatus.L_INTER_ADD = null;
                tvAddL_Inter_Value.setText(null);
            }

            if (clinicalStatus.L_NEAR_SPHERE != null && !clinicalStatus.L_NEAR_SPHERE.isEmpty()) {
                sphDiff = Double.valueOf(clinicalStatus.L_NEAR_SPHERE) - Double.valueOf(clinicalStatus.L_DIST_SPHERE);
                if (sphDiff > 0) {
                    clinicalStatus.L_NEAR_ADD = Util.doubleToStringUnsigned(sphDiff);
                    tvAddL_Near_Value.setText(clinicalStatus.L_NEAR_ADD);
                } else {
                    clinicalStatus.L_NEAR_ADD = null;
                    tvAddL_Near_Value.setText(null);
                }
            } else {
                clinicalStatus.L_NEAR_ADD = null;
                tvAddL_Near_Value.setText(null);
            }
        } else {
            clinicalStatus.L_INTER_ADD = null;
            tvAddL_Inter_Value.setText(null);
            clinicalStatus.L_NEAR_ADD = null;
            tvAddL_Near_Value.setText(null);
        }
    }

    /**
     * Reverse of calculateAdd: inter and near sphere become far sphere plus that distance's ADD,
     * formatted with a sign by Util.doubleToStringSigned. Example: far -1.25 with near ADD 2.00
     * gives 0.75. A missing ADD or a missing far sphere clears the derived sphere.
     */
    private void calculateSphere() {
        Double sphAdd;

        if (clinicalStatus.R_DIST_SPHERE != null && !clinicalStatus.R_DIST_SPHERE.isEmpty()) {
            if (clinicalStatus.R_INTER_ADD != null && !clinicalStatus.R_INTER_ADD.isEmpty()) {
                sphAdd = Double.valueOf(clinicalStatus.R_INTER_ADD) + Double.valueOf(clinicalStatus.R_DIST_SPHERE);
                // The limit 12.75 itself is kept; far +11.00 with ADD 2.00 gives 13.0 and clears
                // the sphere.
                if (sphAdd <= 12.75) {
                    clinicalStatus.R_INTER_SPHERE = Util.doubleToStringSigned(sphAdd);
                    tvSphereR_Inter_Value.setText(clinicalStatus.R_INTER_SPHERE);
                } else {
                    clinicalStatus.R_INTER_SPHERE = null;
                    tvSphereR_Inter_Value.setText(null);
                }
            } else {
                clinicalStatus.R_INTER_SPHERE = null;
                tvSphereR_Inter_Value.setText(null);
            }

            if (clinicalStatus.R_NEAR_ADD != null && !clinicalStatus.R_NEAR_ADD.isEmpty()) {
                sphAdd = Double.valueOf(clinicalStatus.R_NEAR_ADD) + Double.valueOf(clinicalStatus.R_DIST_SPHERE);
                if (sphAdd <= 12.75) {
                    clinicalStatus.R_NEAR_SPHERE = Util.doubleToStringSigned(sphAdd);
                    tvSphereR_Near_Value.setText(clinicalStatus.R_NEAR_SPHERE);
                } else {
                    clinicalStatus.R_NEAR_SPHERE = null;
                    tvSphereR_Near_Value.setText(null);
                }
            } else {
                clinicalStatus.R_NEAR_SPHERE = null;
                tvSphereR_Near_Value.setText(null);
            }
        } else {
            clinicalStatus.R_INTER_SPHERE = null;
            tvSphereR_Inter_Value.setText(null);
            clinicalStatus.R_NEAR_SPHERE = null;
            tvSphereR_Near_Value.setText(null);
        }

        if (clinicalStatus.L_DIST_SPHERE != null && !clinicalStatus.L_DIST_SPHERE.isEmpty()) {
            if (clinicalStatus.L_INTER_ADD != null && !clinicalStatus.L_INTER_ADD.isEmpty()) {
                sphAdd = Double.valueOf(clinicalStatus.L_INTER_ADD) + Double.valueOf(clinicalStatus.L_DIST_SPHERE);
                if (sphAdd <= 12.75) {
                    clinicalStatus.L_INTER_SPHERE = Util.doubleToStringSigned(sphAdd);
                    tvSphereL_Inter_Value.setText(clinicalStatus.L_INTER_SPHERE);
                } else {
                    clinicalStatus.L_INTER_SPHERE = null;
                    tvSphereL_Inter_Value.setText(null);
                }
            } else {
                clinicalStatus.L_INTER_SPHERE = null;
                tvSphereL_Inter_Value.setText(null);
            }

            if (clinicalStatus.L_NEAR_ADD != null && !clinicalStatus.L_NEAR_ADD.isEmpty()) {
                sphAdd = Double.valueOf(clinicalStatus.L_NEAR_ADD) + Double.valueOf(clinicalStatus.L_DIST_SPHERE);
                if (sphAdd <= 12.75) {
                    clinicalStatus.L_NEAR_SPHERE = Util.doubleToStringSigned(sphAdd);
                    tvSphereL_Near_Value.setText(clinicalStatus.L_NEAR_SPHERE);
                } else {
                    clinicalStatus.L_NEAR_SPHERE = null;
                    tvSphereL_Near_Value.setText(null);
                }
            } else {
                clinicalStatus.L_NEAR_SPHERE = null;
                tvSphereL_Near_Value.setText(null);
            }
        } else {
            clinicalStatus.L_INTER_SPHERE = null;
            tvSphereL_Inter_Value.setText(null);
            clinicalStatus.L_NEAR_SPHERE = null;
            tvSphereL_Near_Value.setText(null);
        }
    }

    /**
     * Shows right plus left DP per distance, only when both sides are non-empty. The sum is
     * displayed with Double.toString, so 31.5 and 32 give "63.5" and 32 and 32 give "64.0".
     */
    private void calculateTotalPupilDistance() {
        try {
            if (clinicalStatus.R_DIST_PD != null && !clinicalStatus.R_DIST_PD.isEmpty() &&
                    clinicalStatus.L_DIST_PD != null && !clinicalStatus.L_DIST_PD.isEmpty()) {
                Double dpt = Double.valueOf(clinicalStatus.R_DIST_PD) + Double.valueOf(clinicalStatus.L_DIST_PD);
                tvDPT_Far_Value.setText(dpt.toString());
            } else {
                tvDPT_Far_Value.setText(null);
            }

            if (clinicalStatus.R_INTER_PD != null && !clinicalStatus.R_INTER_PD.isEmpty() &&
                    clinicalStatus.L_INTER_PD != null && !clinicalStatus.L_INTER_PD.isEmpty()) {
                Double dpt = Double.valueOf(clinicalStatus.R_INTER_PD) + Double.valueOf(clinicalStatus.L_INTER_PD);
                tvDPT_Inter_Value.setText(dpt.toString());
            } else {
                tvDPT_Inter_Value.setText(null);
            }

            if (clinicalStatus.R_NEAR_PD != null && !clinicalStatus.R_NEAR_PD.isEmpty() &&
                    clinicalStatus.L_NEAR_PD != null && !clinicalStatus.L_NEAR_PD.isEmpty()) {
                Double dpt = Double.valueOf(clinicalStatus.R_NEAR_PD) + Double.valueOf(clinicalStatus.L_NEAR_PD);
                tvDPT_Near_Value.setText(dpt.toString());
            } else {
                tvDPT_Near_Value.setText(null);
            }
        } catch (Exception ex) {
            // A DP that does not parse shows a generic error toast; totals already set earlier in
            // this call keep their new text.
            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_LONG);
        }
    }

    /**
     * Converts each cylinder to the opposite-sign form for far, near and inter of both eyes: new
     * sphere = sphere + cylinder, new cylinder = -cylinder, new axis = axis + 90, wrapped above
     * 180. Example: -1.00 / -0.50 x 120 becomes -1.5 / 0.5 x 30 before formatting. Running it
     * twice restores the numbers, except that an axis of 0 comes back as 180.
     */
    private void transpose() {
        // Save is enabled even when no cylinder or axis is present and nothing changes.
        enableSave();

        boolean isClinicalStatusChanged = false;

        try {
            // Without a sphere, only the cylinder's sign flips, and the sphere stays unset rather
            // than taking the cylinder's value.
            if (clinicalStatus.R_DIST_SPHERE != null && clinicalStatus.R_DIST_CYLINDER != null) {
                Double R_DIST_SPHERE = Double.valueOf(clinicalStatus.R_DIST_SPHERE);
                Double R_DIST_CYLINDER = Double.valueOf(clinicalStatus.R_DIST_CYLINDER);
                Double newR_DIST_SPHERE = R_DIST_SPHERE + R_DIST_CYLINDER;
                Double newR_DIST_CYLINDER = R_DIST_CYLINDER * -1;

                clinicalStatus.R_DIST_SPHERE = Util.doubleToStringSigned(newR_DIST_SPHERE);
                clinicalStatus.R_DIST_CYLINDER = Util.doubleToStringSigned(newR_DIST_CYLINDER);

                isClinicalStatusChanged = true;
            } else if (clinicalStatus.R_DIST_CYLINDER != null) {
                Double R_DIST_CYLINDER = Double.valueOf(clinicalStatus.R_DIST_CYLINDER);
                Double newR_DIST_CYLINDER = R_DIST_CYLINDER * -1;

                clinicalStatus.R_DIST_CYLINDER = Util.doubleToStringSigned(newR_DIST_CYLINDER);

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.R_DIST_AXIS != null) {
                // The wrap tests > 180, so a sum of exactly 180 stays 180, while 200 becomes 20.
                Integer axis = Integer.parseInt(clinicalStatus.R_DIST_AXIS) + 90;
                Integer newR_DIST_AXIS = axis > 180 ? axis % 180 : axis;

                clinicalStatus.R_DIST_AXIS = newR_DIST_AXIS.toString();

                isClinicalStatusChanged = true;
            }

            if (clinicalStatus.L_DIST_SPHERE != null && clinicalStatus.L_DIST_CYLINDER != null) {
                Double L_DIST_SPHERE = Double.valueOf(clinicalStatus.L_DIST_SPHERE);
                Double L_DIST_CYLINDER = Double.valueOf(clinicalStatus.L_DIST_CYLINDER);
                Double newL_DIST_SPHERE = L_DIST_SPHERE + L_DIST_CYLINDER;
                Double newL_DIST_CYLINDER = L_DIST_CYLINDER * -1;

                clinicalStatus.L_DIST_SPHERE = Util.doubleToStringSigned(newL_DIST_SPHERE);
                clinicalStatus.L_DIST_CYLINDER = Util.doubleToStringSigned(newL_DIST_CYLINDER);

                isClinicalStatusChanged = true;
            } else if (clinicalStatus.L_DIST_CYLINDER != null) {
                Double L_DIST_CYLINDER = Double.valueOf(clinicalStatus.L_DIST_CYLINDER);
                Double newL_DIST_CYLINDER = L_DIST_CYLINDER * -1;

                clinicalStatus.L_DIST_CYLINDER = Util.doubleToStringSigned(newL_DIST_CYLINDER);

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.L_DIST_AXIS != null) {
                Integer axis = Integer.parseInt(clinicalStatus.L_DIST_AXIS) + 90;
                Integer newL_DIST_AXIS = axis > 180 ? axis % 180 : axis;

                clinicalStatus.L_DIST_AXIS = newL_DIST_AXIS.toString();

                isClinicalStatusChanged = true;
            }

            if (clinicalStatus.R_NEAR_SPHERE != null && clinicalStatus.R_NEAR_CYLINDER != null) {
                Double R_NEAR_SPHERE = Double.valueOf(clinicalStatus.R_NEAR_SPHERE);
                Double R_NEAR_CYLINDER = Double.valueOf(clinicalStatus.R_NEAR_CYLINDER);
                Double newR_NEAR_SPHERE = R_NEAR_SPHERE + R_NEAR_CYLINDER;
                Double newR_NEAR_CYLINDER = R_NEAR_CYLINDER * -1;

                clinicalStatus.R_NEAR_SPHERE = Util.doubleToStringSigned(newR_NEAR_SPHERE);
                clinicalStatus.R_NEAR_CYLINDER = Util.doubleToStringSigned(newR_NEAR_CYLINDER);

                isClinicalStatusChanged = true;
            } else if (clinicalStatus.R_NEAR_CYLINDER != null) {
                Double R_NEAR_CYLINDER = Double.valueOf(clinicalStatus.R_NEAR_CYLINDER);
                Double newR_NEAR_CYLINDER = R_NEAR_CYLINDER * -1;

                clinicalStatus.R_NEAR_CYLINDER = Util.doubleToStringSigned(newR_NEAR_CYLINDER);

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.R_NEAR_AXIS != null) {
                Integer axis = Integer.parseInt(clinicalStatus.R_NEAR_AXIS) + 90;
                Integer newR_NEAR_AXIS = axis > 180 ? axis % 180 : axis;

                clinicalStatus.R_NEAR_AXIS = newR_NEAR_AXIS.toString();

                isClinicalStatusChanged = true;
            }

            if (clinicalStatus.L_NEAR_SPHERE != null && clinicalStatus.L_NEAR_CYLINDER != null) {
                Double L_NEAR_SPHERE = Double.valueOf(clinicalStatus.L_NEAR_SPHERE);
                Double L_NEAR_CYLINDER = Double.valueOf(clinicalStatus.L_NEAR_CYLINDER);
                Double newL_NEAR_SPHERE = L_NEAR_SPHERE + L_NEAR_CYLINDER;
                Double newL_NEAR_CYLINDER = L_NEAR_CYLINDER * -1;

                clinicalStatus.L_NEAR_SPHERE = Util.doubleToStringSigned(newL_NEAR_SPHERE);
                clinicalStatus.L_NEAR_CYLINDER = Util.doubleToStringSigned(newL_NEAR_CYLINDER);

                isClinicalStatusChanged = true;
            } else if (clinicalStatus.L_NEAR_CYLINDER != null) {
                Double L_NEAR_CYLINDER = Double.valueOf(clinicalStatus.L_NEAR_CYLINDER);
                Double newL_NEAR_CYLINDER = L_NEAR_CYLINDER * -1;

                clinicalStatus.L_NEAR_CYLINDER = Util.doubleToStringSigned(newL_NEAR_CYLINDER);

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.L_NEAR_AXIS != null) {
                Integer axis = Integer.parseInt(clinicalStatus.L_NEAR_AXIS) + 90;
                Integer newL_NEAR_AXIS = axis > 180 ? axis % 180 : axis;

                clinicalStatus.L_NEAR_AXIS = newL_NEAR_AXIS.toString();

                isClinicalStatusChanged = true;
            }

            if (clinicalStatus.R_INTER_SPHERE != null && clinicalStatus.R_INTER_CYLINDER != null) {
                Double R_INTER_SPHERE = Double.valueOf(clinicalStatus.R_INTER_SPHERE);
                Double R_INTER_CYLINDER = Double.valueOf(clinicalStatus.R_INTER_CYLINDER);
                Double newR_INTER_SPHERE = R_INTER_SPHERE + R_INTER_CYLINDER;
                Double newR_INTER_CYLINDER = R_INTER_CYLINDER * -1;

                clinicalStatus.R_INTER_SPHERE = Util.doubleToStringSigned(newR_INTER_SPHERE);
                clinicalStatus.R_INTER_CYLINDER = Util.doubleToStringSigned(newR_INTER_CYLINDER);

                isClinicalStatusChanged = true;
            } else if (clinicalStatus.R_INTER_CYLINDER != null) {
                Double R_INTER_CYLINDER = Double.valueOf(clinicalStatus.R_INTER_CYLINDER);
                Double newR_INTER_CYLINDER = R_INTER_CYLINDER * -1;

                clinicalStatus.R_INTER_CYLINDER = Util.doubleToStringSigned(newR_INTER_CYLINDER);

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.R_INTER_AXIS != null) {
                Integer axis = Integer.parseInt(clinicalStatus.R_INTER_AXIS) + 90;
                Integer newR_INTER_AXIS = axis > 180 ? axis % 180 : axis;

                clinicalStatus.R_INTER_AXIS = newR_INTER_AXIS.toString();

                isClinicalStatusChanged = true;
            }

            if (clinicalStatus.L_INTER_SPHERE != null && clinicalStatus.L_INTER_CYLINDER != null) {
                Double L_INTER_SPHERE = Double.valueOf(clinicalStatus.L_INTER_SPHERE);
                Double L_INTER_CYLINDER = Double.valueOf(clinicalStatus.L_INTER_CYLINDER);
                Double newL_INTER_SPHERE = L_INTER_SPHERE + L_INTER_CYLINDER;
                Double newL_INTER_CYLINDER = L_INTER_CYLINDER * -1;

                clinicalStatus.L_INTER_SPHERE = Util.doubleToStringSigned(newL_INTER_SPHERE);
                clinicalStatus.L_INTER_CYLINDER = Util.doubleToStringSigned(newL_INTER_CYLINDER);

                isClinicalStatusChanged = true;
            } else if (clinicalStatus.L_INTER_CYLINDER != null) {
                Double L_INTER_CYLINDER = Double.valueOf(clinicalStatus.L_INTER_CYLINDER);
                Double newL_INTER_CYLINDER = L_INTER_CYLINDER * -1;

                clinicalStatus.L_INTER_CYLINDER = Util.doubleToStringSigned(newL_INTER_CYLINDER);

                isClinicalStatusChanged = true;
            }
            if (clinicalStatus.L_INTER_AXIS != null) {
                Integer axis = Integer.parseInt(clinicalStatus.L_INTER_AXIS) + 90;
                Integer newL_INTER_AXIS = axis > 180 ? axis % 180 : axis;

                clinicalStatus.L_INTER_AXIS = newL_INTER_AXIS.toString();

                isClinicalStatusChanged = true;
            }
        } catch (Exception ex) {
            // A parse failure stops the remaining conversions; earlier ones stay applied and are
            // still redisplayed below.
            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_LONG);
        }

        // Grid and gauges are refreshed only when something was converted.
        if (isClinicalStatusChanged) {
            loadParametersInTables();

            setGauges(DistanceType.ALL);
        }
    }

    //region Common methods

    private void closeKeyboard(View v) {
        // Hides the soft keyboard for v's window and clears focus from whichever view holds it.
        // Any failure becomes a toast with the exception message instead of propagating.
        try {
            InputMethodManager imm = (InputMethodManager) ClinicalStatusDetailsActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        } catch (Exception ex) {
            Util.showToastMessage(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Enables the Save menu item once and records that edits exist; later calls do nothing. btSave
     * comes from onCreateOptionsMenu, so this relies on the menu having been built.
     */
    private void enableSave() {
        if (!isSaveEnabled) {
            btSave.setEnabled(true);
            isSaveEnabled = true;
        }
    }

    /**
     * Opens the expiry picker on the stored expiry date, or on the date myCalendar already holds.
     * A pick goes to onDateSet, cancelling goes to onCancel.
     */
    public void handleDatePicker(View v) {
        closeKeyboard(v);

        // Only the calendar is seeded here; ExpiryDate itself changes only when a date is set or
        // the picker is cancelled.
        if (clinicalStatus.ExpiryDate != null)
            myCalendar.setTime(clinicalStatus.ExpiryDate);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        // With this activity as cancel listener, cancelling the picker clears the expiry date
        // instead of keeping the old one.
        datePickerDialog.setOnCancelListener(this);
        datePickerDialog.show();
    }

    /**
     * Confirms leaving with unsaved edits: Yes finishes without saving, No leaves everything as it
     * was.
     */
    private void checkIfUserWantsToCancel() {
        Util.showCustomAlert(this, getString(R.string.GeneralWarning), getString(R.string.ContactEditActivityCancelMessage), getString(R.string.GeneralYes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();    // No need to dismiss dialog it is automatically
                    }
                }, getString(R.string.GeneralNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
    }

    /**
     * Which distances setGauges draws; ALL draws far, inter and near together.
     */
    enum DistanceType {
        ALL,
        FAR,
        INTER,
        NEAR
    }

    /**
     * Writes the picked date to the box and to ExpiryDate from the same calendar, so both show the
     * same day. The stored Date keeps the calendar's existing time of day.
     */
    private void updateExpiryDate() {
        etExpiryDate.setText(Util.dateToShortDateString(myCalendar.getTime()));
        clinicalStatus.ExpiryDate = myCalendar.getTime();
    }

    //endregion

    //region Save

    private void save() {
        // Copies the two free-text boxes into the record, turning an empty box into null.
        // Performed-by type, expiry and grid values are already in the record by this point.
        if (etPerformedByName.getText().toString().isEmpty())
            clinicalStatus.PERFORMED_BY_NAME = null;
        else
            clinicalStatus.PERFORMED_BY_NAME = etPerformedByName.getText().toString();

        if (etNotes.getText().toString().isEmpty())
            clinicalStatus.NOTES = null;
        else
            clinicalStatus.NOTES = etNotes.getText().toString();

        // A new record first asks State for the last clinical status number. A null response
        // counts as 0, so the first record gets number 1; an error only shows a toast and the
        // screen stays open.
        if (isNew) {
            State.Instance.getLastClinicalStatusNumber(this, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    int clinicalStatusNumber = 0;
                    if (response != null)
                        clinicalStatusNumber = (Integer) response;

                    addClinicalStatus(clinicalStatusNumber);
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                }
            });
        } else {
            modifyClinicalStatus();
        }
    }

    /**
     * Sends a clone with a new identity: a random UUID, create and modify times set to now,
     * Contact removed, StoreId from Settings, and a number one above the last. Example: a last
     * number of 41 gives 42. Success shows a toast and closes the screen; failure shows a toast
     * and stays.
     */
    private void addClinicalStatus(int clinicalStatusNumber) {
        ClinicalStatus clinicalStatusToSave = clinicalStatus.clone();

        clinicalStatusToSave.ClinicalStatusId = UUID.randomUUID().toString();
        clinicalStatusToSave.CreateTime = Calendar.getInstance().getTime();
        clinicalStatusToSave.ModifyTime = Calendar.getInstance().getTime();
        // Contact is dropped only from the copy that is sent; the working copy keeps it for the
        // title.
        clinicalStatusToSave.Contact = null;
        clinicalStatusToSave.ClinicalStatusNumber = clinicalStatusNumber + 1;
        clinicalStatusToSave.StoreId = Settings.Instance.storeId;

        State.Instance.addClinicalStatus(this, clinicalStatusToSave, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                String message = getString(R.string.GeneralSavedSuccessfully);
                Util.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Sends a clone with Contact removed and ModifyTime set to now; id, number, create time and
     * store stay as loaded. It closes on success, and on failure shows a toast and stays with the
     * edits intact.
     */
    private void modifyClinicalStatus() {
        ClinicalStatus clinicalStatusToSave = clinicalStatus.clone();
        clinicalStatusToSave.Contact = null;
        clinicalStatusToSave.ModifyTime = Calendar.getInstance().getTime();

        State.Instance.modifyClinicalStatus(this, clinicalStatusToSave, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                String message = getString(R.string.GeneralSavedSuccessfully);
                Util.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        });
    }

    //endregion
}
