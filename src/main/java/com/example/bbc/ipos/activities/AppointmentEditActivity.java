package com.example.bbc.ipos.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.example.bbc.dataModels.Appointment;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * Creates (extra IsNew) or edits the extra "Appointment" of a contact.
 */
public class AppointmentEditActivity extends BaseAppCompatActivity implements View.OnClickListener, TextWatcher {

    TextView tvContact;
    EditText etSubject, etLocation, etDescription;
    SwitchCompat swAllDay;
    Button btStartDate, btStartTime, btEndDate, btEndTime;

    Appointment appointment;
    boolean isNew;
    boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        isNew = intent.getBooleanExtra("IsNew", false);
        appointment = (Appointment) intent.getSerializableExtra("Appointment");

        if (appointment.StartDate == null) {
            // the next full hour, one hour long
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            appointment.StartDate = calendar.getTime();
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            appointment.EndDate = calendar.getTime();
        }
        if (appointment.EndDate == null) {
            appointment.EndDate = appointment.StartDate;
        }
        if (isNew) {
            appointment.StoreId = Settings.Instance.storeId;
        }

        setTitle(isNew ? R.string.GeneralNew : R.string.GeneralAppointments);

        bindControls();
        loadDataInControls();
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_button_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btSave) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isChanged) {
            Util.showCustomAlert(this, getString(R.string.GeneralWarning), getString(R.string.ContactEditActivityCancelMessage),
                    getString(R.string.GeneralYes), (dialog, which) -> finish(),
                    getString(R.string.GeneralNo), (dialog, which) -> { });
        } else {
            finish();
        }
    }

    private void bindControls() {
        tvContact = findViewById(R.id.tvContact);
        etSubject = findViewById(R.id.etSubject);
        etLocation = findViewById(R.id.etLocation);
        etDescription = findViewById(R.id.etDescription);
        swAllDay = findViewById(R.id.swAllDay);
        btStartDate = findViewById(R.id.btStartDate);
        btStartTime = findViewById(R.id.btStartTime);
        btEndDate = findViewById(R.id.btEndDate);
        btEndTime = findViewById(R.id.btEndTime);
    }

    private void loadDataInControls() {
        tvContact.setText(appointment.Contact != null ? appointment.Contact.getFullName() : null);
        etSubject.setText(appointment.Subject);
        etLocation.setText(appointment.Location);
        etDescription.setText(appointment.Description);
        swAllDay.setChecked(Boolean.TRUE.equals(appointment.AllDay));
        showDates();
    }

    private void showDates() {
        btStartDate.setText(Util.dateToCompleteDateString(appointment.StartDate));
        btStartTime.setText(Util.dateToTimeString(appointment.StartDate));
        btEndDate.setText(Util.dateToCompleteDateString(appointment.EndDate));
        btEndTime.setText(Util.dateToTimeString(appointment.EndDate));

        int timeVisibility = Boolean.TRUE.equals(appointment.AllDay) ? View.GONE : View.VISIBLE;
        btStartTime.setVisibility(timeVisibility);
        btEndTime.setVisibility(timeVisibility);
    }

    private void setListeners() {
        etSubject.addTextChangedListener(this);
        etLocation.addTextChangedListener(this);
        etDescription.addTextChangedListener(this);
        swAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            appointment.AllDay = isChecked;
            isChanged = true;
            showDates();
        });
        btStartDate.setOnClickListener(this);
        btStartTime.setOnClickListener(this);
        btEndDate.setOnClickListener(this);
        btEndTime.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final boolean isStart = v == btStartDate || v == btStartTime;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(isStart ? appointment.StartDate : appointment.EndDate);

        if (v == btStartDate || v == btEndDate) {
            new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                calendar.set(year, month, dayOfMonth);
                setDate(isStart, calendar.getTime());
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            new TimePickerDialog(this, (view, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                setDate(isStart, calendar.getTime());
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }
    }

    // moving the start keeps the duration; an end before the start is not taken
    private void setDate(boolean isStart, Date date) {
        if (isStart) {
            long duration = appointment.EndDate.getTime() - appointment.StartDate.getTime();
            appointment.StartDate = date;
            appointment.EndDate = new Date(date.getTime() + duration);
        } else if (!date.before(appointment.StartDate)) {
            appointment.EndDate = date;
        }
        isChanged = true;
        showDates();
    }

    private void save() {
        Appointment appointmentToSave;
        try {
            appointmentToSave = appointment.clone();
        } catch (CloneNotSupportedException e) {
            return;
        }
        appointmentToSave.Subject = getText(etSubject);
        appointmentToSave.Location = getText(etLocation);
        appointmentToSave.Description = getText(etDescription);
        appointmentToSave.Contact = null;

        State.Instance.saveAppointment(this, appointmentToSave, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralSavedSuccessfully), Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                Util.showSimpleAlert(AppointmentEditActivity.this, getString(R.string.GeneralError),
                        errorMessage == null || errorMessage.isEmpty() ? getString(R.string.ErrorDefaultMessage) : errorMessage);
            }
        });
    }

    private static String getText(EditText editText) {
        String text = editText.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        isChanged = true;
    }
}
