/*
 * Drives the sales flow screen by screen under Robolectric with native graphics: the cart,
 * payments, vouchers, customer choice, returns, invoices and labels. Each test runs against a
 * BackOfficeServer started in @Before, with the app's data source aimed at it. Screens started for
 * a result are found by startedForResult and built by forResult with the caller as calling
 * activity. Once a screen finishes, back delivers its result, so each step passes through the
 * app's own onActivityResult. settings writes SharedPreferences and reloads Settings.Instance
 * before the screens that read them are built. After checkout, what the app saved is read from the
 * server's tables through last, voucherRow and printed.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.dataModels.Lot;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.ipos.activities.AddPaymentActivity;
import com.example.bbc.ipos.activities.BarcodeScannerActivity;
import com.example.bbc.ipos.activities.ContactsActivity;
import com.example.bbc.ipos.activities.IndividualPersonDetailsActivity;
import com.example.bbc.ipos.activities.IndividualPersonEditActivity;
import com.example.bbc.ipos.activities.InvoiceActivity;
import com.example.bbc.ipos.activities.LabelsActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.PaymentActivity;
import com.example.bbc.ipos.activities.ProductDetailsActivity;
import com.example.bbc.ipos.activities.ShoppingCartActivity;
import com.example.bbc.ipos.activities.TransactionStatusActivity;
import com.example.bbc.ipos.activities.VoucherActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping cart, payments, vouchers, printing and saving a sale, driven as a user against the stand-in back office. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SalesTest {
    /**
     * Barcodes of three seeded products. The tests show FRAME at 90.00, LENSES at 25.00 brought to
     * 22.50 by a promotion, and SOLUTION sold by the litre at 16.00.
     */
    static final String FRAME = "2008000000011", LENSES = "2008000000028", SOLUTION = "2008000000035";
    /**
     * Typing GIULIA_FISCAL_CODE in the barcode field makes that contact the transaction's contact.
     */
    static final String GIULIA = "00000008-0000-4000-8000-00000000c001", GIULIA_FISCAL_CODE = "NREGLI85M41F205D";
    /**
     * Assigned in start; tests read and change its tables through server.data.
     */
    BackOfficeServer server;

    @Before
    public void start() throws Exception {
        server = BackOfficeServer.start(0);
        // Aims the data source at the new server before any screen is built.
        TestSupport.pointDataSourceAt(server);
    }

    @After
    public void stop() {
        // Stops the server started for this test.
        server.stop();
    }

    // job 1: the drawer's cart, empty, then with two rows (one with a promotion, one with a lot)
    @Test
    public void cartShowsRowsWithQuantityPricesDiscountsLotAndTotals() throws Exception {
        // Scanner type 2 shows the keyboard barcode field that add and type fill in.
        settings("scannerType_preference", 2);
        MainActivity main = TestSupport.signIn(server);
        // An empty cart: zero products, a pay total of 0.00 and a disabled pay button.
        assertEquals("0 Products", text(main, R.id.tvProductsNumber));
        assertEquals("Pay € 0.00", payButton(main).getText().toString());
        assertFalse(payButton(main).isEnabled());
        // The lottery field stays hidden unless the store has a lottery starting date; this
        // store's setup has none.
        assertEquals(View.GONE, main.findViewById(R.id.tvLotteryCode).getVisibility()); // no lottery in this store

        // add waits for the repriced total: 90.00, then 90.00 + 22.50 = 112.50.
        add(main, FRAME, "Pay € 90.00");
        add(main, LENSES, "Pay € 112.50");
        // Two products, one of each, and pay is enabled.
        assertEquals("2 Products", text(main, R.id.tvProductsNumber));
        assertTrue(payButton(main).isEnabled());
        // row reads name, code, colour, size, quantity, unit price and row price.
        assertEquals("Frame Brera 50|S8-FRM-001|Havana|50|1 x|€ 90.00|€ 90.00", row(main, 0));
        // The lenses' unit price of 25.00 becomes 22.50, a 10% promotion: 25.00 - 2.50.
        assertEquals("Daily lenses 30 pack|S8-CL-002|Clear|-2.00|1 x|€ 25.00|€ 22.50", row(main, 1));
        TextView unitPrice = rowView(main, 1).findViewById(R.id.tvUnitPrice);
        // A row whose price was lowered strikes through its unit price.
        assertTrue((unitPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // the lenses are kept by lot: the row names the lot it carries
        Lot lot = new Lot();
        // The lot is set straight on the cart item in State.Instance, and the adapter is told so
        // the rows are bound again.
        lot.SeasonId = 8001;
        lot.SeasonName = "L8-2026-01";
        State.Instance.shoppingCart.cartItems.get(1).Lot = lot;
        ((android.widget.BaseExpandableListAdapter) main.<ExpandableListView>findViewById(R.id.lvShoppingCart).getExpandableListAdapter()).notifyDataSetChanged();
        // layout idles the looper so the list lays the rows out again.
        layout();
        TextView lotView = rowView(main, 1).findViewById(R.id.tvProductLot);
        // The row with a lot shows its season name.
        assertEquals(View.VISIBLE, lotView.getVisibility());
        assertEquals("L8-2026-01", lotView.getText().toString());
        // A row without a lot hides the lot view.
        assertEquals(View.GONE, rowView(main, 0).findViewById(R.id.tvProductLot).getVisibility());
        // Captures the cart screen under the given name once the rows are laid out.
        Launcher.screenshot(main, "sales-cart");
    }

    // job 2: from the camera scanner screen, the Zebra reader (a decimal product: its quantity asked) and the keyboard field
    @Test
    public void productsComeFromTheScannerScreenTheZebraReaderAndTheKeyboardField() {
        // The manufacturer is set before sign-in, and a new State starts with an empty cart.
        ShadowBuild.setManufacturer("Zebra Technologies");
        State.Instance = new State();
        TestSupport.signIn(server);

        // The controller is kept to pause the cart while the scanner screen runs and to resume it
        // afterward.
        ActivityController<ShoppingCartActivity> camera = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
        camera.get().findViewById(R.id.btScanner).performClick();
        // The scanner button starts the scanner screen for a result; forResult builds it from that
        // intent.
        ActivityController<BarcodeScannerActivity> scanner = forResult(BarcodeScannerActivity.class, camera.get());
        camera.pause();
        // ProductsTest.scan feeds the barcode to the scanner screen, which finishes with it as its
        // result.
        ProductsTest.scan(scanner.get(), FRAME);
        // back delivers that result to the cart while it is paused; on resume the cart adds the
        // product and reprices to 90.00.
        back(camera.get(), scanner.get());
        camera.resume();
        waitForPay(camera.get(), "Pay € 90.00");
        // The camera cart is torn down before the next cart screen is built.
        camera.pause().stop().destroy();

        // Type 1 selects the EMDK reader.
        settings("scannerType_preference", 1);
        ShoppingCartActivity zebra = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        // pullTrigger is retried until it returns true, as the new screen has to open its reader
        // first.
        TestSupport.waitFor(() -> com.symbol.emdk.barcode.Scanner.pullTrigger(SOLUTION));
        // SOLUTION is sold in decimal quantities, so the cart asks for one: 1.5 x 16.00 = 24.00,
        // total 90.00 + 24.00 = 114.00.
        enter("1.5");
        waitForPay(zebra, "Pay € 114.00");
        // The size shows the unit, and the quantity has two decimals.
        assertEquals("Cleaning solution (litre)|S8-SOL-003|Clear|1 l|1.50 x|€ 16.00|€ 24.00", row(zebra, 1));

        settings("scannerType_preference", 2);
        ShoppingCartActivity keyboard = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        // Type 2 shows the keyboard field.
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.barcodeLayout).getVisibility());
        // The cart kept its rows across screens: 114.00 + 22.50 = 136.50.
        add(keyboard, LENSES, "Pay € 136.50");
        assertEquals("3 Products", text(keyboard, R.id.tvProductsNumber)); // 1 + 1.5 (as a whole number) + 1
    }

    // job 3: plus, minus, the quantity dialog; product info; manual discounts (fixed, and the discount dialog); delete
    @Test
    public void rowsChangeQuantityShowInfoTakeManualDiscountsAndAreDeleted() {
        settings("scannerType_preference", 2);
        MainActivity main = TestSupport.signIn(server);
        add(main, FRAME, "Pay € 90.00");
        add(main, LENSES, "Pay € 112.50");

        tapRow(main, 0); // open the frame's buttons
        // While a row's buttons are open, pay is disabled.
        assertFalse(payButton(main).isEnabled());
        // Plus, plus, minus makes 1 + 1 + 1 - 1 = 2.
        rowButton(main, R.id.btPlus).performClick();
        rowButton(main, R.id.btPlus).performClick();
        rowButton(main, R.id.btMinus).performClick();
        // The quantity dialog then sets the quantity outright, replacing the 2.
        rowButton(main, R.id.btQuantity).performClick();
        enter("3");
        tapRow(main, 0); // close: the cart is priced again
        // 3 x 90.00 = 270.00, plus 22.50 for the lenses gives 292.50.
        waitForPay(main, "Pay € 292.50");
        assertTrue(row(main, 0).endsWith("|3 x|€ 90.00|€ 270.00"));

        tapRow(main, 0);
        // The discount button lists the two discounts to choose from.
        rowButton(main, R.id.btDiscount).performClick();
        choose(Arrays.asList("Loyal customer 10%", "Manager discount"), "Loyal customer 10%");
        // 10% off the frame: 270.00 - 27.00 = 243.00, total 243.00 + 22.50 = 265.50.
        waitForPay(main, "Pay € 265.50");
        assertTrue(row(main, 0).endsWith("|3 x|€ 90.00|€ 243.00"));

        tapRow(main, 1);
        rowButton(main, R.id.btDiscount).performClick();
        // The manual discount opens a second dialog for the lenses.
        choose(Arrays.asList("Loyal customer 10%", "Manager discount"), "Manager discount");
        AlertDialog discount = (AlertDialog) TestSupport.latestDialog();
        // The dialog names the row's product.
        assertEquals("Daily lenses 30 pack", discount.<TextView>findViewById(R.id.tvProductName).getText().toString());
        discount.<EditText>findViewById(R.id.etDiscountPercentage).setText("20");
        // 20 percent fills the price field with 25.00 - 5.00 = 20.00, from the list price rather
        // than the promoted 22.50.
        assertEquals("20.00", discount.<EditText>findViewById(R.id.etPrice).getText().toString());
        discount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Total 243.00 + 20.00 = 263.00.
        waitForPay(main, "Pay € 263.00");
        ShoppingCartItem lenses = State.Instance.shoppingCart.cartItems.get(1);
        // Net 20.0, discount 5.0, stored as a 20% row discount effect. canApplyPromotions is
        // false, so the row no longer gets the 10% promotion.
        assertEquals("20.0 5.0 20.0 false", lenses.netRowValue + " " + lenses.discountValue + " " + lenses.effects.get(0).RowDiscountPercent
                + " " + lenses.canApplyPromotions);

        tapRow(main, 1);
        // The info button starts product details with the cart item as a Serializable extra.
        rowButton(main, R.id.btInfo).performClick();
        // next pops application-wide started intents until it finds the product details one.
        ShoppingCartItem shown = (ShoppingCartItem) next(ProductDetailsActivity.class).getSerializableExtra("ShoppingCartItem");
        assertEquals("Daily lenses 30 pack 22.5", shown.barcodeInfo.Name + " " + shown.netRowValue); // as sold alone
        // Tapping the row again closes its buttons.
        tapRow(main, 1);

        // Deleting the frame leaves the lenses only: 20.00.
        deleteRow(main, 0);
        waitForPay(main, "Pay € 20.00");
        // Deleting leaves a single item in the cart.
        assertEquals(1, State.Instance.shoppingCart.cartItems.size());
    }

    // job 4: the customer from the contacts screen, its card, remove it; a fiscal code typed; the lottery code scanned
    @Test
    public void customerIsChosenShownRemovedOrGivenAsFiscalCodeAndTheLotteryCodeIsScanned() {
        // The seeded store 1 gets a lottery starting date, which turns the lottery field on.
        server.data.first("Stores", s -> s.get("StoreId").getAsInt() == 1).getAsJsonObject("StoreSetup").addProperty("LotteryStartingDate", "2021-01-01T00:00:00");
        settings("scannerType_preference", 2);
        MainActivity main = TestSupport.signIn(server);
        // With no contact the field shows the placeholder text.
        assertEquals("No contact selected", text(main, R.id.tvContact));

        // With no contact set, btContact opens the contacts chooser for a result.
        main.findViewById(R.id.btContact).performClick();
        ActivityController<ContactsActivity> chooser = forResult(ContactsActivity.class, main);
        // A search intent delivered through newIntent between pause and resume runs the query as a
        // search would.
        chooser.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Giulia Neri")).resume();
        ListView found = chooser.get().findViewById(R.id.lvContacts);
        // The click below uses a child view, so the wait covers both the adapter count and the
        // laid-out child.
        TestSupport.waitFor(() -> found.getCount() == 1 && found.getChildCount() == 1);
        // Picking the contact finishes the chooser with it as result.
        found.performItemClick(found.getChildAt(0), 0, 0);
        back(main, chooser.get());
        // back delivered the contact; the field shows its name.
        assertEquals("Giulia Neri", text(main, R.id.tvContact));

        main.findViewById(R.id.btContact).performClick(); // the contact's card
        // With a contact set, btContact opens its card, which loads the name asynchronously.
        Activity card = Robolectric.buildActivity(IndividualPersonDetailsActivity.class, next(IndividualPersonDetailsActivity.class)).setup().get();
        TestSupport.waitFor(() -> "Giulia Neri".equals(text(card, R.id.tvFullName)));
        // A long press asks to remove the contact.
        main.findViewById(R.id.btContact).performLongClick();
        // Removal clears the name on screen and the contact in State.Instance.
        press(AlertDialog.BUTTON_POSITIVE); // remove
        assertEquals("No contact selected", text(main, R.id.tvContact));
        assertEquals(null, State.Instance.contactForTransaction);

        type(main, "RSSLCU90A01F205P"); // a fiscal code no contact has: not created, kept as it is
        // An unknown fiscal code offers to create a contact.
        TestSupport.waitFor(() -> "Contact not found. Do you want to create it?".equals(message()));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining keeps the typed code as the contact text.
        assertEquals("RSSLCU90A01F205P", text(main, R.id.tvContact));
        type(main, GIULIA_FISCAL_CODE);
        // A known fiscal code loads that contact.
        TestSupport.waitFor(() -> "Giulia Neri".equals(text(main, R.id.tvContact)));
        // The fiscal code is kept for the transaction next to the contact.
        assertEquals(GIULIA_FISCAL_CODE, State.Instance.contactFiscalCodeForTransaction);

        // The lottery field shows its prompt until a code is set.
        assertEquals("Insert lottery code", text(main, R.id.tvLotteryCode));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvLotteryCode).getVisibility()); // the store's lottery has started
        // The first code has 7 characters and is refused; the second has 8 and is kept,
        // upper-cased.
        for (String code : new String[]{"AB12CD3", "ab12cd34"}) {
            main.findViewById(R.id.btScanLotteryCode).performClick();
            // Each pass opens a new scanner screen for a result from the main screen.
            ActivityController<BarcodeScannerActivity> scanner = forResult(BarcodeScannerActivity.class, main);
            ProductsTest.scan(scanner.get(), code);
            back(main, scanner.get());
        }
        // The refusal message from the 7-character code is the latest dialog.
        assertEquals("The lottery code must be 8 characters long.", message());
        // The 8-character code is stored upper-cased.
        assertEquals("AB12CD34", text(main, R.id.tvLotteryCode));
        // Clearing restores the prompt and hides the clear button.
        main.findViewById(R.id.btClearLotteryCode).performClick();
        assertEquals("Insert lottery code", text(main, R.id.tvLotteryCode));
        assertEquals(View.GONE, main.findViewById(R.id.btClearLotteryCode).getVisibility());
    }

    // job 5: health-insurance consent refused, gift card, card through the terminal (slip printed), cash with change;
    // the fiscal receipt printed, the sale saved and shown, a new empty cart
    @Test
    public void checkoutPaysPrintsSavesAndShowsTheTransaction() throws Exception {
        // The fiscal printer and the terminal's web service are both aimed at the server, and the
        // payment terminal is enabled with an id.
        settings("scannerType_preference", 2, "printerAddress_preference", server.address(), "enablePaymentTerminal_preference", true,
                "terminalWS_preference", server.address(), "terminalIp_preference", "127.0.0.1", "terminalId_preference", "50000001");
        MainActivity main = TestSupport.signIn(server);
        // The fiscal code sets the contact before the products are added.
        type(main, GIULIA_FISCAL_CODE);
        TestSupport.waitFor(() -> "Giulia Neri".equals(text(main, R.id.tvContact)));
        add(main, FRAME, "Pay € 90.00");
        add(main, LENSES, "Pay € 112.50");

        payButton(main).performClick();
        // With this contact, pay first asks about sending data to health insurance.
        TestSupport.waitFor(() -> "Do you want to send the data to the health insurance?".equals(message()));
        press(AlertDialog.BUTTON_NEGATIVE); // the customer opposes: an Italian store prints the trailer that says so
        // The refusal is followed by the payment screen, started for a result.
        ActivityController<PaymentActivity> payment = forResult(PaymentActivity.class, main);
        // The payment screen shows the cart's total of 112.50.
        assertEquals("Total: € 112.50", text(payment.get(), R.id.tvTotalValue));

        // The payment screen starts the add-payment screen on its own when it opens.
        AddPaymentActivity add = forResult(AddPaymentActivity.class, payment.get()).get();
        // Gift card opens the voucher screen.
        payWith(add, "Gift card");
        VoucherActivity voucher = forResult(VoucherActivity.class, add).get();
        // checkVoucher types the code, presses check and waits for the outcome.
        checkVoucher(voucher, "S8V0000001");
        // The checked voucher is worth 50.00.
        assertTrue(text(voucher, R.id.tmlVoucher).contains("Voucher S8V0000001: EUR 50.00"));
        voucher.findViewById(R.id.btUseVoucher).performClick();
        // The voucher's result goes to add-payment, and add-payment's result goes to the payment
        // screen.
        back(add, voucher);
        back(payment.get(), add);
        // 112.50 - 50.00 = 62.50 left to pay.
        assertEquals("To pay: € 62.50", text(payment.get(), R.id.tvRemainingToPay));

        add = addPayment(payment.get());
        // 50.00 by card through the terminal.
        add.<EditText>findViewById(R.id.etPaidValue).setText("50");
        payWith(add, "Card (terminal)");
        back(payment.get(), add);
        add = addPayment(payment.get());
        // 20.00 in cash.
        add.<EditText>findViewById(R.id.etPaidValue).setText("20");
        payWith(add, "Cash");
        back(payment.get(), add);
        // Paid 50.00 + 50.00 + 20.00 = 120.00 against 112.50, so change is 7.50.
        assertEquals("Change: € 7.50", text(payment.get(), R.id.tvRemainingToPay));
        // The card payment appears under the card scheme's name, not under the payment type
        // chosen.
        assertEquals(Arrays.asList("Gift voucher € 50.00", "Visa € 50.00", "Cash € 20.00"), payments(payment.get()));
        // Print receipt finishes the payment screen. Its result makes the main screen print and
        // save the sale.
        payment.get().findViewById(R.id.btPrintReceipt).performClick();
        back(main, payment.get());

        // The main screen then starts the status screen.
        Intent saved = next(TransactionStatusActivity.class);
        TransactionStatusActivity status = Robolectric.buildActivity(TransactionStatusActivity.class, saved).setup().get();
        // The status screen's fields fill asynchronously.
        TestSupport.waitFor(() -> !text(status, R.id.tvReceiptNumber).isEmpty());
        // Receipt number 1, total, fiscal printer serial with its Z number, and contact.
        assertEquals("Fiscal receipt printed|1|€ 112.50|99MEX500001 - Z 5001|Giulia Neri", String.join("|", text(status, R.id.tvStatus),
                text(status, R.id.tvReceiptNumber), text(status, R.id.tvTotal), text(status, R.id.tvFiscalPrinter), text(status, R.id.tvContact)));
        Launcher.screenshot(status, "sales-transaction-status");
        // Skip closes the status screen.
        status.findViewById(R.id.btSkip).performClick();
        assertTrue(status.isFinishing());
        TransactionStatusActivity fromReceipt = Robolectric.buildActivity(TransactionStatusActivity.class,
                new Intent(saved).putExtra("IsSkipButtonVisible", false)).setup().get(); // as the receipt's details open it
        // With IsSkipButtonVisible false, the skip button is hidden.
        assertEquals(View.GONE, fromReceipt.findViewById(R.id.btSkip).getVisibility());
        // After the sale the main screen shows an empty cart and no contact.
        assertEquals("Pay € 0.00|No contact selected", payButton(main).getText() + "|" + text(main, R.id.tvContact));

        // The last saved receipt is the one the status screen was opened for.
        JsonObject receipt = last("Receipts");
        assertEquals(saved.getStringExtra("ReceiptId"), receipt.get("ReceiptId").getAsString());
        // Number and fiscal number 1, total 112.5, sign 1 for a sale, health insurance refused,
        // the fiscal code, the receipt barcode, and three payment rows for voucher, card and cash.
        assertEquals("1 1 112.5 1 false NREGLI85M41F205D T001001000001 3", receipt.get("ReceiptNumber") + " " + receipt.get("ReceiptFiscalNumber")
                + " " + receipt.get("TotalAmount") + " " + receipt.get("TransactionSign") + " " + receipt.get("AllowSendToHealthInsurance")
                + " " + receipt.get("FiscalCode").getAsString() + " " + receipt.get("ReceiptBarcode").getAsString() + " " + server.data.rows("ReceiptPayments", p -> p.get("ReceiptId").equals(receipt.get("ReceiptId"))).size());
        // The voucher is used up: its amount drops to 0.0, with status 3.
        assertEquals("0.0 3", voucherRow("S8V0000001").get("Amount") + " " + voucherRow("S8V0000001").get("Status"));
        // printed keeps the fiscal document's trimmed, non-empty lines.
        List<String> printed = printed(last("FiscalPrinterDocuments"));
        // The lines include each row, the lenses' 10% as -2.50, the receipt barcode, register and
        // fiscal number, and the refusal trailer.
        assertTrue(printed.toString(), printed.containsAll(Arrays.asList("Frame Brera 50  1.00 x 90.00", "(DM) Daily lenses 30 pack  1.00 x 25.00", "10.00%  -2.50",
                "[CODE39 T001001000001]", "Tr. 1 / Register 1", "FISCAL RECEIPT 5001-0001  99MEX500001", "Il paziente si oppone alla")));
        assertTrue(server.data.table("FiscalPrinterDocuments").toString().contains("STAN 005001")); // the card slip
    }

    // job 6: a returned row makes a credit note: refunded with a credit-note voucher, created, printed and activated
    @Test
    public void refundPaysWithACreditNoteVoucherPrintedAndSaved() {
        // The fiscal printer is aimed at the server.
        settings("scannerType_preference", 2, "printerAddress_preference", server.address());
        MainActivity main = TestSupport.signIn(server);
        add(main, FRAME, "Pay € 90.00");
        tapRow(main, 0);
        // Minus on a row at 1 moves it to -1, a return.
        rowButton(main, R.id.btMinus).performClick();
        tapRow(main, 0);
        // A negative total relabels the pay button as Return.
        waitForPay(main, "Return € -90.00");
        // The row shows the negative quantity and row price.
        assertTrue(row(main, 0).endsWith("|-1 x|€ 90.00|€ -90.00"));

        // Pay on a return opens the payment screen directly; there is no health-insurance question
        // here.
        payButton(main).performClick();
        ActivityController<PaymentActivity> payment = forResult(PaymentActivity.class, main);
        // The payment screen adds one payment itself.
        TestSupport.waitFor(() -> payments(payment.get()).size() == 1);
        // The refund is a single return voucher for the full 90.00.
        assertEquals(Arrays.asList("Return voucher € 90.00"), payments(payment.get()));
        payment.get().findViewById(R.id.btPrintReceipt).performClick();
        back(main, payment.get());
        // The saved return starts the status screen.
        next(TransactionStatusActivity.class);

        JsonObject receipt = last("Receipts");
        // The voucher is found by the code stored on the last payment row.
        JsonObject voucher = voucherRow(last("ReceiptPayments").get("VoucherCode").getAsString());
        // Sign -1, credit note number 1, total 90.0. The refund voucher is created with status 2
        // and amount 90.0.
        assertEquals("-1 1 90.0 2 90.0", receipt.get("TransactionSign") + " " + receipt.get("CreditNoteNumber") + " " + receipt.get("TotalAmount")
                + " " + voucher.get("Status") + " " + voucher.get("Amount"));
        JsonObject movement = last("Movements");
        // The movement keeps the negative quantity and value.
        assertEquals("-1.0 -90.0", movement.get("Quantity") + " " + movement.get("NetRowValueVatIncluded"));
        // The second-to-last document is the return slip.
        assertTrue(printed(last("FiscalPrinterDocuments", 1)).containsAll(Arrays.asList("PRATICA DI RESO 1", "REFUND Frame Brera 50  1.00 x 90.00")));
        // The last document prints the voucher's code as a barcode.
        assertTrue(printed(last("FiscalPrinterDocuments")).contains("[CODE39 " + voucher.get("VoucherCode").getAsString() + "]"));
    }

    // job 7: invoice mode: a contact is asked for, completed when it misses what an invoice needs; the invoice is made
    @Test
    public void invoiceModeAsksForAValidContactThenMakesTheInvoice() {
        // Fiscal document type 1 puts the cart in invoice mode.
        settings("scannerType_preference", 2, "fiscalDocumentType_preference", 1);
        MainActivity main = TestSupport.signIn(server);
        add(main, FRAME, "Pay € 90.00");

        payButton(main).performClick();
        // Without a contact, pay asks for one first.
        assertEquals("Select a contact", message());
        // OK starts the contacts screen for a result.
        press(AlertDialog.BUTTON_POSITIVE);
        // The chooser is asked to return a contact and to check that the contact can be invoiced.
        ShadowActivity.IntentForResult contacts = startedForResult(main, ContactsActivity.class);
        assertTrue(contacts.intent.getBooleanExtra("ShouldReturnContact", false)
                && contacts.intent.getBooleanExtra("ShouldCheckIfContactIsValidForInvoicing", false)); // (the user goes back)

        type(main, "BNCMRC75C12F205S"); // Marco Bianco's fiscal code: a contact without an address
        TestSupport.waitFor(() -> "Marco Bianco".equals(text(main, R.id.tvContact)));
        // This contact is missing data an invoice needs, so pay stops with a message.
        payButton(main).performClick();
        assertEquals("The contact is missing some information.", message());
        // OK opens the contact's edit screen for a result.
        press(AlertDialog.BUTTON_POSITIVE);
        ActivityController<IndividualPersonEditActivity> edit = forResult(IndividualPersonEditActivity.class, main);
        // The city is the field this contact lacks.
        edit.get().<EditText>findViewById(R.id.etCity).setText("Torino");
        // Saving finishes the edit screen with the updated contact.
        shadowOf(edit.get()).clickMenuItem(R.id.btSave);
        back(main, edit.get());
        // back delivered it, and the transaction's contact now has the city.
        assertEquals("Torino", State.Instance.contactForTransaction.City);

        // The contact is now complete, so pay opens the payment screen.
        payButton(main).performClick();
        ActivityController<PaymentActivity> payment = forResult(PaymentActivity.class, main);
        AddPaymentActivity add = forResult(AddPaymentActivity.class, payment.get()).get();
        // One cash payment covering the total.
        payWith(add, "Cash");
        back(payment.get(), add);
        // Print receipt finishes the payment screen, and the main screen saves the sale.
        payment.get().findViewById(R.id.btPrintReceipt).performClick();
        back(main, payment.get());

        // In invoice mode the saved sale opens the invoice screen.
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, next(InvoiceActivity.class)).setup().get();
        // The invoice number loads asynchronously.
        TestSupport.waitFor(() -> !text(invoice, R.id.tvInvoiceNumber).isEmpty());
        // The expected number is the current year followed by /00001.
        String number = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()) + "/00001";
        assertEquals("Marco Bianco " + number, text(invoice, R.id.tvContact) + " " + text(invoice, R.id.tvInvoiceNumber));
        assertFalse(text(invoice, R.id.tvInvoiceDate).isEmpty());
        JsonObject receipt = last("Receipts");
        // The receipt stores the invoice number and the id of the invoiced contact.
        assertEquals(number + " 00000008-0000-4000-8000-00000000c002", receipt.get("InvoiceNumber").getAsString() + " " + receipt.get("InvoiceContactId").getAsString());
        // The cart is empty again after the invoice.
        assertEquals("Pay € 0.00", payButton(main).getText().toString());
    }

    // job 8: the menu's label printing: an empty cart and an unset label printer are told; then the labels screen opens
    @Test
    public void printLabelsMenuOpensTheLabelsScreen() {
        settings("scannerType_preference", 2);
        MainActivity main = TestSupport.signIn(server);
        // The options menu's items are driven directly.
        Menu menu = shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_print_labels, 0);
        // An empty cart is refused with a message.
        assertEquals("The shopping cart is empty.", message());
        add(main, FRAME, "Pay € 90.00");
        menu.performIdentifierAction(R.id.menu_print_labels, 0);
        // With a product in the cart, an unset label printer is refused next.
        assertEquals("The label printer is not set.", message());
        // Enabling the label printer and setting its address lets the menu item go on.
        settings("enableLablePrinter_preference", true, "labelPrinterAddress_preference", "127.0.0.1");
        menu.performIdentifierAction(R.id.menu_print_labels, 0);
        // next waits for the labels screen's intent.
        next(LabelsActivity.class);
    }

    // checked mistakes: paying more than owed with a card-like type, paying less than the total, a used voucher,
    // a voucher check that fails, a voucher already added (beside a payment with no voucher)
    @Test
    public void underpaidCartsCannotBePrintedAndUsedOrRepeatedVouchersAreRefused() {
        settings("scannerType_preference", 2);
        MainActivity main = TestSupport.signIn(server);
        add(main, FRAME, "Pay € 90.00");
        payButton(main).performClick();
        ActivityController<PaymentActivity> payment = forResult(PaymentActivity.class, main);
        AddPaymentActivity add = forResult(AddPaymentActivity.class, payment.get()).get();
        // A cheque of 100.00 against 90.00 owed.
        add.<EditText>findViewById(R.id.etPaidValue).setText("100");
        payWith(add, "Cheque");
        // Payment types that can't give change refuse amounts above what is owed; the message
        // names the amount and the type.
        assertEquals("The amount is bigger than the value to pay (€ 90.00) for Cheque.", message());
        // The screen stays open, so the amount can be lowered and the same type tried again.
        add.<EditText>findViewById(R.id.etPaidValue).setText("20");
        payWith(add, "Cheque");
        back(payment.get(), add);
        // 90.00 - 20.00 = 70.00 left.
        assertEquals("To pay: € 70.00", text(payment.get(), R.id.tvRemainingToPay));
        // Print stays disabled while anything is left to pay.
        assertFalse(payment.get().findViewById(R.id.btPrintReceipt).isEnabled());

        add = addPayment(payment.get());
        payWith(add, "Gift card");
        VoucherActivity voucher = forResult(VoucherActivity.class, add).get();
        // A used voucher is refused with a message.
        assertEquals("Voucher S8V0000002 has already been used.", checkVoucher(voucher, "S8V0000002"));
        // The refused voucher cannot be used.
        assertFalse(voucher.findViewById(R.id.btUseVoucher).isEnabled());
        String dataSource = Settings.Instance.dataSource; // a check that fails tells why, not that it was used
        // With the data source unreachable, the check itself fails.
        Settings.Instance.dataSource = "127.0.0.1:1";
        String told = checkVoucher(voucher, "S8V0000001");
        // The message must say the check was refused.
        assertTrue(told, told.contains("refused"));
        // Restored, so the next check succeeds.
        Settings.Instance.dataSource = dataSource;
        checkVoucher(voucher, "S8V0000001");
        // Using the 50.00 voucher.
        voucher.findViewById(R.id.btUseVoucher).performClick();
        back(add, voucher);
        back(payment.get(), add);
        // 70.00 - 50.00 = 20.00.
        assertEquals("To pay: € 20.00", text(payment.get(), R.id.tvRemainingToPay));

        add = addPayment(payment.get()); // the same voucher again (the cheque has none)
        // The same voucher is checked again on a new add-payment screen.
        payWith(add, "Gift card");
        VoucherActivity again = forResult(VoucherActivity.class, add).get();
        checkVoucher(again, "S8V0000001");
        again.findViewById(R.id.btUseVoucher).performClick();
        // Using it again is refused, since a payment already carries that code.
        assertEquals("The voucher is already added.", message());
        // The voucher screen stays open after the refusal.
        assertFalse(again.isFinishing());
    }

    // the credit-note save retry: a failed save is retried with the same quantities; sales and returns don't mix
    @Test
    public void creditNoteSaveRetrySendsTheSameQuantitiesAndMixedCartsAreRefused() {
        settings("scannerType_preference", 2);
        MainActivity main = TestSupport.signIn(server);
        add(main, FRAME, "Pay € 90.00");
        add(main, LENSES, "Pay € 112.50");
        tapRow(main, 1);
        // Minus on the lenses moves them to -1 x 22.50.
        rowButton(main, R.id.btMinus).performClick();
        tapRow(main, 1);
        // 90.00 - 22.50 = 67.50, with a sale and a return in one cart.
        waitForPay(main, "Pay € 67.50");
        payButton(main).performClick();
        // Pay refuses a cart that mixes sales and returns.
        assertEquals("Sales and returns cannot be mixed in one transaction.", message());

        // Deleting the frame leaves the return alone.
        deleteRow(main, 0);
        // A cart holding only the return shows -22.50 on the Return button.
        waitForPay(main, "Return € -22.50");
        payButton(main).performClick();
        ActivityController<PaymentActivity> payment = forResult(PaymentActivity.class, main);
        // The payment screen adds the return voucher itself.
        TestSupport.waitFor(() -> payments(payment.get()).size() == 1);
        payment.get().findViewById(R.id.btPrintReceipt).performClick();
        String dataSource = Settings.Instance.dataSource;
        // The data source is changed after print is pressed but before back delivers the result
        // that triggers the save.
        Settings.Instance.dataSource = "127.0.0.1:1"; // the back office can't be reached while the sale is saved
        back(main, payment.get());
        // The failed save asks whether to retry.
        TestSupport.waitFor(() -> "The transaction was not saved.".equals(message()));
        // Restored before the retry, so the retry can reach the server.
        Settings.Instance.dataSource = dataSource;
        // OK retries the save.
        press(AlertDialog.BUTTON_POSITIVE); // retry
        next(TransactionStatusActivity.class);
        JsonObject movement = last("Movements");
        // The retried save keeps quantity -1, value -22.5 and sign -1.
        assertEquals("-1.0 -22.5 -1", movement.get("Quantity") + " " + movement.get("NetRowValueVatIncluded") + " " + last("Receipts").get("TransactionSign"));
    }

    // the cart's totals count each row's quantity: the gross value, and a manual discount's row value (as the app
    // prices it when the back office can't price the cart again)
    @Test
    public void cartTotalsAndManualDiscountsCountTheRowsQuantity() {
        settings("scannerType_preference", 2);
        MainActivity main = TestSupport.signIn(server);
        add(main, LENSES, "Pay € 22.50");
        tapRow(main, 0);
        rowButton(main, R.id.btQuantity).performClick();
        // The quantity dialog sets 3.
        enter("3");
        tapRow(main, 0);
        // 3 x 22.50 = 67.50.
        waitForPay(main, "Pay € 67.50");
        // Gross 3 x 25.00 = 75.00, net 67.50.
        assertEquals("75.0 67.5", State.Instance.shoppingCart.grossValue + " " + State.Instance.shoppingCart.netValue);

        // The data source is left unreachable from here to the end of the test, so the discount is
        // priced by the app.
        Settings.Instance.dataSource = "127.0.0.1:1";
        tapRow(main, 0);
        rowButton(main, R.id.btDiscount).performClick();
        choose(Arrays.asList("Loyal customer 10%", "Manager discount"), "Manager discount");
        AlertDialog discount = (AlertDialog) TestSupport.latestDialog();
        discount.<EditText>findViewById(R.id.etDiscountPercentage).setText("20");
        // Cleared so the wait below sees the toast that follows this discount.
        ShadowToast.reset();
        discount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failed repricing request ends in a toast.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // 20% of the 75.00 gross value: discount 15.00, net 60.00. Both count quantity 3.
        assertEquals("60.0 15.0", State.Instance.shoppingCart.cartItems.get(0).netRowValue + " " + State.Instance.shoppingCart.cartItems.get(0).discountValue);
    }

    // ---- helpers

    static Button payButton(Activity cart) {
        // The cart's pay button; its text carries the total.
        return cart.findViewById(R.id.btPayment);
    }

    /** Types the product's barcode in the cart's keyboard field; the cart is priced. */
    static void add(Activity cart, String barcode, String pay) {
        // Types the barcode, then waits until the repriced total shows.
        type(cart, barcode);
        waitForPay(cart, pay);
    }

    static void waitForPay(Activity cart, String pay) {
        // Polls until the pay button reads exactly the given label. Negative totals read "Return"
        // instead of "Pay".
        TestSupport.waitFor(() -> payButton(cart).getText().toString().equals(pay));
    }

    /** Types the barcode in the cart's keyboard field and presses enter. */
    static void type(Activity cart, String barcode) {
        // The keyboard barcode field shown for scanner type 2.
        EditText field = cart.findViewById(R.id.barcode);
        field.setText(barcode);
        // A down and an up enter event, as a keyboard sends them; the field's listener reacts to
        // enter.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    static void layout() {
        // 100 ms of looper time lets posted work and layout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The cart row of group position (the rows on screen, in order). */
    static View rowView(Activity cart, int group) {
        // Rows are counted only if they hold a product name view, so the open row's button rows
        // are skipped. group is the index among those rows on screen.
        layout();
        ExpandableListView list = cart.findViewById(R.id.lvShoppingCart);
        int seen = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.tvProductName) != null && seen++ == group) return child;
        }
        // Only rows on screen are searched.
        throw new AssertionError("no row " + group);
    }

    static String row(Activity cart, int group) {
        View row = rowView(cart, group);
        List<String> texts = new ArrayList<>();
        // Seven texts per row, in a fixed order.
        for (int id : new int[]{R.id.tvProductName, R.id.tvProductCode, R.id.tvProductColor, R.id.tvProductSize, R.id.tvQuantity, R.id.tvUnitPrice, R.id.tvRowPrice})
            texts.add(row.<TextView>findViewById(id).getText().toString());
        return String.join("|", texts);
    }

    /** Taps a row: it opens (or closes) its buttons. */
    static void tapRow(Activity cart, int group) {
        // getPositionForView gives the flat position the click needs; the group index is passed as
        // the id.
        ExpandableListView list = cart.findViewById(R.id.lvShoppingCart);
        View row = rowView(cart, group);
        list.performItemClick(row, list.getPositionForView(row), group);
        // Lets the opened or closed buttons lay out.
        layout();
    }

    /** A long press on a row shows its delete button, which is tapped. */
    static void deleteRow(Activity cart, int group) {
        ExpandableListView list = cart.findViewById(R.id.lvShoppingCart);
        // Calls the long-click listener directly, with the group index as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(cart, group), group, group);
        // The row view is fetched again after the long press, so the delete button is found in the
        // current layout.
        rowView(cart, group).findViewById(R.id.btDelete).performClick();
    }

    /** A button of the open row. */
    static View rowButton(Activity cart, int id) {
        // The first child holding a view with that id is taken as the open row.
        layout();
        ExpandableListView list = cart.findViewById(R.id.lvShoppingCart);
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(id);
            if (button != null) return button;
        }
        throw new AssertionError("no open row");
    }

    static void choose(List<String> expected, String choice) {
        // The list of the latest alert dialog.
        ListView list = ((AlertDialog) TestSupport.latestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
        // The offered items must equal `expected`, in order.
        assertEquals(expected, items);
        // Clicks the index of `choice` within `expected`.
        list.performItemClick(null, expected.indexOf(choice), 0);
    }

    /** Types in the input dialog on screen and taps OK. */
    static void enter(String input) {
        // Waits for the input dialog before typing.
        TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AlertDialog);
        // Types into the dialog's editText field.
        TestSupport.latestDialog().<EditText>findViewById(R.id.editText).setText(input);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The add button of the payments screen: the add-payment screen. */
    static AddPaymentActivity addPayment(PaymentActivity payment) {
        // The floating button starts add-payment for a result from the payment screen.
        payment.findViewById(R.id.fabAddPayment).performClick();
        return forResult(AddPaymentActivity.class, payment).get();
    }

    /** Taps a button of the alert on screen. */
    static void press(int button) {
        ((AlertDialog) TestSupport.latestDialog()).getButton(button).performClick();
        // Lets the button's outcome lay out.
        layout();
    }

    static String message() {
        // Lets the latest dialog lay out before it is read.
        layout();
        // Returns null when the latest dialog is not an AlertDialog.
        if (!(TestSupport.latestDialog() instanceof AlertDialog)) return null;
        TextView message = TestSupport.latestDialog().findViewById(android.R.id.message);
        // Also returns null when the alert has no message view, such as a list dialog.
        return message == null ? null : message.getText().toString();
    }

    /** Taps the payment type's row on the add-payment screen. */
    static void payWith(Activity add, String paymentType) {
        // Only laid-out children of the recycler are searched.
        layout();
        RecyclerView types = add.findViewById(R.id.rvPaymentTypes);
        for (int i = 0; i < types.getChildCount(); i++) {
            TextView name = types.getChildAt(i).findViewById(R.id.tvPaymentType);
            if (name.getText().toString().equals(paymentType)) {
                types.getChildAt(i).performClick();
                return;
            }
        }
        // A type missing from the screen fails the test.
        throw new AssertionError("no payment type " + paymentType);
    }

    /**
     * Each added payment as its name and paid value.
     */
    static List<String> payments(Activity payment) {
        layout();
        RecyclerView added = payment.findViewById(R.id.rvAddedPayments);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < added.getChildCount(); i++)
            rows.add(text(added.getChildAt(i), R.id.tvPaymentName) + " " + text(added.getChildAt(i), R.id.tvPaidValue));
        return rows;
    }

    /** Types the code on the voucher screen and checks it; gives the alert's message, if any. */
    static String checkVoucher(VoucherActivity voucher, String code) {
        // The previous dialog is dismissed, so the wait below sees only a dialog from this check.
        if (TestSupport.latestDialog() != null) TestSupport.latestDialog().dismiss();
        voucher.<TextView>findViewById(R.id.tvVoucherCode).setText(code);
        voucher.findViewById(R.id.btCheckBarcode).performClick();
        // The check ends either with use enabled or with an alert.
        TestSupport.waitFor(() -> voucher.findViewById(R.id.btUseVoucher).isEnabled() || TestSupport.latestDialog() != null);
        // Gives null when the check succeeded without an alert.
        return message();
    }

    /** The screen finished: its result goes back to the caller. */
    static void back(Activity caller, Activity screen) {
        // Waits until the screen has finished before reading its result.
        TestSupport.waitFor(screen::isFinishing);
        // The result code and result intent go to the caller as they would in onActivityResult.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        layout();
    }

    static ShadowActivity.IntentForResult startedForResult(Activity caller, Class<? extends Activity> type) {
        // A one-slot array lets the lambda keep the last popped record.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each poll pops one for-result intent, and records for other screens are dropped. It
        // stops at the first intent for the type.
        TestSupport.waitFor(() -> (started[0] = shadowOf(caller).getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** The screen the caller started for a result, started with the caller as its caller. */
    static <T extends Activity> ActivityController<T> forResult(Class<T> type, Activity caller) {
        // Builds the screen from the intent the caller started for a result.
        ActivityController<T> controller = Robolectric.buildActivity(type, startedForResult(caller, type).intent);
        // The calling activity is set before setup, so the screen sees its caller while it is
        // created.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        // setup runs the create, start and resume steps and returns the controller.
        return controller.setup();
    }

    static Intent next(Class<? extends Activity> type) {
        // Same popping as startedForResult, but over intents the application started without a
        // result; other screens' intents are dropped.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && type.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    static String text(Activity screen, int id) {
        // Searches the whole window, dialogs excluded.
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        // Text of a TextView found by id below the given view.
        return view.<TextView>findViewById(id).getText().toString();
    }

    JsonObject last(String table) {
        // The newest row of the table.
        return last(table, 0);
    }

    JsonObject last(String table, int before) {
        // `before` counts back from the last row: 0 is the last row, 1 the one before it.
        return server.data.table(table).get(server.data.table(table).size() - 1 - before).getAsJsonObject();
    }

    JsonObject voucherRow(String code) {
        // The first voucher row with that code.
        return server.data.first("Vouchers", v -> v.get("VoucherCode").getAsString().equals(code));
    }

    static List<String> printed(JsonObject document) {
        List<String> lines = new ArrayList<>();
        // Lines are trimmed and blank ones dropped, so containsAll compares without padding.
        for (JsonElement line : document.getAsJsonArray("Lines"))
            if (!line.getAsString().trim().isEmpty()) lines.add(line.getAsString().trim());
        return lines;
    }

    /** Stores device settings (key, value, ...) as the settings screen does, and reloads them. */
    static void settings(Object... keysAndValues) {
        // The same default preferences file the settings screen writes.
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Arguments come as key, value pairs.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Integers and booleans are stored as such; anything else is cast to String.
            if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, (String) value);
        }
        // commit writes synchronously, before loadSettings reads.
        editor.commit();
        // Reloads Settings.Instance so screens built afterward see the new values.
        Settings.Instance.loadSettings(RuntimeEnvironment.getApplication());
    }
}
