/*
 * Shows a list of appointments, either for the contact passed in the host activity's intent or
 * without a contact filter, and lets the user open, add and delete them. onCreate reads the
 * contact and sets the title and subtitle, and onCreateView inflates the layout, binds views,
 * attaches the adapter and sets listeners. onResume reloads the list through State.Instance each
 * time the fragment resumes, so returning from AppointmentEditActivity refreshes it. A long press
 * shows one row's delete button, tracked in currentDeleteButton; while it is visible, a tap, the
 * add button or back first hides it. Deletion sends a clone of the item to
 * State.Instance.deleteAppointment and removes the row when the request succeeds.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.bbc.adapters.AppointmentsAdapter;
import com.example.bbc.dataModels.Appointment;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.AppointmentEditActivity;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class AppointmentsFragment extends Fragment implements AdapterView.OnItemClickListener,
                                                              AdapterView.OnItemLongClickListener,
                                                              View.OnClickListener {

    ListView lvAppointments;
    FloatingActionButton fabAddAppointment;
    Activity activity;
    Contact contact;
    /**
     * The single delete button currently shown, with its row position as the tag; null when none
     * is visible.
     */
    Button currentDeleteButton;
    AppointmentsAdapter adapter;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_appointments, container, false);
        bindControls();
        setAdapters();
        setListeners();

        return view;
    }

    /**
     * Runs before onCreateView, so activity and contact are already set when setAdapters and the
     * listeners use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.setTitle(R.string.GeneralAppointments);
        Intent intent = activity.getIntent();
        if (intent != null) {
            contact = (Contact) intent.getSerializableExtra("Contact");
            // Update action bar subtitle.
            if (contact != null) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                if (appCompatActivity != null)
                    appCompatActivity.getSupportActionBar().setSubtitle(contact.getFullName());
            }
        }
    }

    /**
     * Each resume reloads from the shared State, and requestListener replaces the adapter contents
     * with the result.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Load appointments list.
        if (contact != null)
            State.Instance.loadAppointments(activity, contact.ContactId.toString(), requestListener);
        else {
            // Without a contact all appointments are requested with a null id, and the add button
            // is hidden because adding needs a contact's id.
            State.Instance.loadAppointments(activity, null, requestListener);
            fabAddAppointment.hide();
        }
    }

    private void bindControls() {
        lvAppointments = (ListView) view.findViewById(R.id.lvAppointments);
        fabAddAppointment = (FloatingActionButton) view.findViewById(R.id.fabAddAppointment);
    }

    private void setAdapters() {
        adapter = new AppointmentsAdapter(activity, listViewEventListener);
        lvAppointments.setAdapter(adapter);
    }

    private void setListeners() {
        lvAppointments.setOnItemClickListener(this);
        lvAppointments.setOnItemLongClickListener(this);
        fabAddAppointment.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabAddAppointment) {
            // Unlike a row tap, pressing the add button hides an open delete button and still goes
            // on to open the editor.
            if (currentDeleteButton != null) {
                hideDeleteButton();
            }

            // Open activity for appointment.
            Intent intent = new Intent(activity, AppointmentEditActivity.class);
            Appointment appointment = new Appointment();
            appointment.Contact = contact;
            appointment.ContactId = contact.ContactId.toString();
            intent.putExtra("Appointment", appointment);
            // The new appointment is linked to the current contact and sent with IsNew set to
            // true.
            intent.putExtra("IsNew", true);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A tap while a delete button is visible only hides that button and does not open the
        // appointment.
        if (currentDeleteButton != null) {
            hideDeleteButton();
        } else {
            Appointment appointment = adapter.getItem(position);
            // In the per-contact view, the contact is attached to the item before it is passed to
            // the editor.
            if (contact != null) {
                appointment.Contact = contact;
                appointment.ContactId = contact.ContactId.toString();
            }
            Intent intent = new Intent(activity, AppointmentEditActivity.class);
            intent.putExtra("Appointment", appointment);
            startActivity(intent);
        }
    }

    /**
     * Returns true to consume the long press, so onItemClick does not also fire. The row's tag
     * must be the adapter's ViewHolder; any exception is shown as a toast.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            if (currentDeleteButton != null) {
                hideDeleteButton();
            }

            // Show delete button of selected item.
            AppointmentsAdapter.ViewHolder holder = (AppointmentsAdapter.ViewHolder) view.getTag();
            currentDeleteButton = holder.btDelete;
            currentDeleteButton.setVisibility(View.VISIBLE);
            // The position stored here identifies the row the delete button belongs to.
            currentDeleteButton.setTag(position);
        } catch (Exception ex) {
            Util.showToastMessage(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
        }
        return true;
    }

    /**
     * Called by the adapter with the position of the row whose delete button was pressed.
     */
    ListViewEventListener listViewEventListener = new ListViewEventListener() {
        @Override
        public void onDeleteButtonClick(int position) {

            Appointment appointment = null;

            try {
                // Clone appointment.
                appointment = adapter.getItem(position).clone();
            } catch (Exception ex) {
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                return;
            }

            // Only the copy sent to the delete request loses its Contact.
            appointment.Contact = null;

            // Delete appointment.
            State.Instance.deleteAppointment(activity, appointment, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    // Remove appointment from list.
                    if (currentDeleteButton != null) {
                        hideDeleteButton();
                    }
                    // Removes the row at the position captured when the delete button was pressed.
                    adapter.removeAppointment(position);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(String errorDescription) {
                    // Display error alert and hide delete button.
                    Util.showSimpleAlert(activity, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (currentDeleteButton != null) {
                                hideDeleteButton();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Shared by every load request: a non-null result is cast to List<Appointment> and replaces
     * the adapter's contents, while a null result or an error leaves the list empty.
     */
    private final OnRequestListener requestListener = new OnRequestListener() {
        @Override
        public void onSuccessfulResponse(Object object, State.RequestType requestType) {
            if (object != null) {
                adapter.clearAppointments();
                List<Appointment> appointments = (List<Appointment>) object;
                adapter.setAppointments(appointments);
            }  else {
                adapter.clearAppointments();
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String errorDescription) {
            // Display toast message and clear adapter.
            Util.showToastMessage(activity.getApplicationContext(),
                                  activity.getString(R.string.ErrorDefaultMessage),
                                  Toast.LENGTH_SHORT);
            adapter.clearAppointments();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Expects currentDeleteButton to be non-null, which every caller checks first; resetting the
     * tag and the field means no row is marked for deletion.
     */
    private void hideDeleteButton() {
        currentDeleteButton.setVisibility(View.GONE);
        currentDeleteButton.setTag(null);
        currentDeleteButton = null;
    }

    /**
     * Returns true when the back press was used to hide an open delete button, and false
     * otherwise.
     */
    public boolean onBackPressed() {
        if (currentDeleteButton != null) {
            hideDeleteButton();
            return true;
        }
        return false;
    }
}
