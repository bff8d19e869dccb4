/*
 * Robolectric tests that drive the label screen, the cart-labels activity and the
 * product-container list and editor the way a user would. Each test then checks both what the app
 * shows and what the BackOfficeServer recorded. Every test gets its own server on a free port,
 * turns the label printer on in the preferences, aims it at that server's printer port and signs
 * in; the server is stopped afterwards. Printer output is read from the server's LabelPrinterJobs
 * table under a lock on server.data. Container files live in the app's external Items directory
 * and are named title_date_flag_type, where the flag goes from 0 to 1 once the file is exported.
 * The helpers idle the main looper before reading views, so posted UI work has run first.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.dataModels.InvProductContainer;
import com.example.bbc.dataModels.Lot;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.ipos.activities.LabelsActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.ProductContainerDetailsActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.example.bbc.ipos.TestSupport.latestDialog;
import static com.example.bbc.ipos.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Labels (by barcode, for the cart's items) and the product-container inventory files, against the stand-in back office. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {
    private static final String CLIP = "2011000000011", CLOTH = "2011000000028"; // seed: the clip-on has a promotion, the cloth none

    /**
     * Replaced before every test, so jobs and exported rows never carry over between tests.
     */
    BackOfficeServer server;
    MainActivity main;
    /**
     * JUnit creates a new instance for each test, so this is the date that test started on. It
     * builds the expected container file names and list texts.
     */
    String today = Util.dateToShortDateString(new Date());

    @Before
    public void signIn() throws Exception {
        // Port 0 lets the server take any free port; the label-printer port is read back from it
        // below.
        server = BackOfficeServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableLablePrinter_preference", true).putString("labelPrinterAddress_preference", "127.0.0.1")
                .putString("labelPrinterPort_preference", String.valueOf(server.labelPrinterPort())).commit();
        main = TestSupport.signIn(server);
    }

    @After
    public void stop() {
        // Frees the server's ports, since the next test starts another server.
        server.stop();
    }

    @Test
    public void labelByBarcodeFromTheDrawerAndAsTheLabelAppsStartScreen() {
        openFromDrawer(R.id.labels);
        typeLabelBarcode(main, CLIP);
        // message() idles the looper on every poll, so the status text set by the background print
        // can reach the view.
        waitFor(() -> message(main).equals("Label printed."));
        // The content checks run only after ^XZ appears in what the printer port received.
        waitFor(() -> received().contains("^XZ"));
        assertTrue(received().contains("^FDClip-on polarised^FS"));
        assertTrue(received().contains("Clip-on -25%"));
        // The seed gives the clip-on a 25% promotion, so 40.00 × 0.75 = 30.00 is the "now" price.
        assertTrue(received().contains("Was 40.00 EUR") && received().contains("Now 30.00 EUR"));

        typeLabelBarcode(main, CLOTH);
        waitFor(() -> message(main).equals("No promotion found for the product."));

        // the promotion ends with 2099: a label for a later day has none
        main.findViewById(R.id.etDate).performClick();
        // The click on etDate opens a date picker, and latestDialog() returns it.
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // The month is zero-based here, so 0 is January and the field reads 15-01-2100.
        picker.updateDate(2100, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the OK click, so the date field is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15-01-2100", this.<EditText>view(main, R.id.etDate).getText().toString());
        typeLabelBarcode(main, CLIP);
        waitFor(() -> message(main).equals("No promotion found for the product."));

        // the labels-only build opens on the same screen
        Settings.Instance.isLabelApp = true;
        MainActivity labelApp = Robolectric.buildActivity(MainActivity.class).setup().get();
        typeLabelBarcode(labelApp, CLIP);
        waitFor(() -> message(labelApp).equals("Label printed."));
    }

    @Test
    public void labelsForCartItemsWithLotOrAllAndASelection() {
        // Rows are put straight into the shared cart instead of being scanned; only the clip-on
        // gets a lot.
        State.Instance.shoppingCart.cartItems.add(cartItem(CLIP, "Clip-on polarised", "L11-CLIP-001", 40.0, "LOT-2025-A"));
        State.Instance.shoppingCart.cartItems.add(cartItem(CLOTH, "Microfibre cloth", "L11-CLOTH-002", 5.0, null));
        // The menu action only starts LabelsActivity by intent; Robolectric records the intent
        // without launching it, so it is read back and built by hand.
        menuOf(main).performIdentifierAction(R.id.menu_print_labels, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LabelsActivity.class.getName(), intent.getComponent().getClassName());
        LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class, intent).setup().get();
        Button print = labels.findViewById(R.id.btPrintLabels);
        // Print becomes usable only after the label types have loaded; the seed has exactly one.
        waitFor(() -> print.isEnabled() && State.Instance.labelTypes.size() == 1);
        RecyclerView products = labels.findViewById(R.id.rvProducts);
        assertEquals(1, products.getAdapter().getItemCount()); // lot management: only the items with a lot

        print.performClick();
        waitFor(() -> received().contains("^XZ"));
        // The received text is the failure message, so a mismatch shows the whole job. The
        // expected fields come from cartItem: name, code with colour and size, price with two
        // decimals, and the lot's SeasonName.
        assertTrue(received(), received().contains("^FDClip-on polarised^FS^FO20,60^A0N,22,22^FDL11-CLIP-001 Black M^FS^FO20,95^A0N,30,30^FD40.00 EUR^FS^FO20,135^A0N,22,22^FDLOT-2025-A^FS"));
        waitFor(() -> latestDialog() != null);
        assertEquals("Printing finished.", dialogMessage());
        latestDialog().dismiss();

        // Cleared under the same lock received() uses, so the second print's output is checked on
        // its own.
        synchronized (server.data) {
            server.data.table("LabelPrinterJobs").asList().clear();
        }
        // Switching to all products also lists the cloth, which has no lot.
        this.<RadioButton>view(labels, R.id.rbAllProducts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, products.getAdapter().getItemCount());
        products.getChildAt(0).performClick(); // leaves the clip-on out
        print.performClick();
        waitFor(() -> received().contains("^XZ"));
        assertTrue(received().contains("^FDMicrofibre cloth^FS"));
        // The clip-on was deselected, so none of its text may reach the printer.
        assertFalse(received().contains("Clip-on"));
    }

    @Test
    public void containerListsCreateOpenEditDeleteAndExport() throws Exception {
        // Two container files are written before the list opens. Each line holds barcode, quantity
        // and a flag; in these tests the seeded barcodes carry 1 and the others 0.
        File items = new File(main.getExternalFilesDir(null), "Items");
        items.mkdirs();
        Files.write(new File(items, "Shelf A_" + today + "_0_PAL").toPath(), ("2011000000011,2,1\nL11-GHOST-1,1,0\n").getBytes());
        Files.write(new File(items, "Window_" + today + "_0_DC").toPath(), ("2011000000028,5,1\n").getBytes());
        openFromDrawer(R.id.productContainers);
        ListView list = main.findViewById(R.id.lvProductContainers);
        assertEquals(2, list.getAdapter().getCount());
        // A row's text is its title, its date and its export state, taken from the file name's
        // flag 0.
        assertTrue(texts(list).contains("Shelf A " + today + " Not exported"));

        // create: name and type, then the editor opens on the new file
        main.findViewById(R.id.fabAddProductContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = (AlertDialog) latestDialog();
        this.<EditText>view(create, R.id.editText).setText("Counter");
        // Choosing inventory gives the IB type code seen in the file name below.
        this.<RadioButton>view(create, R.id.radioInventory).setChecked(true);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        InvProductContainer created = (InvProductContainer) editor.getSerializableExtra("InvProductContainer");
        // Name, today's date, flag 0 for not exported, and IB for the inventory type.
        assertEquals("Counter_" + today + "_0_IB", created.getFilename());
        assertTrue(editor.getBooleanExtra("IsNew", false));

        // open
        list.performItemClick(list.getChildAt(position(list, "Window")), position(list, "Window"), 0);
        editor = shadowOf(main).getNextStartedActivity();
        assertEquals("Window", ((InvProductContainer) editor.getSerializableExtra("InvProductContainer")).title);

        // edit mode, pick "Shelf A", export: the server keeps it and answers the barcode it does not know
        Menu menu = menuOf(main);
        // Edit mode shows a checkbox on each row, and a tap then selects a row instead of opening
        // it.
        menu.performIdentifierAction(R.id.btEdit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.cbProductContainer).getVisibility());
        list.performItemClick(list.getChildAt(position(list, "Shelf A")), position(list, "Shelf A"), 0);
        assertTrue(menu.findItem(R.id.btExport).isVisible() && menu.findItem(R.id.btDelete).isVisible());
        // Export sends the selected file. The app answers with a platform AlertDialog, not an
        // appcompat one, that lists the barcodes the server did not know.
        menu.performIdentifierAction(R.id.btExport, 0);
        waitFor(() -> latestDialog() instanceof android.app.AlertDialog);
        android.app.AlertDialog rejected = (android.app.AlertDialog) latestDialog();
        assertEquals(1, rejected.getListView().getAdapter().getCount());
        assertEquals("L11-GHOST-1", rejected.getListView().getAdapter().getItem(0));
        List<com.google.gson.JsonObject> exported = server.data.rows("ExportedProductContainers", c -> true);
        assertEquals(1, exported.size());
        assertEquals("Shelf A", exported.get(0).get("Name").getAsString());
        assertEquals("PAL", exported.get(0).get("ProductContainerCode").getAsString());
        // Both lines are sent, the unknown one included, so Details has 2 entries.
        assertEquals(2, exported.get(0).getAsJsonArray("Details").size());
        rejected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the file is kept as exported, with its rows and the rejected barcode marked
        assertTrue(texts(list).containsAll(List.of("Shelf A " + today + " Exported", "Window " + today + " Not exported")));
        // The file is renamed with flag 1 and its lines are kept as they were.
        assertEquals(List.of(CLIP + ",2,1", "L11-GHOST-1,1,0"), Files.readAllLines(new File(items, "Shelf A_" + today + "_1_PAL").toPath()));
        assertFalse(new File(items, "Shelf A_" + today + "_0_PAL").exists());
        assertFalse(menu.findItem(R.id.btExport).isVisible());

        // delete both by a long press and a tap, confirmed because one was not exported
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position(list, "Window")), position(list, "Window"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position(list, "Shelf A")), position(list, "Shelf A"), 0);
        menu.performIdentifierAction(R.id.btDelete, 0);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        // Both files are gone from disk, not only from the list.
        assertEquals(0, items.list().length);
    }

    @Test
    public void containerEditorValidatesBarcodesSetsQuantitiesDeletesRowsAndSaves() throws Exception {
        openFromDrawer(R.id.productContainers);
        main.findViewById(R.id.fabAddProductContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = (AlertDialog) latestDialog();
        this.<EditText>view(create, R.id.editText).setText("Counter");
        // No type is chosen, so the default DC applies, as the saved file name below shows.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProductContainerDetailsActivity editor = Robolectric.buildActivity(ProductContainerDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = editor.findViewById(R.id.lvBarcodes);
        shadowOf(Looper.getMainLooper()).idle();
        if (latestDialog() != null) latestDialog().dismiss(); // the camera scanner's: Play services is absent here

        typeContainerBarcode(editor, CLIP); // known: added as valid
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("Barcode " + CLIP + " added to list!", ShadowToast.getTextOfLatestToast());
        typeContainerBarcode(editor, "L11-GHOST-2"); // unknown: kept
        waitFor(() -> latestDialog() != null);
        assertEquals("Barcode not found.", dialogMessage());
        AlertDialog kept = (AlertDialog) latestDialog();
        // The negative button keeps the unknown barcode as a row.
        kept.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        typeContainerBarcode(editor, "L11-GHOST-3"); // unknown: deleted
        waitFor(() -> latestDialog() != null && latestDialog() != kept); // the answered one shows until the looper runs
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With validation off, a barcode is added without asking the server.
        this.<Switch>view(editor, R.id.swEnableBarcodeValidation).setChecked(false);
        typeContainerBarcode(editor, "L11-FREE-4"); // no validation: added at once
        shadowOf(Looper.getMainLooper()).idle();
        // Each row reads position, barcode, "x" and quantity; GHOST-3 was deleted, so there are
        // three rows.
        assertEquals(List.of("1 " + CLIP + " x 1", "2 L11-GHOST-2 x 1", "3 L11-FREE-4 x 1"), texts(rows));

        // quantity of the first row
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog quantity = (AlertDialog) latestDialog();
        this.<EditText>view(quantity, R.id.editText).setText("3");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // delete the second row: long press, then delete
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
        Menu menu = menuOf(editor);
        menu.performIdentifierAction(R.id.btDelete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1 " + CLIP + " x 3", "2 L11-FREE-4 x 1"), texts(rows));

        // Save writes the file and closes the editor.
        menu.performIdentifierAction(R.id.btSave, 0);
        assertTrue(editor.isFinishing());
        File file = new File(new File(editor.getExternalFilesDir(null), "Items"), "Counter_" + today + "_0_DC");
        // The new quantity 3 is saved; FREE-4 was never validated and keeps flag 0.
        assertEquals(List.of(CLIP + ",3,1", "L11-FREE-4,1,0"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void aContainerNamedWithAnUnderscoreOpensAndARowsNewQuantityIsSaved() throws Exception {
        File items = new File(main.getExternalFilesDir(null), "Items");
        items.mkdirs();
        // The title itself has an underscore, the same character that separates the parts of the
        // file name.
        File file = new File(items, "Shelf_B_" + today + "_0_PAL");
        Files.write(file.toPath(), (CLIP + ",2,1\n").getBytes());
        openFromDrawer(R.id.productContainers);
        ListView list = main.findViewById(R.id.lvProductContainers);
        // The listed title keeps its underscore, so the name is split from the right-hand parts.
        assertEquals(List.of("Shelf_B " + today + " Not exported"), texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ProductContainerDetailsActivity editor = Robolectric.buildActivity(ProductContainerDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = editor.findViewById(R.id.lvBarcodes);
        assertEquals(List.of("1 " + CLIP + " x 2"), texts(rows));
        if (latestDialog() != null) latestDialog().dismiss(); // the camera scanner's: Play services is absent here

        // a tap outside edit mode sets the row's quantity, which can then be saved
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog quantity = (AlertDialog) latestDialog();
        this.<EditText>view(quantity, R.id.editText).setText("5");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Menu menu = menuOf(editor);
        // Changing a quantity brings up Save even outside edit mode.
        assertTrue(menu.findItem(R.id.btSave).isVisible());
        menu.performIdentifierAction(R.id.btSave, 0);
        assertTrue(editor.isFinishing());
        // The same file is overwritten in place, with its name unchanged.
        assertEquals(List.of(CLIP + ",5,1"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void anInvalidOrTakenContainerNameIsRefused() throws Exception {
        File items = new File(main.getExternalFilesDir(null), "Items");
        items.mkdirs();
        // An empty file with today's date and the DC type makes the name Window taken.
        new File(items, "Window_" + today + "_0_DC").createNewFile();
        openFromDrawer(R.id.productContainers);
        main.findViewById(R.id.fabAddProductContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = (AlertDialog) latestDialog();
        EditText name = view(create, R.id.editText);

        name.setText(""); // no name
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast shows the typed name after the colon, which here is empty.
        assertEquals("Invalid file name: ", ShadowToast.getTextOfLatestToast());
        name.setText("Window"); // the default type DC of today is there already
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The file name Window already exists.", ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open, and no editor is started.
        assertTrue(create.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void labelMistakesAreShown() throws Exception {
        menuOf(main).performIdentifierAction(R.id.menu_print_labels, 0); // from an empty cart
        assertEquals("The shopping cart is empty.", dialogMessage());
        latestDialog().dismiss();

        State.Instance.shoppingCart.cartItems.add(cartItem(CLOTH, "Microfibre cloth", "L11-CLOTH-002", 5.0, null));
        Settings.Instance.storeSetup.DefaultLabelTypeId = 11999; // no such label type
        // Built without an intent, reading the cart and settings set just above.
        LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class).setup().get();
        waitFor(() -> latestDialog() != null);
        assertEquals("The default label type was not found.", dialogMessage());
        assertFalse(labels.findViewById(R.id.btPrintLabels).isEnabled());
        latestDialog().dismiss();
        // The default type is set back to 1, so the activity loads. Only items with a lot are
        // listed, so the cloth-only cart gives nothing to print.
        Settings.Instance.storeSetup.DefaultLabelTypeId = 1;
        LabelsActivity lotLabels = Robolectric.buildActivity(LabelsActivity.class).setup().get();
        waitFor(() -> lotLabels.findViewById(R.id.btPrintLabels).isEnabled());
        lotLabels.findViewById(R.id.btPrintLabels).performClick(); // the cloth has no lot: nothing to print
        assertEquals("No product selected.", dialogMessage());
        latestDialog().dismiss();

        openFromDrawer(R.id.labels);
        // A barcode with no product leads to the label-load message, not to a printer error.
        typeLabelBarcode(main, "L11-NOTHING");
        waitFor(() -> message(main).equals("Could not load the label."));
        int silent;
        // The socket is bound to a free port and closed again, so nothing listens on that port
        // afterwards.
        try (ServerSocket free = new ServerSocket(0)) {
            silent = free.getLocalPort();
        }
        Settings.Instance.labelPrinterPort = silent; // nothing answers there: the printer's own message
        typeLabelBarcode(main, CLIP);
        // Only the start is compared, because the text after the address and port comes from the
        // failed connection.
        waitFor(() -> message(main).startsWith("Cannot connect to the label printer at 127.0.0.1:" + silent));
        // Checked last, because it turns the printer off in the shared settings.
        Settings.Instance.isLabelPrinterEnabled = false;
        typeLabelBarcode(main, CLIP);
        waitFor(() -> message(main).equals("The label printer is not set."));
    }

    // ---- as a user would: the drawer, the menus, typing

    private void openFromDrawer(int item) {
        // Opened and closed without animation, so no frames need to run; the idle then runs the
        // navigation's posted work.
        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        drawer.openDrawer(GravityCompat.START, false);
        this.<NavigationView>view(main, R.id.navigationView).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action bar's menu (with the menu of the fragment shown). */
    private static Menu menuOf(Activity activity) {
        // Idled first, so the menus of the activity and of the shown fragment are inflated before
        // the search.
        shadowOf(Looper.getMainLooper()).idle();
        ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        return bar.getMenu();
    }

    /**
     * A depth-first search that returns the first view of the type, the root included, or null if
     * there is none.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void typeLabelBarcode(Activity activity, String barcode) {
        EditText field = activity.findViewById(R.id.etBarcode);
        field.setText(barcode);
        // The DONE action reaches the field's editor-action listener, as the keyboard's button
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void typeContainerBarcode(Activity activity, String barcode) {
        EditText field = activity.findViewById(R.id.inputBarcode);
        field.setText(barcode);
        // Sends only an Enter key-down, with no key-up.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String message(Activity activity) {
        // Idles the looper first, so a message posted from another thread is shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the platform message view of the latest dialog; it fails if no dialog is showing.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((InvProductContainer) list.getAdapter().getItem(i)).title.equals(title)) return i;
        }
        // A missing title fails the test and names that title.
        throw new AssertionError(title + " is not listed");
    }

    /** Each row's visible texts joined by blanks. */
    private static List<String> texts(ListView list) {
        // Each row is built fresh from the adapter with no view to reuse, so rows off the screen
        // are read too.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Skips invisible views and their children, as well as empty TextViews. Each text is
        // followed by a blank, which texts() trims at the end of the row.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @SuppressWarnings("unchecked")
    private <V> V view(Object owner, int id) {
        // The owner has to be an Activity or a Dialog; the result is cast to whatever type the
        // caller expects.
        return owner instanceof Activity ? (V) ((Activity) owner).findViewById(id) : (V) ((Dialog) owner).findViewById(id);
    }

    /** A cart row as the cart holds it after a scan (the seed's product, colour and size). */
    private static ShoppingCartItem cartItem(String barcode, String name, String code, double price, String lot) {
        ShoppingCartItem item = new ShoppingCartItem();
        item.barcodeInfo.Barcode = barcode;
        item.barcodeInfo.Name = name;
        item.barcodeInfo.Code = code;
        item.barcodeInfo.SalePrice = price;
        // The colour and size follow the barcode: Black M for the clip-on, Grey U for anything
        // else.
        item.barcodeInfo.ColorName = barcode.equals(CLIP) ? "Black" : "Grey";
        item.barcodeInfo.SizeCode = barcode.equals(CLIP) ? "M" : "U";
        item.barcodeInfo.DecimalPlaces = 0;
        // Has a lot only when one is given; the lot text goes into SeasonName, which ends up on
        // the label.
        item.barcodeInfo.HasLotNumber = lot != null;
        if (lot != null) {
            item.Lot = new Lot();
            item.Lot.SeasonName = lot;
        }
        item.quantity = 1.0;
        return item;
    }

    /** What the stand-in label printer (the back office's label-printer port) received, its jobs joined. */
    String received() {
        StringBuilder text = new StringBuilder();
        synchronized (server.data) {
            // Read under the lock on server.data, which the printer jobs are also written under,
            // and joined in table order.
            for (JsonElement job : server.data.table("LabelPrinterJobs")) text.append(job.getAsJsonObject().get("Received").getAsString());
        }
        return text.toString();
    }
}
