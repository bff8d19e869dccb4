/*
 * Robolectric tests that drive the optics screens for prescriptions, the prescription editor, work
 * orders and appointments against a BackOfficeServer that is started fresh for each test, with a
 * MainActivity signed in through TestSupport. Each test opens a screen from the navigation drawer
 * or builds an activity directly with a Contact extra. It then uses waitFor until asynchronous
 * loads reach the list adapters and State.Instance, and asserts on row texts, dialogs, toasts and
 * view values. The helpers press, pick and type act on the latest dialog and idle the main looper
 * so its listeners run. The helpers row, rows and position flatten a row's visible TextViews into
 * one string for matching. State.Instance is shared between the test and the activities, so
 * assertions can read the lists the screens filled.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.customViews.Gauge;
import com.example.bbc.dataModels.ClinicalStatus;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.WorkOrder;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.activities.AppointmentEditActivity;
import com.example.bbc.ipos.activities.AppointmentsActivity;
import com.example.bbc.ipos.activities.ClinicalStatusActivity;
import com.example.bbc.ipos.activities.ClinicalStatusDetailsActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.WorkOrdersActivity;
import com.example.bbc.ipos.fragments.WorkOrdersFragment;
import com.example.bbc.modules.State;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static com.example.bbc.ipos.TestSupport.latestDialog;
import static com.example.bbc.ipos.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Optics: prescriptions, the prescription editor, work orders and appointments, against the stand-in back office. */
@RunWith(RobolectricTestRunner.class)
public class OpticsTest {

    // seed contacts (stubs/seed/optics.json)
    static final String ELENA = "00000010-0000-4000-8000-000000000001", GIULIA = "00000010-0000-4000-8000-000000000003";

    /**
     * A new server for each test, created in signIn and stopped in stop; some tests also read its
     * data table or stop it early.
     */
    BackOfficeServer server;
    /**
     * The signed-in activity that hosts the drawer screens and is the context for every Intent
     * built here.
     */
    MainActivity main;

    @Before
    public void signIn() throws Exception {
        server = BackOfficeServer.start(0);
        // Every test starts from this signed-in MainActivity, so a failure here fails all of them.
        main = TestSupport.signIn(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void prescriptionsFromTheDrawerAndAContactsPrescriptionsPageWithTheContact() {
        NavigationView navigation = main.findViewById(R.id.navigationView);
        assertTrue(navigation.getMenu().findItem(R.id.prescriptions).isVisible()); // an optics store
        openFromDrawer(R.id.prescriptions);
        ListView all = main.findViewById(R.id.lvClinicalStatus);
        // At least three rows, not exactly three, because only the seeded rows named below are
        // required.
        waitFor(() -> all.getAdapter().getCount() >= 3);
        // The joined row texts also serve as the assertion message, so a failure shows what the
        // list held.
        String rows = rows(all);
        assertTrue(rows, rows.contains("Elena Lentini") && rows.contains("Bruno Occhipinti")
                && rows.contains("OD: -1.25 -0.50 x 90 ADD 2.00") && rows.contains("Far - Near Glasses"));
        // a row opens the editor with its values, the performer's type among them
        all.performItemClick(null, position(all, "OD: -1.25 -0.50 x 90"), 0);
        // Robolectric records started activities rather than launching them, so the intent the
        // click started is taken back and built with setup, which runs the lifecycle up to resume.
        ClinicalStatusDetailsActivity editor = Robolectric.buildActivity(ClinicalStatusDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The editor's fields are read only after State's clinical parameters have arrived.
        waitFor(() -> !State.Instance.clinicalParameters.isEmpty());
        // The cylinder and its axis share one text, cylinder then "x" then axis.
        assertEquals("-0.50 x 90", this.<TextView>view(editor, R.id.tvCylinderAxR_Far_Value).getText().toString());
        assertEquals("Optometrist", this.<Spinner>view(editor, R.id.spPerformedByType).getSelectedItem());
        assertEquals("Dr. Conti", this.<EditText>view(editor, R.id.etPerformedByName).getText().toString());

        // Giulia gets 105 prescriptions; her list (from the contact card) shows 100, then the rest at the bottom
        int[] added = {0};
        // 105 is five more than the first page of 100 waited for below, so a second page must be
        // fetched.
        for (int i = 0; i < 105; i++) {
            ClinicalStatus status = new ClinicalStatus();
            status.ClinicalStatusId = UUID.randomUUID().toString();
            status.ContactId = UUID.fromString(GIULIA);
            status.PrescriptionType = "GL";
            status.MeasurementMethod = "T";
            status.R_DIST_SPHERE = "-0.25";
            Calendar time = Calendar.getInstance();
            // Each status is one minute older than the one before it: i = 0 is now and i = 104 is
            // 104 minutes back, so no two share a create time.
            time.add(Calendar.MINUTE, -i);
            status.CreateTime = time.getTime();
            // The counter is an array so the lambda can change it; an error response throws from
            // the listener.
            State.Instance.addClinicalStatus(main, status, listener(() -> added[0]++));
        }
        // The list is opened only after all 105 are confirmed, so its first load cannot see a
        // partial set.
        waitFor(() -> added[0] == 105);
        // The Contact extra limits the list to that contact.
        ClinicalStatusActivity activity = Robolectric.buildActivity(ClinicalStatusActivity.class,
                new Intent(main, ClinicalStatusActivity.class).putExtra("Contact", contact(GIULIA, "Giulia", "Vedovato"))).setup().get();
        ListView list = activity.findViewById(R.id.lvClinicalStatus);
        waitFor(() -> list.getAdapter().getCount() == 100);
        // Selecting position 99, the last row of the first page, brings the end of the list into
        // view, which asks for the next page.
        list.setSelection(99);
        waitFor(() -> list.getAdapter().getCount() > 100);
        waitFor(() -> true); // and the empty page after it
        // The count is still 105 after the extra round, so the empty page added no rows.
        assertEquals(105, list.getAdapter().getCount());
        // Every status in State belongs to GIULIA, so loading the contact's list replaced the
        // entries loaded earlier by the all-prescriptions list.
        for (ClinicalStatus status : State.Instance.clinicalStatuses) assertEquals(GIULIA, status.ContactId.toString());
    }

    @Test
    public void newGlassesPrescriptionThroughTheEditorThenModified() {
        ClinicalStatusActivity list = prescriptionsOf(ELENA, "Elena", "Lentini");
        ClinicalStatusDetailsActivity editor = newPrescription(list, DialogInterface.BUTTON_POSITIVE); // glasses
        TextView sphereFar = editor.findViewById(R.id.tvSphereR_Far_Value), cylinderFar = editor.findViewById(R.id.tvCylinderAxR_Far_Value);

        // pick lists chained by Next: sphere, cylinder, then the axis by keyboard, then on to the left eye
        sphereFar.performClick();
        // Judging by the values kept afterwards, the positive button accepts the choice and opens
        // the next field's dialog, and the negative button accepts it and closes the chain.
        pick("SPH OD-Far", "+1.00", DialogInterface.BUTTON_POSITIVE);
        pick("CYL OD-Far", "-0.50", DialogInterface.BUTTON_POSITIVE);
        type("AXIS OD-Far", "90", DialogInterface.BUTTON_POSITIVE);
        assertEquals("SPH OS-Far", title(latestDialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("+1.00", sphereFar.getText().toString());
        assertEquals("-0.50 x 90", cylinderFar.getText().toString());
        // The right gauge draws one indicator, at the axis angle of 90.
        assertEquals(List.of(90), angles(editor.findViewById(R.id.rightGauge)));

        // near sphere gives the ADD, the ADD gives the near sphere
        editor.findViewById(R.id.tvSphereR_Near_Value).performClick();
        pick("SPH OD-Near", "+3.00", DialogInterface.BUTTON_NEGATIVE);
        // ADD is near sphere minus far sphere: +3.00 - (+1.00) = 2.00.
        assertEquals("2.00", this.<TextView>view(editor, R.id.tvAddR_Near_Value).getText().toString());
        editor.findViewById(R.id.tvAddR_Near_Value).performClick();
        pick("ADD OD-Near", "2.50", DialogInterface.BUTTON_NEGATIVE);
        // The reverse direction: far sphere +1.00 plus ADD 2.50 gives a near sphere of +3.50.
        assertEquals("+3.50", this.<TextView>view(editor, R.id.tvSphereR_Near_Value).getText().toString());

        editor.findViewById(R.id.tvCylinderAxL_Far_Value).performClick();
        pick("CYL OS-Far", "-1.00", DialogInterface.BUTTON_POSITIVE);
        type("AXIS OS-Far", "30", DialogInterface.BUTTON_NEGATIVE);

        // distance filter
        BottomNavigationView distance = editor.findViewById(R.id.bnDistance);
        // The far filter sets the distance label and hides the near rows; selecting all shows them
        // again.
        distance.setSelectedItemId(R.id.far);
        assertEquals("Glasses-Far", this.<TextView>view(editor, R.id.tvDistance).getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.trNear1R).getVisibility());
        distance.setSelectedItemId(R.id.all);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.trNear1R).getVisibility());

        // transpose the cylinder, then the left axes to the international system
        shadowOf(editor).clickMenuItem(R.id.btTransposeCylinder);
        // Transposing adds the cylinder to the sphere (+1.00 + -0.50 = +0.50), flips the
        // cylinder's sign and turns the axis by 90 (90 becomes 180). The left eye likewise goes
        // from -1.00 x 30 to +1.00 x 120.
        assertEquals("+0.50", sphereFar.getText().toString());
        assertEquals("+0.50 x 180", cylinderFar.getText().toString());
        assertEquals("+1.00 x 120", this.<TextView>view(editor, R.id.tvCylinderAxL_Far_Value).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.btSwitchMeasurementSystem);
        // The switch asks for confirmation first; after it, the left axis 120 becomes 180 - 120 =
        // 60, and the left gauge follows.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+1.00 x 60", this.<TextView>view(editor, R.id.tvCylinderAxL_Far_Value).getText().toString());
        assertEquals(List.of(60), angles(editor.findViewById(R.id.leftGauge)));

        // expiry date
        editor.findViewById(R.id.etExpiryDate).performClick();
        // The expiry field opens a DatePickerDialog, which becomes the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(2027, Calendar.JANUARY, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date listener runs on the main looper, so it is idled before the field is read; the
        // text is day-month-year with dashes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31-01-2027", this.<EditText>view(editor, R.id.etExpiryDate).getText().toString());

        shadowOf(editor).clickMenuItem(R.id.btSave);
        // Saving goes through the back office, so the editor finishes only after the response.
        waitFor(editor::isFinishing);
        assertEquals("Saved successfully.", ShadowToast.getTextOfLatestToast());

        // the list shows it first; open it, change the far sphere (the ADD follows), answer the back question, save
        list = prescriptionsOf(ELENA, "Elena", "Lentini");
        ListView rows = list.findViewById(R.id.lvClinicalStatus);
        waitFor(() -> rows.getAdapter().getCount() == 3); // the list first shows what was loaded before
        // The new prescription is the first row, carrying the transposed right-eye values and the
        // ADD entered earlier.
        assertTrue(rows(rows), row(rows, 0).contains("OD: +0.50 +0.50 x 180 ADD 2.50"));
        rows.performItemClick(null, 0, 0);
        // Opening a row passes that prescription to the editor, whose title is the contact's full
        // name.
        editor = Robolectric.buildActivity(ClinicalStatusDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Elena Lentini", editor.getTitle().toString());
        editor.findViewById(R.id.tvSphereR_Far_Value).performClick();
        pick("SPH OD-Far", "+0.75", DialogInterface.BUTTON_NEGATIVE);
        editor.onBackPressed();
        assertEquals("Do you want to discard the changes?", message(latestDialog()));
        // The negative answer keeps the changes, and the editor stays open.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        shadowOf(editor).clickMenuItem(R.id.btSave);
        waitFor(editor::isFinishing);
        list = prescriptionsOf(ELENA, "Elena", "Lentini");
        ListView modified = list.findViewById(R.id.lvClinicalStatus);
        waitFor(() -> row(modified, 0).contains("OD: +0.75 +0.50 x 180 ADD 2.75"));
        // Still three entries: the edit updated the saved prescription in place instead of adding
        // one.
        assertEquals(3, State.Instance.clinicalStatuses.size());
    }

    @Test
    public void keyboardEntriesOutOfTheirRangeAreRefused() {
        // The negative button in the type dialog chooses contact lens.
        ClinicalStatusDetailsActivity editor = newPrescription(prescriptionsOf(ELENA, "Elena", "Lentini"), DialogInterface.BUTTON_NEGATIVE); // contact lens
        TextView cylinder = editor.findViewById(R.id.tvCylinderAxR_Far_Value);
        cylinder.performClick();
        pick("CYL OD-Far", "-0.75", DialogInterface.BUTTON_POSITIVE);
        // The inputs are one above the range, one below it, and not a number; each is refused in
        // the same way.
        for (String axis : new String[]{"181", "-1", "x"}) {
            type("AXIS OD-Far", axis, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Input not valid. Allowed range: 0 - 180", ShadowToast.getTextOfLatestToast());
            assertEquals("AXIS OD-Far", title(latestDialog())); // still asking
        }
        // The upper bound 180 is accepted, so the range is inclusive.
        type("AXIS OD-Far", "180", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("-0.75 x 180", cylinder.getText().toString());

        // Each case lists the field's id name, the dialog title, a refused input, the range named
        // in the toast, an accepted input and the text then shown. For example, diameter "14" is
        // shown as "14.0".
        String[][] cases = {{"tvBCR_Far_Value", "BC OD-Far", "4.9", "5 - 15", "8.6", "8.6"},
                {"tvDiameterR_Far_Value", "DIAMETER OD-Far", "20.5", "5 - 20", "14", "14.0"},
                {"tvDPR_Far_Value", "DP OD-Far", "81", "20 - 80", "32", "32.0"}};
        for (String[] c : cases) {
            // The id is resolved from its name at runtime so that the cases can be held as
            // strings.
            TextView field = editor.findViewById(editor.getResources().getIdentifier(c[0], "id", editor.getPackageName()));
            field.performClick();
            type(c[1], c[2], DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Input not valid. Allowed range: " + c[3], ShadowToast.getTextOfLatestToast());
            type(c[1], c[4], DialogInterface.BUTTON_NEGATIVE);
            assertEquals(c[5], field.getText().toString());
        }
        editor.findViewById(R.id.tvDPL_Far_Value).performClick();
        type("DP OS-Far", "31.5", DialogInterface.BUTTON_NEGATIVE);
        // The total DP is the sum of both eyes: 32.0 + 31.5 = 63.5.
        assertEquals("63.5", this.<TextView>view(editor, R.id.tvDPT_Far_Value).getText().toString());
    }

    @Test
    public void workOrdersFromTheDrawerWithPagingAndSearchAndAContactsWorkOrders() {
        openFromDrawer(R.id.workOrders);
        ListView list = main.findViewById(R.id.lvWorkOrders);
        // The first page holds exactly 100 work orders.
        waitFor(() -> list.getAdapter().getCount() == 100);
        list.setSelection(99);
        waitFor(() -> list.getAdapter().getCount() > 100);
        HashSet<String> ids = new HashSet<>();
        for (WorkOrder order : State.Instance.workOrders) ids.add(order.OrderId);
        // Equal sizes of the id set and the list mean no OrderId appears twice across pages.
        assertEquals(State.Instance.workOrders.size(), ids.size()); // pages don't repeat
        // The first row must belong to one of the three seed contacts.
        assertTrue(rows(list), row(list, 0).contains("Occhipinti") || row(list, 0).contains("Lentini") || row(list, 0).contains("Vedovato"));

        // search: the SearchView's query reaches MainActivity as ACTION_SEARCH (singleTop), the fragment reloads on resume
        WorkOrdersFragment fragment = (WorkOrdersFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(fragment.searchView);
        // Submitting the query (true) is what a user's search would do, but the resulting intent
        // is delivered by hand below.
        fragment.searchView.setQuery("occhi", true);
        ActivityReflector lifecycle = reflector(ActivityReflector.class, main);
        lifecycle.performPause();
        // The new intent arrives between pause and resume, the order the platform uses for a
        // singleTop activity; the reflector calls those lifecycle steps directly.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "occhi"));
        lifecycle.performResume(false, "search");
        waitFor(() -> list.getAdapter().getCount() == 40);
        // collect joins the texts with " | ", so first and last name appear as "first | last".
        for (int i = 0; i < 40; i++) assertTrue(row(list, i).contains("Bruno | Occhipinti"));

        // a contact's work orders (from the contact card): hers only, no search
        Activity activity = Robolectric.buildActivity(WorkOrdersActivity.class,
                new Intent(main, WorkOrdersActivity.class).putExtra("Contact", contact(ELENA, "Elena", "Lentini"))).setup().get();
        ListView hers = activity.findViewById(R.id.lvWorkOrders);
        // The contact's own list holds 60 work orders, all of them hers.
        waitFor(() -> hers.getAdapter().getCount() == 60);
        for (int i = 0; i < 60; i++) assertTrue(row(hers, i).contains("Elena | Lentini"));
        // The contact's full name is shown as the action bar subtitle.
        assertEquals("Elena Lentini", String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getSubtitle()));
    }

    @Test
    public void appointmentsAllAndAContactsCreatedEditedAndDeleted() {
        openFromDrawer(R.id.appointments);
        ListView all = main.findViewById(R.id.lvAppointments);
        waitFor(() -> all.getAdapter().getCount() >= 3);
        assertTrue(rows(all), rows(all).contains("Eye exam - Elena Lentini") && rows(all).contains("Frame pick-up - Bruno Occhipinti"));
        // The add button is not shown on the all-appointments list; adding is done from a
        // contact's list below.
        assertFalse(main.findViewById(R.id.fabAddAppointment).isShown());

        // The controller is kept so that pause and resume can make the list reload later.
        ActivityController<AppointmentsActivity> controller = Robolectric.buildActivity(AppointmentsActivity.class,
                new Intent(main, AppointmentsActivity.class).putExtra("Contact", contact(ELENA, "Elena", "Lentini"))).setup();
        AppointmentsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lvAppointments);
        // The contact has two seeded appointments.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // new
        activity.findViewById(R.id.fabAddAppointment).performClick();
        AppointmentEditActivity edit = Robolectric.buildActivity(AppointmentEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The edit screen starts with the contact from the list it was opened from.
        assertEquals("Elena Lentini", this.<TextView>view(edit, R.id.tvContact).getText().toString());
        this.<EditText>view(edit, R.id.etSubject).setText("Contact lens check");
        this.<EditText>view(edit, R.id.etLocation).setText("Room 3");
        shadowOf(edit).clickMenuItem(R.id.btSave);
        waitFor(edit::isFinishing);
        // The list reloads on resume, which is how the saved appointment appears.
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The row is found by its text, since the test does not rely on where the new appointment
        // sorts.
        int added = position(list, "Contact lens check - Elena Lentini");
        assertTrue(row(list, added).contains("Room 3"));

        // edit
        list.performItemClick(null, added, 0);
        edit = Robolectric.buildActivity(AppointmentEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Contact lens check", this.<EditText>view(edit, R.id.etSubject).getText().toString());
        this.<EditText>view(edit, R.id.etSubject).setText("Contact lens control");
        shadowOf(edit).clickMenuItem(R.id.btSave);
        waitFor(edit::isFinishing);
        controller.pause().resume();
        waitFor(() -> rows(list).contains("Contact lens control"));
        assertEquals(3, list.getAdapter().getCount());

        // delete by long press
        int edited = position(list, "Contact lens control");
        // getChildAt counts only the laid-out children, so the first visible position is
        // subtracted from the adapter position.
        View cell = list.getChildAt(edited - list.getFirstVisiblePosition());
        // The long-click listener is called directly with the row's view, which reveals that row's
        // delete button.
        list.getOnItemLongClickListener().onItemLongClick(list, cell, edited, 0);
        View delete = cell.findViewById(R.id.btDelete);
        assertTrue(delete.isShown());
        delete.performClick();
        // The row leaves the list once the delete returns; the reload after it confirms the back
        // office no longer has it.
        waitFor(() -> list.getAdapter().getCount() == 2);
        controller.pause().resume();
        waitFor(() -> true);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(rows(list).contains("Contact lens"));
    }

    @Test
    public void aPrescriptionRowAfterOneWithoutContactShowsItsContact() {
        openFromDrawer(R.id.prescriptions);
        ListView all = main.findViewById(R.id.lvClinicalStatus);
        waitFor(() -> all.getAdapter().getCount() >= 3);
        // Clearing row 0's contact sets up a row whose binding takes a different path.
        State.Instance.clinicalStatuses.get(0).Contact = null;
        View cell = all.getAdapter().getView(0, null, all);
        // Row 1 is drawn into the view that row 0 used, so its name field must be made visible
        // again and filled with row 1's contact.
        all.getAdapter().getView(1, cell, all); // the row's view used again
        TextView name = cell.findViewById(R.id.tvContactName);
        assertEquals(View.VISIBLE, name.getVisibility());
        // startsWith is used because the name text may carry more after the full name.
        assertTrue(name.getText().toString().startsWith(State.Instance.clinicalStatuses.get(1).Contact.getFullName()));
    }

    @Test
    public void workOrdersStopAskingAtTheEndAndARowWithoutContactShowsItsOwnValues() {
        openFromDrawer(R.id.workOrders);
        ListView list = main.findViewById(R.id.lvWorkOrders);
        waitFor(() -> list.getAdapter().getCount() == 100);
        list.setSelection(99);
        // The server's table size is the total the list must reach through its pages.
        int all = server.data.table("WorkOrders").size();
        waitFor(() -> list.getAdapter().getCount() == all);
        // The last row is selected so that the end of the list stays in view.
        list.setSelection(all - 1);
        waitFor(() -> true); // the empty page after the last
        int answers = TestSupport.changesWhileTheEndIsInSight(list); // no page comes
        // At most one change is tolerated while the end is in view, so the list must stop asking
        // once a page comes back empty.
        assertTrue("pages answered after the last: " + answers, answers <= 1);

        WorkOrder second = State.Instance.workOrders.get(1);
        second.Contact = null;
        // The second order loses both its contact and its price.
        second.NetValueVatIncluded = null;
        View cell = list.getAdapter().getView(0, null, list);
        // Drawing row 1 into row 0's view checks that the row shows its own order number and empty
        // name and price fields, not the values left over from row 0.
        list.getAdapter().getView(1, cell, list); // the row's view used again
        assertEquals(String.valueOf(second.OrderNumber), this.<TextView>view(cell, R.id.tvOrderNumber).getText().toString());
        assertEquals("", this.<TextView>view(cell, R.id.tvFirstName).getText().toString());
        assertEquals("", this.<TextView>view(cell, R.id.tvOrderPrice).getText().toString());
    }

    @Test
    public void aWorkOrdersLoadFailingAfterTheScreenIsLeftIsReported() {
        // The lock on server.data is held while the contact's work-order screen is created, torn
        // down and the server stopped, so the screen's load cannot complete before it is gone.
        synchronized (server.data) { // the back office answers only once the screen is gone, then it is down
            Robolectric.buildActivity(WorkOrdersActivity.class,
                    new Intent(main, WorkOrdersActivity.class).putExtra("Contact", contact(ELENA, "Elena", "Lentini"))).setup()
                    .pause().stop().destroy();
            server.stop();
        }
        // The failure is still reported with the default error message after the screen is
        // destroyed.
        waitFor(() -> main.getString(R.string.ErrorDefaultMessage).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAppointmentsDeleteEndingAfterBackRemovesItsRow() {
        AppointmentsActivity activity = Robolectric.buildActivity(AppointmentsActivity.class,
                new Intent(main, AppointmentsActivity.class).putExtra("Contact", contact(ELENA, "Elena", "Lentini"))).setup().get();
        ListView list = activity.findViewById(R.id.lvAppointments);
        // Child views are waited for as well, since getChildAt(0) needs a laid-out row.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
        View cell = list.getChildAt(0);
        list.getOnItemLongClickListener().onItemLongClick(list, cell, 0, 0);
        cell.findViewById(R.id.btDelete).performClick();
        activity.onBackPressed(); // hides the delete button while the back office deletes
        // The delete that was already running still finishes and removes the row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Back only hid the delete button; the activity is not finishing.
        assertFalse(activity.isFinishing());
    }

    // ---- helpers

    private void openFromDrawer(int item) {
        // The drawer opens and closes without animation, and the menu action runs as a tap would.
        // Idling the main looper then lets the screen switch and its posted work run.
        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        drawer.openDrawer(GravityCompat.START, false);
        this.<NavigationView>view(main, R.id.navigationView).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the prescriptions list for a Contact made from these values and returns it once the
     * list shows at least one row.
     */
    private ClinicalStatusActivity prescriptionsOf(String contactId, String first, String last) {
        ClinicalStatusActivity list = Robolectric.buildActivity(ClinicalStatusActivity.class,
                new Intent(main, ClinicalStatusActivity.class).putExtra("Contact", contact(contactId, first, last))).setup().get();
        waitFor(() -> this.<ListView>view(list, R.id.lvClinicalStatus).getAdapter().getCount() > 0);
        return list;
    }

    // the add button, glasses (positive) or contact lens (negative), then the editor it opens with the pick lists loaded
    private ClinicalStatusDetailsActivity newPrescription(ClinicalStatusActivity list, int type) {
        list.findViewById(R.id.fabAddClinicalStatus).performClick();
        // The add button opens a type dialog, and the chosen button decides glasses or contact
        // lens.
        press(type);
        ClinicalStatusDetailsActivity editor = Robolectric.buildActivity(ClinicalStatusDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Returns only once the pick lists the editor draws from are loaded.
        waitFor(() -> !State.Instance.clinicalParameters.isEmpty());
        return editor;
    }

    /**
     * Makes a Contact carrying only an id and names, which is all the screens read from the extra
     * here.
     */
    private static Contact contact(String id, String first, String last) {
        Contact contact = new Contact();
        contact.ContactId = UUID.fromString(id);
        contact.FirstName = first;
        contact.LastName = last;
        return contact;
    }

    // a button of the dialog on screen (its listener runs through the main looper)
    private static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // Idling lets the listener's posted work finish before the test reads anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // in the pick list dialog with this title: choose the value, then press the button
    private static void pick(String title, String value, int button) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Checking the title makes sure the expected dialog in the chain is the one on top.
        assertEquals(title, title(dialog));
        ListView items = dialog.getListView();
        int position = -1;
        // Items are compared with equals, so each must be a string equal to value; the last match
        // wins, and when nothing matches the position stays -1.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (value.equals(items.getAdapter().getItem(i))) position = i;
        }
        // The item click records the choice; the button then applies it.
        items.performItemClick(null, position, position);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // in the keyboard dialog with this title: type the text, then press the button
    private static void type(String title, String text, int button) {
        shadowOf(Looper.getMainLooper()).idle(); // its buttons are wired when it shows
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The title is checked so that the text goes into the dialog the chain is expected to
        // show.
        assertEquals(title, title(dialog));
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a dialog's title from the appcompat alertTitle view.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Reads a dialog's message from the platform message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads the Gauge's private indicators list by reflection and returns each indicator's int
     * angle field in list order. Any reflection failure becomes an AssertionError, so the test
     * fails instead of throwing a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static List<Integer> angles(Gauge gauge) {
        try {
            Field indicators = Gauge.class.getDeclaredField("indicators");
            indicators.setAccessible(true);
            List<Integer> angles = new ArrayList<>();
            for (Object indicator : (List<Object>) indicators.get(gauge)) {
                Field angle = indicator.getClass().getDeclaredField("angle");
                angle.setAccessible(true);
                angles.add(angle.getInt(indicator));
            }
            return angles;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The generic return lets a caller choose the view type in place, as in
     * this.<TextView>view(...), without a cast.
     */
    private <V extends View> V view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private <V extends View> V view(View parent, int id) {
        return parent.findViewById(id);
    }

    /**
     * Wraps a Runnable as a request listener for the success case; an error response throws an
     * AssertionError carrying the back office message.
     */
    private static OnRequestListener listener(Runnable onSuccess) {
        return new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                onSuccess.run();
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        };
    }

    // the texts a list's row shows, as the adapter draws it
    private static String row(ListView list, int position) {
        StringBuilder texts = new StringBuilder();
        // A null convertView makes the adapter draw a fresh view, so any position can be read, not
        // only the rows on screen.
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts.toString();
    }

    /**
     * Joins every row's text, one row per line, for containment checks and failure messages.
     */
    private static String rows(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.append(row(list, i)).append('\n');
        return texts.toString();
    }

    /**
     * Returns the first position whose row text contains the given text, and fails with all rows
     * listed when none does.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).contains(text)) return i;
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    /**
     * Walks the view tree depth first and skips any view that is not visible, together with its
     * children. Every visible TextView, including buttons and edit fields, adds its text followed
     * by " | ".
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
