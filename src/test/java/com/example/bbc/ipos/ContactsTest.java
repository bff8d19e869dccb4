/*
 * Robolectric tests that drive the contacts screens the way a user would, against a
 * BackOfficeServer started before each test and stopped after it. Each test signs in through
 * TestSupport.signIn, which sets the main field, and reaches the list through the drawer, the
 * chooser through an intent, or a contact's card directly. The tests then check the list rows, the
 * dialogs, the card texts and the started intents, and read server.data to see what the back
 * office stored. Loading is asynchronous, so the tests wait on TestSupport.waitFor conditions,
 * often on State.Instance.contacts. The helpers at the end are shared by all the tests.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvotix.dxcharts.PieChart;
import com.dalvotix.dxcharts.PieSeries;
import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.ipos.activities.ContactsActivity;
import com.example.bbc.ipos.activities.IndividualPersonDetailsActivity;
import com.example.bbc.ipos.activities.IndividualPersonEditActivity;
import com.example.bbc.ipos.activities.LegalPersonDetailsActivity;
import com.example.bbc.ipos.activities.LegalPersonEditActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.fragments.ContactsFragment;
import com.example.bbc.modules.State;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts: the list (paging, search), cards, delete, new and edited contacts, choosing one, the card's dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * These are the ContactId strings of three contacts in the server's data. Tests compare them
     * with ContactId values in intents and in server.data rows.
     */
    static final String LUCIA = "00000006-0000-4000-8000-000000000001", ACME = "00000006-0000-4000-8000-000000000002",
            ABATE = "00000006-0000-4000-8000-000000000003";

    BackOfficeServer server;
    MainActivity main;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server instance, so one test's data changes, such as deleted
        // rows, removed flags or changed store setup, are not seen by another.
        server = BackOfficeServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listPagesOnScrollSearchesAndReloadsAllWhenTheSearchCloses() {
        ListView list = openContacts();
        // The first page holds 100 rows, and the list is sorted so that the same contact always
        // comes first.
        assertEquals(100, list.getCount());
        assertEquals("Marco Abate", rowName(list, 0));

        scrollToEnd(list);
        int all = server.data.table("Contacts").size();
        // One more page is expected to bring the list to 120 rows, or to the table size if the
        // table is smaller.
        assertEquals(Math.min(all, 120), list.getCount());

        ContactsFragment fragment = (ContactsFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        fragment.searchView.setIconified(false);
        // A true return means the fragment takes the submit itself. The assertion message states
        // that a two-letter query starts no search.
        assertTrue("2 letters are not searched", fragment.onQueryTextSubmit("Be"));
        list.setSelection(0);
        search("Bergamo");
        assertEquals(100, list.getCount());
        scrollToEnd(list); // the next page keeps the search
        Set<String> found = new HashSet<>();
        for (Contact contact : State.Instance.contacts) {
            assertEquals("Bergamo", contact.City);
            found.add(contact.ContactId.toString());
        }
        // The search results are checked across two pages: every contact loaded has the searched
        // city and all 120 IDs are distinct, so the next page kept the filter and repeated no
        // rows.
        assertEquals(120, found.size());

        fragment.searchView.setQuery("", false);
        fragment.searchView.setIconified(true); // the close button
        // Closing the search reloads the unfiltered list asynchronously; the wait ends once the
        // first contact is no longer from the searched city.
        TestSupport.waitFor(() -> !"Bergamo".equals(State.Instance.contacts.get(0).City));
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Marco Abate", rowName(list, 0));
    }

    @Test
    public void theEndOfTheListAsksForNoMorePages() {
        ListView list = openContacts();
        int all = server.data.table("Contacts").size();
        while (list.getCount() < all) scrollToEnd(list);
        list.setSelection(all - 1);
        TestSupport.waitFor(() -> true); // the empty page after the last
        // The test counts list changes while the last row stays visible and allows at most one, so
        // reaching the end does not keep asking for pages.
        int answers = TestSupport.changesWhileTheEndIsInSight(list); // no page comes
        assertTrue("pages answered after the last: " + answers, answers <= 1);
    }

    @Test
    public void aRowOpensTheIndividualOrTheLegalPersonsCard() {
        ListView list = openContacts();
        // Row 0 is an individual and row 1 a legal person, so one click each covers both card
        // types. The legal card is then built from the intent that was started.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(IndividualPersonDetailsActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(ABATE, card.getStringExtra("ContactId"));

        list.performItemClick(list.getChildAt(1), 1, 0);
        card = shadowOf(main).getNextStartedActivity();
        assertEquals(LegalPersonDetailsActivity.class.getName(), card.getComponent().getClassName());
        Activity legal = Robolectric.buildActivity(LegalPersonDetailsActivity.class, card).setup().get();
        TestSupport.waitFor(() -> text(legal, R.id.tvFullName).length() > 0);
        assertEquals("Acme Ottica SRL", text(legal, R.id.tvFullName));
        assertEquals("20154, Milano, MI", text(legal, R.id.tvAddressInfo));
        assertEquals("Italy", text(legal, R.id.tvCountry));
    }

    @Test
    public void aLongPressShowsDeleteWhichDeletesOrShowsTheRefusal() {
        ListView list = openContacts();
        // After a long press the row's delete button is visible. Deleting removes the contact from
        // the server table and shifts the next contact to the first row.
        longPress(list, 0);
        Button delete = list.getChildAt(0).findViewById(R.id.btDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestSupport.waitFor(() -> !"Marco Abate".equals(rowName(list, 0)));
        assertNull(server.data.first("Contacts", c -> ABATE.equals(c.get("ContactId").getAsString())));
        assertEquals("Acme Ottica SRL", rowName(list, 0));

        // The second contact searched here has purchases, so the back office refuses the delete.
        // The error dialog appears and the row stays in the list.
        search("Zanetti"); // she has purchases: the back office refuses
        longPress(list, 0);
        list.getChildAt(0).findViewById(R.id.btDelete).performClick();
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null);
        assertEquals(main.getString(R.string.ContactsActivityDeleteContactError), dialogMessage());
        assertEquals("Lucia Zanetti", rowName(list, 0));
    }

    @Test
    public void theNewButtonCreatesAnIndividualOrALegalPerson() {
        ListView list = openContacts();
        main.findViewById(R.id.fabAddContacts).performClick();
        // In the choice dialog the positive button opens the individual editor and the negative
        // one the legal-person editor.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IndividualPersonEditActivity.class.getName(), intent.getComponent().getClassName());
        IndividualPersonEditActivity edit = Robolectric.buildActivity(IndividualPersonEditActivity.class, intent).setup().get();
        type(edit, R.id.etFirstName, "Nadia");
        type(edit, R.id.etLastName, "Ventura");
        type(edit, R.id.etFiscalCode, "VNTNDA90A41A794Z");
        AutoCompleteTextView city = edit.findViewById(R.id.etCity);
        // The city field's adapter is filled asynchronously, so the test waits for it before
        // typing.
        TestSupport.waitFor(() -> city.getAdapter() != null);
        city.setText("Mil"); // each filter starts from all the cities, and the row shows the filtered one
        TestSupport.waitFor(() -> "Milano".equals(city.getAdapter().getItem(0)));
        assertEquals("Milano", ((TextView) city.getAdapter().getView(0, null, new FrameLayout(edit))).getText().toString());
        city.setText("Berg");
        TestSupport.waitFor(() -> city.getAdapter().getCount() == 1 && "Bergamo".equals(city.getAdapter().getItem(0)));
        city.showDropDown(); // the suggestions (Robolectric's window has no focus to show them by itself)
        shadowOf(Looper.getMainLooper()).idle();
        city.setListSelection(0);
        // Choosing a city suggestion fills in the region code and the country spinner from that
        // city.
        city.performCompletion();
        assertEquals("Bergamo", city.getText().toString());
        assertEquals("BG", text(edit, R.id.etRegionCode));
        assertEquals("Italy", ((Spinner) edit.findViewById(R.id.spCountry)).getSelectedItem());
        shadowOf(edit).clickMenuItem(R.id.btSave);
        TestSupport.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Contact saved = (Contact) shadowOf(edit).getResultIntent().getSerializableExtra("Contact");
        // The saved contact comes back in the result intent. Its server row is found by ContactId
        // to check the stored fields, including IsUE being set.
        JsonObject row = server.data.first("Contacts", c -> saved.ContactId.toString().equals(c.get("ContactId").getAsString()));
        assertEquals("Ventura", row.get("LastName").getAsString());
        assertEquals("BG", row.get("RegionCode").getAsString());
        assertTrue(row.get("IsUE").getAsBoolean());
        assertTrue(saved.isValidForInvoicing());

        main.findViewById(R.id.fabAddContacts).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LegalPersonEditActivity.class.getName(), intent.getComponent().getClassName());
        Activity legal = Robolectric.buildActivity(LegalPersonEditActivity.class, intent).setup().get();
        type(legal, R.id.etFirstName, "Alfa Lenti SPA");
        type(legal, R.id.etVatCode, "IT06000000077");
        shadowOf(legal).clickMenuItem(R.id.btSave);
        TestSupport.waitFor(legal::isFinishing);
        JsonObject company = server.data.first("Contacts", c -> c.has("VatCode") && "IT06000000077".equals(c.get("VatCode").getAsString()));
        assertTrue(company.get("IsLegalPerson").getAsBoolean());
        assertEquals("Alfa Lenti SPA", company.get("FirstName").getAsString());
    }

    @Test
    public void editingFromTheCardShowsTheSavedValues() {
        main = TestSupport.signIn(server);
        Activity card = openCard(LegalPersonDetailsActivity.class, ACME);
        shadowOf(card).clickMenuItem(R.id.btEdit);
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(LegalPersonEditActivity.class.getName(), intent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(LegalPersonEditActivity.class, intent).setup().get();
        assertEquals("IT06000000002", text(edit, R.id.etVatCode));
        type(edit, R.id.etEmail, "orders@acme-ottica.example.com");
        type(edit, R.id.etCity, "Monza");
        shadowOf(edit).clickMenuItem(R.id.btSave);
        TestSupport.waitFor(edit::isFinishing);
        // The editor's result is delivered to the card by hand, because Robolectric does not
        // return it by itself. The card must then show the saved email and the new city in its
        // address line.
        shadowOf(card).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("orders@acme-ottica.example.com", text(card, R.id.tvEmail));
        assertEquals("20154, Monza, MI", text(card, R.id.tvAddressInfo));
        assertEquals("Monza", server.data.first("Contacts", c -> ACME.equals(c.get("ContactId").getAsString())).get("City").getAsString());
    }

    @Test
    public void choosingAContactForAnInvoiceAsksAndReturnsIt() {
        ContactsActivity chooser = openChooser();
        ListView list = chooser.findViewById(R.id.lvContacts);
        list.performItemClick(list.getChildAt(1), 1, 0);
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null);
        // The chooser asks for confirmation and shows the legal person's VAT number in the
        // question.
        assertEquals(main.getString(R.string.ContactsActivityCreateInvoiceForContact, main.getString(R.string.GeneralVatNumber) + ": IT06000000002"), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming finishes the chooser with RESULT_OK and the chosen Contact as an extra.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(ACME, ((Contact) shadowOf(chooser).getResultIntent().getSerializableExtra("Contact")).ContactId.toString());
    }

    @Test
    public void aContactMissingInvoicingDataIsNotReturnedButOfferedForEditing() {
        ContactsActivity chooser = openChooser();
        ListView list = chooser.findViewById(R.id.lvContacts);
        list.performItemClick(list.getChildAt(0), 0, 0); // Marco Abate: no fiscal code, no city
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null);
        assertEquals(main.getString(R.string.ContactIsInvalidForInvoicing, "Marco Abate"), dialogMessage());
        // The positive button here opens the individual editor for the same contact. The chooser
        // stays open and returns nothing.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        assertEquals(IndividualPersonEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(ABATE, ((Contact) edit.getSerializableExtra("Contact")).ContactId.toString());
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void theCardsDashboardShowsCountsPurchasesOrdersPrescriptionAndBestsellers() {
        main = TestSupport.signIn(server);
        Activity card = openCard(IndividualPersonDetailsActivity.class, LUCIA);
        // The card loads its parts asynchronously; the wait ends once the work-order total, the
        // prescription type and both counts in brackets are shown.
        TestSupport.waitFor(() -> text(card, R.id.tvTotalWO).length() > 0 && text(card, R.id.tvPrescriptionType).length() > 0
                && text(card, R.id.btAppointments).contains("(") && text(card, R.id.btDocuments).contains("("));
        assertEquals("Lucia Zanetti", text(card, R.id.tvFullName));
        assertEquals("Documents (2)", text(card, R.id.btDocuments));
        assertEquals("Appointments (1)", text(card, R.id.btAppointments));
        assertEquals("3 purchases", text(card, R.id.tvTotalSalesLabel));
        // The totals are matched with contains because the amount text has currency and number
        // formatting around it.
        assertTrue(text(card, R.id.tvTotalSales), text(card, R.id.tvTotalSales).contains("615"));
        assertTrue(text(card, R.id.tvAvgSales), text(card, R.id.tvAvgSales).contains("205"));
        assertEquals("2 new orders", text(card, R.id.tvTotalWOLabel));
        assertTrue(text(card, R.id.tvTotalWO), text(card, R.id.tvTotalWO).contains("420"));
        assertEquals(card.getString(R.string.GeneralGlasses), text(card, R.id.tvPrescriptionType));
        assertEquals(card.getString(R.string.GeneralFar) + " - " + card.getString(R.string.GeneralNear), text(card, R.id.tvPrescriptionLengthType));

        PieChart pie = card.findViewById(R.id.pcSales);
        TestSupport.waitFor(() -> pie.getLegend() != null);
        List<PieSeries> series = ReflectionHelpers.getField(pie, "mSeries");
        // six families: the four largest, then the rest as "Others"
        assertEquals("Ophthalmic lenses", series.get(0).getData().getLabel(0));
        assertEquals(300.0, series.get(0).getData().getValue(0), 0.001);
        // The chart has five slices for six product families: the four largest, plus "Others"
        // summing the rest, which come to 15.0 here. The palette has one color per slice.
        assertEquals(5, series.get(0).getData().getDataCount());
        assertEquals(card.getString(R.string.GeneralOthers), series.get(0).getData().getLabel(4));
        assertEquals(15.0, series.get(0).getData().getValue(4), 0.001);
        assertEquals(5, pie.getStyle().getPalette().length);

        int[] buttons = {R.id.btDocuments, R.id.btAppointments, R.id.cvPrescriptions, R.id.cvSales, R.id.cvWorkOrders};
        String[] screens = {"DocumentsActivity", "AppointmentsActivity", "ClinicalStatusActivity", "ReceiptsActivity", "WorkOrdersActivity"};
        // Each button or card area must open its screen with the same contact passed as the
        // Contact extra.
        for (int i = 0; i < buttons.length; i++) {
            card.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(card).getNextStartedActivity();
            assertTrue(next.getComponent().getClassName().endsWith("." + screens[i]));
            assertEquals(LUCIA, ((Contact) next.getSerializableExtra("Contact")).ContactId.toString());
        }
    }

    @Test
    public void aRowTappedWhileADeleteIsPendingLetsTheDeleteFinish() {
        ListView list = openContacts();
        longPress(list, 0);
        list.getChildAt(0).findViewById(R.id.btDelete).performClick();
        list.performItemClick(list.getChildAt(1), 1, 0); // only hides the delete button
        TestSupport.waitFor(() -> !"Marco Abate".equals(rowName(list, 0)));
        assertEquals("Acme Ottica SRL", rowName(list, 0));
        // The delete still completes and removes the first row, and the tap started no card.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aContactWithoutTheLegalPersonFlagShowsAPersonsInfo() {
        // The IsLegalPerson field is removed from the server row, so the contact must be shown
        // with the individual's layout in both the list row and the card.
        server.data.first("Contacts", c -> LUCIA.equals(c.get("ContactId").getAsString())).remove("IsLegalPerson");
        ListView list = openContacts();
        search("Zanetti");
        String info = ((TextView) list.getChildAt(0).findViewById(R.id.tvContactInfo)).getText().toString();
        assertTrue(info, info.startsWith("F, ") && info.endsWith(", Milano"));
        Activity card = openCard(IndividualPersonDetailsActivity.class, LUCIA);
        assertEquals("F, 12-04-1980, (Brescia)", text(card, R.id.tvBirthInfo));
    }

    @Test
    public void aStoreWithoutOpticsHidesTheOpticsCards() {
        JsonObject setup = server.data.first("Stores", s -> s.get("StoreId").getAsInt() == 1).getAsJsonObject("StoreSetup");
        // The store setup is changed before signing in, so the session starts with optics turned
        // off. The optics cards and the appointments button are hidden, and sales stay visible.
        setup.addProperty("IsOpticalClient", false);
        main = TestSupport.signIn(server);
        Activity card = openCard(IndividualPersonDetailsActivity.class, LUCIA);
        assertEquals(View.GONE, card.findViewById(R.id.cvWorkOrders).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.cvPrescriptions).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.btAppointments).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.cvSales).getVisibility());
    }

    // ---- as a user would: the drawer, the list, the search

    ListView openContacts() {
        main = TestSupport.signIn(server);
        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        // The drawer is opened and closed without animation, then the main looper runs until idle,
        // so the menu action and the fragment change are done before the list is looked up.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = main.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(R.id.contacts, 0);
        drawer.closeDrawer(GravityCompat.START, false); // the closing slide ends (Robolectric draws no animation frames)
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.lvContacts);
        assertNotNull("the contacts screen is open", list);
        // The wait needs both data and drawn rows, because tests read list.getChildAt.
        TestSupport.waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    ContactsActivity openChooser() {
        main = TestSupport.signIn(server);
        Intent intent = new Intent(main, ContactsActivity.class).putExtra("ShouldReturnContact", true)
                .putExtra("ShouldCheckIfContactIsValidForInvoicing", true);
        ContactsActivity chooser = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(R.id.lvContacts);
        // The wait needs at least two drawn rows because the chooser tests click row 1.
        TestSupport.waitFor(() -> list.getCount() > 0 && list.getChildCount() > 1);
        return chooser;
    }

    Activity openCard(Class<? extends Activity> cardClass, String contactId) {
        Intent intent = new Intent(main, cardClass).putExtra("ContactId", contactId);
        Activity card = Robolectric.buildActivity(cardClass, intent).setup().get();
        // A filled name shows the card has loaded its contact.
        TestSupport.waitFor(() -> text(card, R.id.tvFullName).length() > 0);
        return card;
    }

    // types and submits the query in the action bar's search view, then delivers what Android sends the singleTop
    // main screen for it (Robolectric's SearchManager has no searchable info, so the view cannot send it itself)
    void search(String query) {
        ContactsFragment fragment = (ContactsFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        fragment.searchView.setIconified(false);
        fragment.searchView.setQuery(query, true);
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(main, MainActivity.class).putExtra(SearchManager.QUERY, query);
        // The first contact object is kept so that the wait below can tell when the list has been
        // replaced. The check compares object identity, so a reload still counts when the same
        // contact comes first.
        Contact first = State.Instance.contacts.get(0);
        // The activity is paused and resumed around onNewIntent, in the order Android uses when it
        // delivers a new intent to a running singleTop activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, search);
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "search"));
        TestSupport.waitFor(() -> State.Instance.contacts.get(0) != first);
    }

    static void scrollToEnd(ListView list) {
        int before = list.getCount();
        // Selecting the last row brings the end of the list into view, which asks for the next
        // page. The wait ends when the adapter or State.Instance.contacts grows past the previous
        // count.
        list.setSelection(before - 1);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitFor(() -> list.getCount() > before || State.Instance.contacts.size() > before);
    }

    static void longPress(ListView list, int position) {
        // The long-click listener is called directly with the row's view, position and an id of 0,
        // instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
    }

    static String rowName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvContactFullName)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void press(int button) {
        ((AlertDialog) TestSupport.latestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        // android.R.id.message is the TextView that holds the alert's message.
        return ((TextView) TestSupport.latestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
