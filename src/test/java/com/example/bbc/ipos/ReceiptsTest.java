/*
 * Drives the receipts, receipt-details, commissions and contact-documents screens under
 * Robolectric. Each test runs against a BackOfficeServer started in @Before and stopped in @After.
 * Where the app starts a screen, open and openRow take the Intent the shadow activity recorded and
 * build that screen from it, so navigation follows the app's own intents and extras. Loads run
 * asynchronously, so each check first polls with TestSupport.waitFor on a list count, a text or
 * State.Instance.receipts. Rows are compared as the '|'-joined visible texts that rowTexts
 * collects. Print jobs are caught by the PrintSpooler shadow and replayed by printed in
 * layout-then-write order.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.bbc.adapters.DocumentPrinterAdapter;
import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.ipos.activities.AddDocumentActivity;
import com.example.bbc.ipos.activities.CommissionsActivity;
import com.example.bbc.ipos.activities.DocumentDetailsActivity;
import com.example.bbc.ipos.activities.DocumentsActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.ReceiptDetailsActivity;
import com.example.bbc.ipos.activities.ReceiptsActivity;
import com.example.bbc.ipos.activities.ShoppingCartActivity;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Parser;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receipts, reports, commissions and a contact's documents, through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {

    /**
     * Contact id of the seeded contact whose receipts, purchases and documents are checked.
     * maria() finds that contact's row in the server's Contacts table by this id, and the return
     * test compares State.Instance.contactForTransaction against it.
     */
    static final String MARIA = "00000009-0000-4000-8000-000000000001";
    /**
     * Assigned in startServer before every test. Tests read and edit its tables through
     * server.data, to check what the app sent or to set up a case such as emptied return reasons.
     */
    BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for every test. signIn or pointDataSourceAt then aims the app's data source
        // at it before any screen is built.
        server = BackOfficeServer.start(0);
    }

    @After
    public void stopServer() {
        // Runs after every test, even a failed one.
        // anUnreachableBackOfficeLeavesEmptyListsAndAMessage has already stopped the server
        // itself, so this call follows that earlier stop.
        server.stop();
    }

    // ---- job 1: the drawer's reports list opens the receipts and the commissions
    @Test
    public void reportsFromTheDrawerOpenReceiptsAndCommissions() {
        // signIn gives back the signed-in main screen. The drawer, the navigation view and the
        // reports list all live in it.
        MainActivity main = TestSupport.signIn(server);
        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        // openDrawer only starts the slide. slide then steps it to the end, because nothing draws
        // frames here.
        drawer.openDrawer(GravityCompat.START);
        slide(drawer, true);
        // performIdentifierAction reaches the navigation view's item listener the way a tap would.
        // slide(drawer, false) afterwards asserts that the selection closed the drawer.
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.reports, 0);
        slide(drawer, false);
        ListView reports = main.findViewById(R.id.lvReports);
        // A plain row has one text, so its joined text is just its label.
        assertEquals(Arrays.asList("Receipts", "Commissions"), rowTexts(reports, 0, 1));
        // The click passes a null view. It relies only on the position to pick which screen to
        // start.
        reports.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent it returns, so the next call reads the intent
        // started by the second click.
        assertEquals(ReceiptsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        reports.performItemClick(null, 1, 0);
        assertEquals(CommissionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- job 2: a day's receipts of the store (date picker), with the credit note subtracted from the total
    @Test
    public void receiptsOfThePickedDayWithTheSignedGrandTotal() {
        // receiptsOf waits out the screen's first load before picking the day. The month argument
        // is zero-based, as DatePickerDialog.updateDate takes it.
        ReceiptsActivity receipts = receiptsOf(2024, 1, 28);
        ListView list = receipts.findViewById(R.id.lvReceipts);
        // Each row holds number/register, time, the contact's names when the receipt has a
        // contact, and the signed amount. The third receipt has no contact, and collect skips
        // empty TextViews, so its row has only three texts.
        assertEquals(Arrays.asList("#9001/C1|10:15|Maria|Verdi|€ 135.00", "#9002/C1|12:40|Maria|Verdi|€ -25.00", "#9003/C2|17:05|€ 40.00"),
                rowTexts(list, 0, 1, 2));
        // Exactly three receipts on that day; no fourth row is hidden below the three checked.
        assertEquals(3, list.getCount());
        // The total is the signed sum: 135.00 + (-25.00) + 40.00 = 150.00. The credit note lowers
        // it rather than adding 25.00.
        assertEquals("Total € 150.00", text(receipts, R.id.tvTotalAmount));
        // The date field shows the picked day as day-month-year with dashes.
        assertEquals("28-02-2024", text(receipts, R.id.etDate));

        // Picking again on the same screen reloads it. pickDate empties State.Instance.receipts
        // first, so its wait ends only when this day's answer has arrived.
        pickDate(receipts, R.id.etDate, 2024, 1, 29);
        // A receipt with an invoice adds the "Inv. no." label and the invoice number after its
        // amount.
        assertEquals(Arrays.asList("#9004/C1|11:00|Maria|Verdi|€ 300.00|Inv. no.|R9-INV-1"), rowTexts(list, 0));
        assertEquals("Total € 300.00", text(receipts, R.id.tvTotalAmount));
    }

    // ---- job 3: a receipt's rows and totals; from the contact card's pie slice, the contact's purchases of its families
    @Test
    public void receiptDetailsAndAContactsPurchasesOfSomeFamilies() {
        TestSupport.signIn(server); // the store's setup shows lots
        // receiptsOf points the data source at the server again and builds its own receipts
        // screen. The main screen signIn returned is not used further.
        ReceiptsActivity receipts = receiptsOf(2024, 1, 28);
        // openRow taps the first receipt, builds the details screen from the started intent and
        // waits for its rows.
        ReceiptDetailsActivity details = openRow(receipts, R.id.lvReceipts, 0);
        // The title joins the receipt number and the receipt's day with '/'.
        assertEquals("#9001/28-02-2024", details.getTitle().toString());
        ListView rows = details.findViewById(R.id.lvReceiptDetails);
        // The frame row carries colour and size texts; the cleaner row has none. The frame's unit
        // price 100.00 against its row price 85.00 marks it as discounted.
        assertEquals(Arrays.asList("R9 Aviator frame|R9-AV-01|Black|54|1 x|€ 100.00|€ 85.00", "R9 Lens cleaner|R9-LC-01|2 x|€ 25.00|€ 50.00"),
                rowTexts(rows, 0, 1));
        // The count sums row quantities, 1 + 2 = 3, not rows. The price 85.00 + 50.00 = 135.00
        // matches that receipt's amount in the list.
        assertEquals("3 Products", text(details, R.id.tvProductsNumber));
        assertEquals("€ 135.00", text(details, R.id.tvPrice));
        // Fresh adapter views are built for both rows, so colour and paint flags are read without
        // scrolling the list.
        View discounted = rows.getAdapter().getView(0, null, rows), full = rows.getAdapter().getView(1, null, rows);
        // A discounted row shows its row price in red and strikes through its unit price.
        assertEquals(Color.RED, discounted.<TextView>findViewById(R.id.tvRowPrice).getCurrentTextColor());
        assertTrue((discounted.<TextView>findViewById(R.id.tvUnitPrice).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The full-price row keeps its row price black.
        assertEquals(Color.BLACK, full.<TextView>findViewById(R.id.tvRowPrice).getCurrentTextColor());

        // what the card's pie slice starts (IndividualPersonDetailsActivity.onSelectionChanged): two families of Maria's
        Intent slice = new Intent(RuntimeEnvironment.getApplication(), ReceiptDetailsActivity.class)
                .putExtra("Contact", maria()).putExtra("Families", new ArrayList<>(Arrays.asList(9001, 9004)))
                .putExtra("IsShowMenuItemsEnabled", true);
        // These are the extras the contact card's pie slice sends: the contact, the family ids and
        // the menu flag. With them the details screen lists the contact's purchases in those
        // families instead of one receipt's rows.
        ReceiptDetailsActivity purchases = Robolectric.buildActivity(ReceiptDetailsActivity.class, slice).setup().get();
        ListView purchased = purchases.findViewById(R.id.lvReceiptDetails);
        // The purchases load after setup; the wait ends when both rows are in the list.
        TestSupport.waitFor(() -> purchased.getCount() == 2);
        // In this mode the title is fixed instead of number/day.
        assertEquals("Purchases", purchases.getTitle().toString());
        // The subtitle is the name of the contact passed in the Contact extra.
        assertEquals("Maria Verdi", purchases.getSupportActionBar().getSubtitle().toString());
        // Lots are shown by the store setup, so the lens row carries its lot text between code and
        // quantity.
        assertEquals("R9 Progressive lens|R9-PL-01|LOT-R9-01|2 x|€ 150.00|€ 300.00", rowTexts(purchased, 1).get(0));
        // Three products: the lens row's 2 plus 1 from the other row.
        assertEquals("3 Products", text(purchases, R.id.tvProductsNumber));
        // 300.00 from the lens row plus 85.00 from the other row gives 385.00.
        assertEquals("€ 385.00", text(purchases, R.id.tvPrice));
    }

    // ---- job 4: sell rows again or return them (reason chosen) into the cart; the badge; the transaction status
    @Test
    public void rowsSoldAgainOrReturnedGoToTheCartAndTheMenuShowsTheTransaction() {
        // The first receipt of the day: a discounted frame and two cleaners.
        ReceiptDetailsActivity details = openRow(receiptsOf(2024, 1, 28), R.id.lvReceipts, 0);
        // The details screen loads return reasons into State.Instance. Waiting for both makes the
        // reason dialog below complete.
        TestSupport.waitFor(() -> State.Instance.returnProductReasons.size() == 2);
        ListView rows = details.findViewById(R.id.lvReceiptDetails);
        // The badge shows the cart's quantity on this screen.
        TextView badge = details.findViewById(R.id.tvBadge);
        // Nothing has been added to the cart from this screen yet.
        assertEquals(View.GONE, badge.getVisibility());

        // sell the cleaners again: long press enters edit mode with the row checked
        longClick(rows, 1);
        // The long press puts the list in edit mode, with the row checked and the button row
        // shown.
        assertEquals(View.VISIBLE, details.findViewById(R.id.trButtons).getVisibility());
        // Add to cart sells the checked rows again.
        details.findViewById(R.id.btAddToCart).performClick();
        // The cleaners are the first item in the cart.
        ShoppingCartItem sold = State.Instance.shoppingCart.cartItems.get(0);
        // Quantity and unit gross value are copied from the row as doubles, 2 and 25.00. The null
        // return movement id marks a sale, not a return.
        assertEquals("2.0 x 25.0 null", sold.quantity + " x " + sold.grossUnitValue + " " + sold.ReturnProductMovementId);
        // The badge counts the cart's quantity: the two cleaners.
        assertEquals("2", badge.getText().toString());
        // After the add the screen leaves edit mode and hides the buttons again.
        assertEquals(View.GONE, details.findViewById(R.id.trButtons).getVisibility());

        // return the frame, reason "Wrong size"
        longClick(rows, 0);
        // With reasons loaded, Return first asks for one in a list dialog.
        details.findViewById(R.id.btReturn).performClick();
        AlertDialog reasons = (AlertDialog) TestSupport.latestDialog();
        // One item per reason loaded into State.Instance.
        assertEquals(2, reasons.getListView().getCount());
        assertEquals("Wrong size", reasons.getListView().getAdapter().getItem(1).toString());
        // Choosing the second reason completes the return.
        reasons.getListView().performItemClick(null, 1, 0);
        // The return is appended after the sold cleaners.
        ShoppingCartItem returned = State.Instance.shoppingCart.cartItems.get(1);
        // The returned frame has quantity -1 and the discounted 85.00 as net value. It carries the
        // chosen reason's id and the id of the movement it returns, which ties it to the original
        // sale.
        assertEquals("-1.0 = 85.0 reason 9002 of 00000009-0000-4000-8000-000000000111", returned.quantity + " = " + returned.netRowValue
                + " reason " + returned.ReturnProductReasonId + " of " + returned.ReturnProductMovementId);
        // A return from a receipt also makes that receipt's contact the transaction's contact.
        assertEquals(MARIA, State.Instance.contactForTransaction.ContactId.toString());
        // The badge sums signed quantities: 2 + (-1) = 1.
        assertEquals("1", badge.getText().toString());

        badge.performClick();
        // Tapping the badge starts the shopping cart screen.
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // The info menu item starts the transaction status for this receipt; open builds it from
        // that intent.
        shadowOf(details).clickMenuItem(R.id.btInfo);
        Activity status = open(details);
        // The status fields fill asynchronously. A non-empty receipt number is taken as the sign
        // that all have loaded.
        TestSupport.waitFor(() -> text(status, R.id.tvReceiptNumber).length() > 0);
        // Status, number, day with time, total, fiscal printer serial with Z number, and contact
        // are joined so one assertion covers them all.
        assertEquals("Fiscal receipt printed|9001|Wednesday, 28 February 2024 10:15|€ 135.00|99MEX009001 - Z 90|Maria Verdi",
                String.join("|", text(status, R.id.tvStatus), text(status, R.id.tvReceiptNumber), text(status, R.id.tvReceiptDate),
                        text(status, R.id.tvTotal), text(status, R.id.tvFiscalPrinter), text(status, R.id.tvContact)));
        // Opened from a receipt, the status screen hides its skip button.
        assertEquals(View.GONE, status.findViewById(R.id.btSkip).getVisibility());
    }

    // ---- job 5: commissions per day over a picked range
    @Test
    public void commissionsOverAPickedDateRange() {
        // This screen is built directly, not through the drawer, so the data source must be aimed
        // at the server first.
        TestSupport.pointDataSourceAt(server);
        CommissionsActivity commissions = Robolectric.buildActivity(CommissionsActivity.class).setup().get();
        ListView list = commissions.findViewById(R.id.lvCommissions);
        // The screen loads on open; a filled total marks that load done.
        TestSupport.waitFor(() -> text(commissions, R.id.tvTotalAmount).length() > 0);
        // Before a range is picked, the list is empty.
        assertEquals(0, list.getCount());

        // For screens other than receipts, pickDate only idles the main looper after OK, because
        // picking just fills the field.
        pickDate(commissions, R.id.etStartDate, 2024, 1, 27);
        pickDate(commissions, R.id.etEndDate, 2024, 1, 29);
        // Picking both dates loads nothing; the list still waits for Load.
        assertEquals(0, list.getCount());
        commissions.findViewById(R.id.btLoad).performClick();
        // Load queries the picked range; the wait ends at two day rows.
        TestSupport.waitFor(() -> list.getCount() == 2);
        // Each row holds a day, two amounts and their sum: 0.00 + 150.00 = 150.00 and 300.00 +
        // 0.00 = 300.00. The first day's 150.00 equals that day's signed receipts total.
        assertEquals(Arrays.asList("28-02-2024|€ 0.00|€ 150.00|€ 150.00", "29-02-2024|€ 300.00|€ 0.00|€ 300.00"), rowTexts(list, 0, 1));
        // Total of the day sums: 150.00 + 300.00 = 450.00.
        assertEquals("Total € 450.00", text(commissions, R.id.tvTotalAmount));
    }

    // ---- job 6: a contact's documents: list, add one, view it (PDF / image), print it, e-mail it
    @Test
    @Config(shadows = PrintSpooler.class)
    public void aContactsDocumentsAreListedAddedViewedPrintedAndEmailed() throws Exception {
        // documentsOfMaria builds the screen for the MARIA contact and keeps its controller, which
        // is paused and resumed further down.
        DocumentsActivity documents = documentsOfMaria();
        ListView list = documents.findViewById(R.id.lvDocuments);
        // Each row shows file name, type name and day. The list starts with three documents; the
        // third one is the .txt used by the unsupported-type test.
        assertEquals(Arrays.asList("Privacy consent.pdf|Privacy consent|Feb 28, 2024", "Prescription.png|Prescription scan|Feb 27, 2024"),
                rowTexts(list, 0, 1));

        // add: name and type, a PNG file chosen in the system's picker
        documents.findViewById(R.id.fabAddDocument).performClick();
        // open builds the add screen from the intent the floating button started.
        AddDocumentActivity add = open(documents);
        Spinner types = add.findViewById(R.id.spDocumentType);
        // The two document types load asynchronously into the spinner.
        TestSupport.waitFor(() -> types.getCount() == 2);
        // The PNG bytes are kept so they can be compared byte for byte after saving.
        byte[] png = Base64.decode(PNG, Base64.DEFAULT);
        // chooseFile answers the system picker with a file of this name and content.
        chooseFile(add, "lens-order.png", png);
        assertEquals("lens-order.png", text(add, R.id.tvFileName));
        // The name field is filled from the file name without its extension: lens-order.png
        // becomes lens-order.
        assertEquals("lens-order", text(add, R.id.etDocumentName));
        // Index 1 selects the second type; the saved row is checked for that type's name.
        types.setSelection(1);
        shadowOf(add).clickMenuItem(R.id.btSave);
        // Saving is asynchronous and the screen finishes itself on success, so isFinishing ends
        // the wait.
        TestSupport.waitFor(add::isFinishing);
        assertEquals("Saved successfully.", ShadowToast.getTextOfLatestToast());
        // The new document is the last row of the server's Documents table.
        JsonArray held = server.data.table("Documents");
        JsonObject saved = held.get(held.size() - 1).getAsJsonObject();
        // The saved Name keeps the file name with its extension, not the name field's text. The
        // type is the one selected, and the contact is the one from the intent.
        assertEquals("lens-order.png|Privacy consent|" + MARIA, String.join("|", saved.get("Name").getAsString(),
                saved.get("DocumentTypeName").getAsString(), saved.get("ContactId").getAsString()));
        // BinaryData holds the file as Base64; decoding it gives back exactly the chosen bytes.
        assertArrayEquals(png, Base64.decode(saved.get("BinaryData").getAsString(), Base64.DEFAULT));

        // back on the list it is the newest
        documentsController.pause().resume();
        // Pause and resume on the kept controller make the screen reload, growing the list from
        // three rows to four.
        TestSupport.waitFor(() -> list.getCount() == 4);
        // The new document comes first.
        assertTrue(rowTexts(list, 0).get(0).startsWith("lens-order.png|Privacy consent|"));

        // a PDF in the PDF view: printed through the print framework, e-mailed as an attachment
        DocumentDetailsActivity pdf = openRow(documents, R.id.lvDocuments, 1);
        // Position 1 after the reload: the PDF has moved down one place behind the new document.
        assertEquals("Privacy consent.pdf", pdf.getTitle().toString());
        // A PDF is shown in the PDF view, and the web view stays hidden.
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.pdfDocument).getVisibility());
        assertEquals(View.GONE, pdf.findViewById(R.id.wvDocument).getVisibility());
        // The shadow MimeTypeMap is given the pdf mapping, so "pdf" resolves to application/pdf,
        // the type the send intent is expected to carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Each poll clicks again, so the wait ends only once a click has actually started an
        // activity for a result.
        TestSupport.waitFor(() -> {
            pdf.findViewById(R.id.btEmail).performClick();
            return shadowOf(pdf).peekNextStartedActivityForResult() != null;
        });
        // The popped record carries the request code next to the intent.
        ShadowActivity.IntentForResult email = shadowOf(pdf).getNextStartedActivityForResult();
        // Request code 50, ACTION_SEND, the PDF type, the contact's e-mail as the single
        // recipient, and a fixed subject.
        assertEquals("50 " + Intent.ACTION_SEND + " application/pdf [maria.verdi@example.com] Your document", email.requestCode + " "
                + email.intent.getAction() + " " + email.intent.getType() + " " + Arrays.toString(email.intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
                + " " + email.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is a local file named by the URI in EXTRA_STREAM; its bytes are the PDF
        // itself.
        File attachment = new File(((Uri) email.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Document.pdf", attachment.getName());
        assertTrue(new String(Files.readAllBytes(attachment.toPath())).startsWith("%PDF-1.4"));
        // Delivering RESULT_OK for that request makes the screen delete the attachment file.
        shadowOf(pdf).receiveResult(email.intent, Activity.RESULT_OK, null);
        assertFalse(attachment.exists());
        // Print hands an adapter to PrintManager.print under the job name "Document"; the
        // PrintSpooler shadow stores it.
        pdf.findViewById(R.id.btPrint).performClick();
        PrintDocumentAdapter job = PrintSpooler.jobs.get("Document");
        assertTrue(job instanceof DocumentPrinterAdapter);
        // printed runs the job as a spooler would. The written file starts with the PDF header.
        assertTrue(new String(printed(job)).startsWith("%PDF-1.4"));

        // an image in the web view
        DocumentDetailsActivity image = openRow(documents, R.id.lvDocuments, 2);
        // Position 2 is the PNG after the reload. An image hides the PDF view.
        assertEquals(View.GONE, image.findViewById(R.id.pdfDocument).getVisibility());
        WebView web = image.findViewById(R.id.wvDocument);
        // The web view's page is loaded asynchronously; the wait ends at the first
        // loadDataWithBaseURL.
        TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The page embeds the stored Base64 unchanged as a data URI, so the web view needs no
        // file.
        assertEquals("<html><body><img src='data:image/png;base64," + PNG + "' /></body></html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // jobs is static and is not cleared between tests. Clearing it here lets containsKey below
        // prove that this print added its own job.
        PrintSpooler.jobs.clear();
        image.findViewById(R.id.btPrint).performClick();
        assertTrue(PrintSpooler.jobs.containsKey("Document")); // PrintHelper's bitmap job
    }

    // ---- a checked mistake: a document type the app cannot show or add
    @Test
    public void anUnsupportedDocumentTypeIsNeitherShownNorAdded() throws Exception {
        // documentsOfMaria waits for the list. Position 2 of the three seeded rows is the .txt
        // document.
        DocumentsActivity documents = documentsOfMaria();
        DocumentDetailsActivity notes = openRow(documents, R.id.lvDocuments, 2);
        // The title is still set to the file name.
        assertEquals("Notes.txt", notes.getTitle().toString());
        // Opening an unsupported type shows this toast instead of content.
        assertEquals("This document type is not supported.", ShadowToast.getTextOfLatestToast());
        // With nothing shown, print and e-mail are disabled.
        assertFalse(notes.findViewById(R.id.btPrint).isEnabled());
        assertFalse(notes.findViewById(R.id.btEmail).isEnabled());

        // The table size before the attempt; it must be unchanged at the end.
        int held = server.data.table("Documents").size();
        documents.findViewById(R.id.fabAddDocument).performClick();
        // open builds the add screen from the floating button's intent.
        AddDocumentActivity add = open(documents);
        // The toast from opening Notes.txt is cleared, so the toast checked next comes from
        // choosing the file.
        ShadowToast.reset();
        // A .txt chosen in the picker is refused with the same toast.
        chooseFile(add, "notes.txt", "notes".getBytes());
        assertEquals("This document type is not supported.", ShadowToast.getTextOfLatestToast());
        // The refused file leaves the file name empty.
        assertEquals("", text(add, R.id.tvFileName));
        add.<EditText>findViewById(R.id.etDocumentName).setText("notes");
        // Saving with a typed name but no accepted file shows an alert and does not send anything.
        shadowOf(add).clickMenuItem(R.id.btSave);
        assertEquals("Choose a PDF, JPEG or PNG file and enter the document's name.",
                ((TextView) TestSupport.latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The add screen stays open after the refusal.
        assertFalse(add.isFinishing());
        // The Documents table keeps its earlier size.
        assertEquals(held, server.data.table("Documents").size());
    }

    // ---- rules: a credit note's rows sold again turn positive, returned stay negative; no reasons = no question
    @Test
    public void creditNoteRowsKeepTheirSignRulesAndReturnWithoutReasonsAsksNothing() {
        // JsonArray.asList is a live view, so clearing it empties the server's reasons table. The
        // details screen then loads no reasons.
        server.data.table("ReturnProductReasons").asList().clear();
        // Row 1 of that day is the credit note.
        ReceiptDetailsActivity creditNote = openRow(receiptsOf(2024, 1, 28), R.id.lvReceipts, 1);
        ListView rows = creditNote.findViewById(R.id.lvReceiptDetails);
        // Its only row has quantity -1 and row value -25.00.
        assertEquals("R9 Lens cleaner|R9-LC-01|-1 x|€ 25.00|€ -25.00", rowTexts(rows, 0).get(0));
        // The product count sums signed quantities: -1.
        assertEquals("-1 Products", text(creditNote, R.id.tvProductsNumber));

        // First the row is sold again through add to cart.
        longClick(rows, 0);
        // A credit-note row sold again enters the cart with quantity +1.
        creditNote.findViewById(R.id.btAddToCart).performClick();
        // The same row is then returned.
        longClick(rows, 0);
        // A returned credit-note row keeps -1. With no reasons loaded, Return asks nothing.
        creditNote.findViewById(R.id.btReturn).performClick();
        // No dialog was opened.
        assertEquals(null, TestSupport.latestDialog());
        List<ShoppingCartItem> cart = State.Instance.shoppingCart.cartItems;
        // Sold again +1, returned -1, in that order in the cart.
        assertEquals(Arrays.asList(1.0, -1.0), Arrays.asList(cart.get(0).quantity, cart.get(1).quantity));
        // No reason id was set on the return.
        assertEquals(null, cart.get(1).ReturnProductReasonId);
        // The return's net value is the row's -25.00.
        assertEquals(-25.0, cart.get(1).netRowValue, 0);
    }

    // ---- a returned row stays a return: plus at -1 does not make it a sale
    @Test
    public void plusOnAReturnedRowKeepsItAReturn() {
        // signIn is needed for the store setup. The test returns the first receipt's frame with
        // the second reason.
        TestSupport.signIn(server);
        ReceiptDetailsActivity details = openRow(receiptsOf(2024, 1, 28), R.id.lvReceipts, 0);
        // The reason dialog needs both reasons loaded first.
        TestSupport.waitFor(() -> State.Instance.returnProductReasons.size() == 2);
        longClick(details.findViewById(R.id.lvReceiptDetails), 0);
        details.findViewById(R.id.btReturn).performClick();
        ((AlertDialog) TestSupport.latestDialog()).getListView().performItemClick(null, 1, 0);
        // The cart screen, built directly, shows the returned frame as its first row.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        // SalesTest's helpers open row 0's buttons and find the plus button in it.
        SalesTest.tapRow(cart, 0);
        SalesTest.rowButton(cart, R.id.btPlus).performClick();
        // Plus leaves the returned row at -1 rather than moving it toward a sale.
        assertEquals(-1.0, State.Instance.shoppingCart.cartItems.get(0).quantity, 0);
    }

    // ---- a print job whose write fails is told so (to the print framework and the listener); neither it nor a
    // cancelled job is told as printed
    @Test
    public void aFailedOrCancelledPrintIsNotToldAsPrinted() throws Exception {
        // Every callback, from the framework or from the listener, appends one word, so both order
        // and count can be compared.
        List<String> told = new ArrayList<>();
        OnPrintListener listener = new OnPrintListener() {
            public void onSuccess() { told.add("printed"); }
            public void onError(String error) { told.add("error"); }
        };
        // The adapter gets bytes that start with the PDF header and the recording listener.
        DocumentPrinterAdapter failing = new DocumentPrinterAdapter("%PDF-1.4".getBytes(), listener);
        // An empty temp file serves as the print destination.
        File file = File.createTempFile("printed", ".pdf");
        // A descriptor opened for reading cannot be written, so the adapter's write has to fail.
        try (FileInputStream readOnly = new FileInputStream(file)) { // a destination that can't be written
            // The write callback records whether the adapter reported the pages as written or the
            // write as failed.
            failing.onWrite(new PageRange[]{PageRange.ALL_PAGES}, new ParcelFileDescriptor(readOnly.getFD()), new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        public void onWriteFinished(PageRange[] pages) { told.add("written"); }
                        public void onWriteFailed(CharSequence error) { told.add("write failed"); }
                    });
        }
        // onFinish is where the listener hears the outcome; after the failed write it gets
        // onError.
        failing.onFinish();
        // The framework is told first, then the listener, and onSuccess is never called.
        assertEquals(Arrays.asList("write failed", "error"), told);

        told.clear();
        // A second adapter with the same listener.
        DocumentPrinterAdapter cancelled = new DocumentPrinterAdapter("%PDF-1.4".getBytes(), listener);
        CancellationSignal cancel = new CancellationSignal();
        // Cancelled before onLayout runs.
        cancel.cancel();
        // A signal already cancelled makes the adapter answer with onLayoutCancelled.
        cancelled.onLayout(null, new PrintAttributes.Builder().build(), cancel, new PrintDocumentAdapter.LayoutResultCallback() {
            public void onLayoutCancelled() { told.add("cancelled"); }
        }, null);
        // After a cancelled layout, onFinish tells the listener neither success nor error.
        cancelled.onFinish();
        // Only the cancel was recorded.
        assertEquals(Arrays.asList("cancelled"), told);
    }

    // ---- errors: the back office out of reach empties the lists and says so
    @Test
    public void anUnreachableBackOfficeLeavesEmptyListsAndAMessage() {
        // The data source is aimed at the server and the server is then stopped, so every request
        // these screens make fails.
        TestSupport.pointDataSourceAt(server);
        server.stop();
        // The receipts screen's first load fails.
        ReceiptsActivity receipts = Robolectric.buildActivity(ReceiptsActivity.class).setup().get();
        // The wait ends at the first toast, which is the error message.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // The total falls back to 0.00 and the list stays empty.
        assertEquals("Total € 0.00", text(receipts, R.id.tvTotalAmount));
        assertEquals(0, receipts.<ListView>findViewById(R.id.lvReceipts).getCount());

        // Cleared, so the next wait watches the commissions screen's own toast.
        ShadowToast.reset();
        CommissionsActivity commissions = Robolectric.buildActivity(CommissionsActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The commissions screen also shows a zero total after its failed load.
        assertEquals("Total € 0.00", text(commissions, R.id.tvTotalAmount));
    }

    // ---- helpers
    /** The system print spooler (Robolectric has none): keeps the jobs the app hands to the print framework. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static so tests can read what any shadow instance received, by job name. A later job
         * with the same name replaces the earlier one.
         */
        static final Map<String, PrintDocumentAdapter> jobs = new HashMap<>();

        /**
         * Replaces PrintManager.print. It keeps the adapter without running it and returns no
         * PrintJob.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.put(name, adapter);
            return null;
        }
    }

    // what a print job writes, as the spooler asks for it (layout, then write)
    static byte[] printed(PrintDocumentAdapter job) throws Exception {
        // Layout comes first, as a spooler asks. The empty callbacks ignore the result, and a null
        // old-attributes argument stands for a first layout.
        job.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, null);
        // The job writes into a temp file, which is read back after onFinish.
        File out = File.createTempFile("printed", ".pdf");
        // The try block closes the stream after the write; the descriptor shares its file
        // descriptor.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            ParcelFileDescriptor descriptor = new ParcelFileDescriptor(stream.getFD()); // its own close() needs reflection the JDK refuses
            // All pages are asked for, with a signal that is never cancelled.
            job.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            });
        }
        // onFinish ends the job as a spooler does, after writing.
        job.onFinish();
        // The whole written file is returned, so callers can check its PDF header.
        return Files.readAllBytes(out.toPath());
    }

    /**
     * A small PNG in Base64. The add test saves it and expects it back byte for byte, and the
     * image test expects it unchanged inside the web view's data URI.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGOQizoBRwzEcQD9oxQB2jyOrgAAAABJRU5ErkJggg==";
    /**
     * Set by documentsOfMaria, so a test can pause and resume the same screen instance.
     */
    ActivityController<DocumentsActivity> documentsController;

    // the documents screen as the contact card's documents button starts it
    DocumentsActivity documentsOfMaria() {
        // The documents screen takes its data from the configured source, so that source is set
        // first.
        TestSupport.pointDataSourceAt(server);
        // The Contact extra is the parsed seed contact.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class).putExtra("Contact", maria());
        // The controller is kept in a field for later lifecycle calls.
        documentsController = Robolectric.buildActivity(DocumentsActivity.class, intent).setup();
        ListView list = documentsController.get().findViewById(R.id.lvDocuments);
        // The documents load asynchronously; the wait ends at the first row.
        TestSupport.waitFor(() -> list.getCount() > 0);
        return documentsController.get();
    }

    // taps "choose file" and answers the system's picker with a file of that name
    static void chooseFile(AddDocumentActivity add, String name, byte[] content) throws Exception {
        // Choose file must start an ACTION_GET_CONTENT picker for a result.
        add.findViewById(R.id.btChooseFile).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The file is written in the app's cache dir under the given name. The name's extension is
        // what the accepted and refused cases differ by.
        File file = new File(add.getCacheDir(), name);
        Files.write(file.toPath(), content);
        // The result answers the picker's own intent with RESULT_OK and a file URI as data.
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    // the receipts screen (as the reports list starts it) with the day picked
    ReceiptsActivity receiptsOf(int year, int month, int day) {
        // The receipts screen loads from the configured source.
        TestSupport.pointDataSourceAt(server);
        // A marker receipt with a 0.0 total is put in State.Instance.receipts before the screen
        // exists.
        Receipt heldBefore = new Receipt();
        heldBefore.TotalAmount = 0.0;
        State.Instance.receipts.add(heldBefore);
        // The screen's first load, for the current day, starts during setup.
        ReceiptsActivity receipts = Robolectric.buildActivity(ReceiptsActivity.class).setup().get();
        // today's first load must land before the day is picked, or its answer could come last
        TestSupport.waitFor(() -> !State.Instance.receipts.contains(heldBefore));
        // The day is picked only after that load, so the picked day's answer is the last to
        // arrive.
        pickDate(receipts, R.id.etDate, year, month, day);
        return receipts;
    }

    // taps the date field, sets the picker and presses OK; then waits for what it loads
    static void pickDate(Activity activity, int field, int year, int month, int day) {
        // Empty first, so the wait below detects the picked day's load.
        State.Instance.receipts.clear();
        // The click opens a DatePickerDialog, which latestDialog returns.
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) TestSupport.latestDialog();
        // updateDate takes a zero-based month.
        picker.updateDate(year, month, day);
        // OK fires the dialog's date-set listener, which fills the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On the receipts screen the pick starts a load that refills State.Instance.receipts.
        // Other screens only fill the field, so the main looper is just idled.
        if (activity instanceof ReceiptsActivity) TestSupport.waitFor(() -> !State.Instance.receipts.isEmpty());
        else shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a row with a freshly built row view and builds the activity the tap started. For
     * receipt details it also waits until the rows are in. The unchecked cast lets the caller name
     * the screen type.
     */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A openRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // performItemClick gets a real row view, not null, in case the row's listener reads it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        A next = open(activity);
        // Only the receipt details screen is waited on here; other screens are returned as soon as
        // they are set up.
        if (next instanceof ReceiptDetailsActivity) {
            ListView rows = next.findViewById(R.id.lvReceiptDetails);
            TestSupport.waitFor(() -> rows.getCount() > 0);
        }
        return next;
    }

    /**
     * Pops the next intent started from `from`, loads the class it names, and builds and sets up
     * that activity with the intent. A name that cannot be loaded fails the test.
     */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return (A) Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void longClick(ListView list, int position) {
        // Calls the list's long-click listener directly with a fresh row view. On receipt details
        // this enters edit mode with that row checked.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
    }

    Contact maria() {
        // Scans the server's Contacts table for the MARIA id.
        for (JsonElement row : server.data.table("Contacts")) {
            // The row is parsed with the app's own Gson setup, so the extra is the Contact object
            // the app itself would put in.
            if (MARIA.equals(row.getAsJsonObject().get("ContactId").getAsString())) return Parser.gson.fromJson(row, Contact.class);
        }
        // No such row means the seed data differs, and the test fails.
        throw new AssertionError("no seed contact");
    }

    static String text(Activity activity, int id) {
        // Text of a TextView found by id in the activity.
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /**
     * Builds a new view per listed position from the adapter and joins that view's texts.
     */
    static List<String> rowTexts(ListView list, int... positions) {
        List<String> texts = new ArrayList<>();
        for (int p : positions) texts.add(texts(list.getAdapter().getView(p, null, list)));
        return texts;
    }

    // the visible texts of a view, joined with "|"
    static String texts(View view) {
        // Texts come in depth-first view order, joined with '|'.
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * Hidden views and everything under them are skipped. Empty TextViews add nothing and so no
     * extra '|'. For example, a row with a name, an empty colour and a price gives "name|price".
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (out.length() > 0) out.append('|');
            out.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    // the host draws no frames, and the drawer moves in computeScroll (called while drawing): step it here
    static void slide(DrawerLayout drawer, boolean toOpen) {
        // At most 40 steps of 50 ms, 2 seconds of looper time. Each step runs computeScroll, which
        // moves the drawer, until it reaches the wanted state.
        for (int i = 0; i < 40 && drawer.isDrawerOpen(GravityCompat.START) != toOpen; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        // Runs work still posted, then asserts the drawer ended in the wanted state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toOpen, drawer.isDrawerOpen(GravityCompat.START));
    }
}
