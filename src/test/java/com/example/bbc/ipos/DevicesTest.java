/*
 * Robolectric tests drive the settings screen, the device search screen, the main activity and the
 * printer classes against a local back-office server, then check what that server recorded or what
 * the app wrote to its output files. A fresh server is started before each test and stopped after
 * it. Tests that need a signed-in app first write preferences through save, which also reloads
 * Settings, and then call TestSupport.signIn. Every asynchronous result (search rows, alerts,
 * print callbacks, payment answers, printer status) is stored in a one-element array or a view and
 * awaited by polling with TestSupport.waitFor. Fiscal documents are read back from the server's
 * FiscalPrinterDocuments table, and non-fiscal ones from numbered files in the printer output
 * directory.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.epson.epos2.printer.Printer;
import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.Payment;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PrinterStatus;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.VoucherGenerator;
import com.example.bbc.dataModels.VoucherInfo;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.activities.DeviceDiscoverActivity;
import com.example.bbc.ipos.activities.LoginActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.SettingsActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.printers.EpsonFiscalPrinter;
import com.example.bbc.printers.EpsonNonFiscalPrinter;
import com.example.bbc.printers.ZebraLabelPrinter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printers, payment terminal and device search, against the stand-in devices of the stand-in back office. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Always the running server: the first test replaces it, and stopServer stops whichever
     * instance the field holds at the end.
     */
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test gives each test fresh tables; tests reach it through
        // server.address() instead of assuming a port.
        server = BackOfficeServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Job 1: "search printer" (non-fiscal mode) and "search label printer" return the chosen device to the settings.
    @Test
    public void searchPrinterAndLabelPrinterFillTheSettings() throws Exception {
        server.stop(); // the label printer where a search looks for it: this machine, port 9100
        // The old instance is stopped before the new one starts, and the field is reassigned so
        // that stopServer shuts down the new one.
        server = BackOfficeServer.start(0, ZebraLabelPrinter.DEFAULT_PORT);
        save(preferences().putInt("printerType_preference", 1).putBoolean("enableLablePrinter_preference", true)); // no label printer saved
        // This is reached through the login screen without signing in, so the settings screen
        // shows the preferences just saved.
        Activity settings = openAdminSettings();

        settings.findViewById(R.id.btSearchPrinter).performClick();
        // The printer search returns the address with its TCP: prefix, and the settings screen
        // derives the series from the chosen device.
        DeviceDiscoverActivity search = chooseFirstFound(settings, "PRINTER", "TM-m30 (stand-in)", "TCP:127.0.0.1");
        assertEquals("TCP:127.0.0.1", this.<EditText>view(settings, R.id.etPrinterAddress).getText().toString());
        assertEquals("TM-m30 Series", this.<Spinner>view(settings, R.id.spPrinterSeries).getSelectedItem());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        settings.findViewById(R.id.btSearchLabelPrinter).performClick();
        // Unlike the printer search, the label search shows and returns the bare address without a
        // prefix.
        chooseFirstFound(settings, "LABEL_PRINTER", "Label Printer 0", "127.0.0.1");
        assertEquals("127.0.0.1", this.<EditText>view(settings, R.id.etLabelPrinterAddress).getText().toString());
    }

    // Job 2: the test buttons of the printer (fiscal and non-fiscal), the payment terminal and the label printer.
    @Test
    public void testButtonsReachEachDevice() {
        Activity settings = openAdminSettings();
        // In the default fiscal mode the printer address is the server itself. Port 1 on this
        // machine is expected to refuse the connection, and the alert must carry that reason.
        this.<EditText>view(settings, R.id.etPrinterAddress).setText(server.address());
        assertEquals("Connection established.", clickForAlert(settings, R.id.btTestPrinter));
        this.<EditText>view(settings, R.id.etPrinterAddress).setText("127.0.0.1:1");
        assertTrue(clickForAlert(settings, R.id.btTestPrinter).contains("refused"));

        // In non-fiscal mode a bare IP is accepted, and the test button rewrites it with the TCP:
        // prefix, as the assertion after the click checks.
        settings.findViewById(R.id.rbNonFiscal).performClick();
        this.<EditText>view(settings, R.id.etPrinterAddress).setText("127.0.0.1");
        assertEquals("Connection established.", clickForAlert(settings, R.id.btTestPrinter));
        assertEquals("TCP:127.0.0.1", this.<EditText>view(settings, R.id.etPrinterAddress).getText().toString());

        // Terminal 50000001 is one the server knows and 50000009 is not, so the same button yields
        // a ready message and then an unknown-terminal message.
        settings.findViewById(R.id.swEnablePaymentTerminal).performClick();
        this.<EditText>view(settings, R.id.etTerminalWS).setText(server.address());
        this.<EditText>view(settings, R.id.etTerminalIp).setText("127.0.0.1");
        this.<EditText>view(settings, R.id.etTerminalId).setText("50000001");
        assertEquals("Terminal 50000001 at 127.0.0.1: ready", clickForAlert(settings, R.id.btTestTerminal));
        this.<EditText>view(settings, R.id.etTerminalId).setText("50000009");
        assertEquals("Unknown payment terminal 50000009", clickForAlert(settings, R.id.btTestTerminal));

        settings.findViewById(R.id.swEnableLabelPrinter).performClick();
        this.<EditText>view(settings, R.id.etLabelPrinterAddress).setText("127.0.0.1");
        // The port is taken from the server because this test's server was started only with port
        // 0.
        this.<EditText>view(settings, R.id.etLabelPrinterPort).setText(String.valueOf(server.labelPrinterPort()));
        assertEquals("Connection established.", clickForAlert(settings, R.id.btTestLabelPrinter));
    }

    // Job 3: signing in creates the fiscal printer and reads its serial number; saving the non-fiscal type swaps it.
    @Test
    public void initPrinterFollowsThePrinterTypeAndReadsTheSerialNumber() {
        // Printer type 0 makes sign-in create the fiscal printer class at the server's address.
        save(preferences().putString("printerAddress_preference", server.address()).putInt("printerType_preference", 0));
        MainActivity main = TestSupport.signIn(server);
        assertTrue(Settings.Instance.printer instanceof EpsonFiscalPrinter);
        // The serial number arrives after sign-in returns, so the test polls until State holds it.
        TestSupport.waitFor(() -> State.Instance.fiscalPrinterSN != null);
        assertEquals("99MEX500001", State.Instance.fiscalPrinterSN);

        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        // The drawer is opened and closed without animation, and idling the main looper runs the
        // pending UI work so the settings views exist before the lookups below.
        drawer.openDrawer(Gravity.START, false);
        main.onNavigationItemSelected(main.<NavigationView>findViewById(R.id.navigationView).getMenu().findItem(R.id.settings));
        drawer.closeDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rbNonFiscal).performClick();
        this.<EditText>view(main, R.id.etPrinterAddress).setText("127.0.0.1");
        // Saving from the menu rebuilds Settings.Instance.printer from the chosen type, replacing
        // the fiscal instance with a non-fiscal one.
        shadowOf(main).clickMenuItem(R.id.btSave);
        assertTrue(Settings.Instance.printer instanceof EpsonNonFiscalPrinter);
        assertEquals("TCP:127.0.0.1", Settings.Instance.printerAddress);
    }

    // Job 4: a receipt, a refund, a voucher and the card-payment slips through each printer class.
    @Test
    public void printersPrintReceiptRefundVoucherAndCardSlips() throws Exception {
        save(preferences().putString("printerAddress_preference", server.address()).putInt("printerType_preference", 0));
        MainActivity main = TestSupport.signIn(server);
        // The fiscal instance is kept in a local, because the non-fiscal printer below is
        // constructed directly rather than through Settings.
        com.example.bbc.interfaces.Printer fiscal = Settings.Instance.printer;
        // The printers read these values: 12 appears as "Tr. 12", and the barcode is printed as
        // CODE39 by the fiscal class and as QR by the non-fiscal one.
        State.Instance.newTransactionNumber = 12;
        State.Instance.transactionBarcode = "5T00012";

        // After this first receipt the test expects fiscal number 1 and Z report 5001, which the
        // last printed line combines as 5001-0001 with the serial number.
        assertEquals("OK", print(l -> fiscal.printShoppingCartReceipt(main, cart(1), l)));
        assertEquals(Integer.valueOf(1), State.Instance.receiptFiscalNumber);
        assertEquals(Integer.valueOf(5001), State.Instance.zReportNumber);
        // Each product line is followed by its product code. The 2.00 quantity comes from adding
        // the cloth twice, and cash 130.00 is 120 + 2 × 5.
        assertEquals(Arrays.asList("Frame Aria 52  1.00 x 120.00", "5P5001", "Lens cloth  2.00 x 5.00", "5P5002", "[CODE39 5T00012]",
                "Cash  130.00", "Tr. 12 / Register 1", "Thank you!", "See you soon", "FISCAL RECEIPT 5001-0001  99MEX500001"),
                printed(lastDocuments(1).get(0)));
        // The credit note number appears in the refund heading, and the refund advances the fiscal
        // number from 1 to 2.
        State.Instance.newCreditNoteNumber = 3;
        assertEquals("OK", print(l -> fiscal.printShoppingCartRefund(main, cart(-1), l)));
        assertEquals(Integer.valueOf(2), State.Instance.receiptFiscalNumber);
        assertTrue(printed(lastDocuments(1).get(0)).containsAll(Arrays.asList("PRATICA DI RESO 3", "REFUND Frame Aria 52  1.00 x 120.00")));
        // The voucher goes out as a non-fiscal document, and because its generator has
        // PrintBarcode set, the voucher code is printed as a CODE39 barcode.
        assertEquals("OK", print(l -> fiscal.printVoucherNonFiscal(main, voucher(), null, l)));
        JsonObject voucher = lastDocuments(1).get(0);
        assertEquals("NonFiscal", voucher.get("Kind").getAsString());
        assertTrue(printed(voucher).contains("[CODE39 5V0000001]"));

        // The test expects 130.0 to be approved and 2000.0 to be declined. The same two answers
        // are reused for both printer classes.
        ElectronicPaymentResponse approved = pay(130.0);
        assertEquals("OK", print(l -> fiscal.printElectronicPaymentReceipt(main, approved, l)));
        List<String> slips = new ArrayList<>(printed(lastDocuments(2).get(0))); // the two copies are sent at once
        slips.addAll(printed(lastDocuments(2).get(1)));
        // The order of the two copies is not checked, only that together they carry both headings
        // and the payment details.
        assertTrue(slips.containsAll(Arrays.asList("CUSTOMER COPY", "STORE COPY", "PAN ************5005", "STAN 005001", "TRANSACTION APPROVED")));
        ElectronicPaymentResponse declined = pay(2000.0);
        assertEquals("OK", print(l -> fiscal.printElectronicPaymentError(main, declined, 2000.0, l)));
        assertTrue(printed(lastDocuments(1).get(0)).containsAll(Arrays.asList("PAYMENT NOT DONE", "DECLINED: OVER THE CARD LIMIT",
                "TML: 50000001", "PAN: ************5005", "STAN: 005002", "EUR 2000.0")));

        // This printer writes its jobs to files in the app's storage instead of to the server
        // table, so its results are read with lastReceiptFiles.
        EpsonNonFiscalPrinter nonFiscal = new EpsonNonFiscalPrinter(main, "TCP:127.0.0.1", 1);
        assertEquals("OK", print(l -> nonFiscal.printShoppingCartReceipt(main, cart(1), l)));
        String receipt = lastReceiptFiles(1).get(0);
        assertTrue(receipt, receipt.contains("Frame Aria 52") && receipt.contains("2.00 x 5.00") && receipt.contains("[QR 5T00012]")
                && receipt.contains("Optica Centro") && receipt.contains("Tr. 12 / Register 1"));
        assertEquals("ERROR Print not implemented yet.", print(l -> nonFiscal.printShoppingCartRefund(main, cart(-1), l)));
        assertEquals("ERROR Print not implemented yet.", print(l -> nonFiscal.printVoucherNonFiscal(main, voucher(), null, l)));
        assertEquals("OK", print(l -> nonFiscal.printElectronicPaymentReceipt(main, approved, l)));
        String slip = lastReceiptFiles(1).get(0); // both copies in one job, cut apart
        // (?s) lets the dot match newlines. The pattern requires the customer copy with the masked
        // PAN, a cut, then the store copy and a second cut, in that order.
        assertTrue(slip, slip.matches("(?s).*CUSTOMER COPY.*PAN \\*{12}5005.*cut.*STORE COPY.*cut.*"));
        assertEquals("OK", print(l -> nonFiscal.printElectronicPaymentError(main, declined, 2000.0, l)));
        assertTrue(lastReceiptFiles(1).get(0).contains("DECLINED: OVER THE CARD LIMIT"));
    }

    // The fiscal printer's own status rules: an open document makes printing fail; the idle check resets it, and an
    // open payment phase too.
    @Test
    public void fiscalPrinterWithAnOpenDocumentFailsToPrintUntilTheIdleCheckResetsIt() {
        save(preferences().putString("printerAddress_preference", server.address()).putInt("printerType_preference", 0));
        MainActivity main = TestSupport.signIn(server);
        State.Instance.transactionBarcode = "5T00013";
        // The status string is written directly into the server's first fiscal printer row, so the
        // next print sees the printer in that state.
        server.data.table("FiscalPrinters").get(0).getAsJsonObject().addProperty("Status", "00100");

        assertEquals("ERROR Error printing", print(l -> Settings.Instance.printer.printShoppingCartReceipt(main, cart(1), l)));
        // A failed print leaves the fiscal receipt number unset.
        assertEquals(null, State.Instance.receiptFiscalNumber);
        PrinterStatus[] status = new PrinterStatus[1];
        // The status comes back through a callback, so it is held in a one-element array and
        // polled.
        Settings.Instance.printer.isPrinterIdle(main, s -> status[0] = s);
        TestSupport.waitFor(() -> status[0] != null);
        assertTrue(status[0].isPrinterStateIdle);
        assertEquals("00110", status[0].code);
        assertEquals("OK", print(l -> Settings.Instance.printer.printShoppingCartReceipt(main, cart(1), l)));
        assertEquals(Integer.valueOf(1), State.Instance.receiptFiscalNumber);

        // A second status value is written, and the idle check is expected to bring it back to the
        // same idle code.
        server.data.table("FiscalPrinters").get(0).getAsJsonObject().addProperty("Status", "00130");
        status[0] = null;
        Settings.Instance.printer.isPrinterIdle(main, s -> status[0] = s);
        TestSupport.waitFor(() -> status[0] != null);
        assertEquals("00110", status[0].code);
    }

    // ---- helpers

    private static SharedPreferences.Editor preferences() {
        // Each call returns a new editor; nothing is stored until save commits it.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    // as a save on the settings screen: the preferences, then Settings reloaded from them
    private static void save(SharedPreferences.Editor preferences) {
        // commit writes synchronously, so the values are in place before Settings reloads from
        // them.
        preferences.commit();
        Settings.Instance.loadSettings(RuntimeEnvironment.getApplication());
    }

    // the settings before login: admin sign-in on the login screen
    private static Activity openAdminSettings() {
        Activity login = Launcher.launch(LoginActivity.class);
        login.<EditText>findViewById(R.id.etEmail).setText("");
        login.<EditText>findViewById(R.id.etPassword).setText("iposadm");
        login.findViewById(R.id.btSignIn).performClick();
        // The sign-in click only records the intent it started. The test builds SettingsActivity
        // from that intent, because Robolectric does not launch it by itself.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <V> V view(Activity activity, int id) {
        // The cast is unchecked: the caller names the type as this.<EditText>view, and a wrong
        // type fails with a ClassCastException where the result is used.
        return (V) activity.findViewById(id);
    }

    // the search screen the settings started: waits for one device, checks its row, taps it and hands the result back
    private static DeviceDiscoverActivity chooseFirstFound(Activity settings, String deviceType, String name, String address) {
        // getNextStartedActivity consumes the recorded intent, so each search button click is
        // matched with its own search screen.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(deviceType, started.getStringExtra("DeviceType"));
        DeviceDiscoverActivity search = Robolectric.buildActivity(DeviceDiscoverActivity.class, started).setup().get();
        ListView list = search.findViewById(R.id.lvPrinters);
        // Exactly one row is awaited; if a second device were found, the condition would never
        // hold.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // Laying out the rows makes getChildAt(0) return a view whose name and address can be
        // read.
        shadowOf(list).populateItems();
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals(address, ((TextView) list.getChildAt(0).findViewById(R.id.tvAddress)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        // The search screen's result is passed to the settings screen as onActivityResult would
        // receive it, which fills the address fields.
        shadowOf(settings).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        return search;
    }

    private static String clickForAlert(Activity activity, int button) {
        // A dialog left by an earlier click is remembered and answered first. Otherwise, for
        // example, a second test-printer click would read the old "Connection established."
        // message.
        AlertDialog before = TestSupport.latestDialog() instanceof AlertDialog ? (AlertDialog) TestSupport.latestDialog() : null;
        if (before != null) before.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(button).performClick();
        TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AlertDialog && TestSupport.latestDialog() != before); // not the answered one
        return ((TextView) TestSupport.latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String print(Consumer<OnPrintListener> job) {
        // A one-element array lets the callback store its answer from inside the anonymous class.
        // It stays null until one of the two callbacks fires.
        String[] result = new String[1];
        job.accept(new OnPrintListener() {
            @Override
            public void onSuccess() {
                result[0] = "OK";
            }

            @Override
            public void onError(String error) {
                // The "ERROR " prefix lets one string carry both outcomes, for example "ERROR
                // Error printing".
                result[0] = "ERROR " + error;
            }
        });
        TestSupport.waitFor(() -> result[0] != null);
        return result[0];
    }

    private ElectronicPaymentResponse pay(double amount) {
        ElectronicPaymentResponse[] answer = new ElectronicPaymentResponse[1];
        // The terminal settings are saved and reloaded before each request, so the payment is sent
        // to the server's terminal 50000001.
        save(preferences().putString("terminalWS_preference", server.address()).putString("terminalIp_preference", "127.0.0.1")
                .putString("terminalId_preference", "50000001"));
        State.Instance.sendElectronicPayment(null, amount, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                answer[0] = (ElectronicPaymentResponse) object;
            }

            @Override
            public void onError(String message) {
                // A failed request ends the test at once instead of leaving the wait below to
                // poll.
                throw new AssertionError(message);
            }
        });
        TestSupport.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    // two lines of 120.00 and 2 x 5.00 (sign -1: the first one returned), paid in cash
    private static ShoppingCart cart(int sign) {
        // The sign applies only to the frame: with -1 the cart holds just that returned line, and
        // the cloth lines are added only for a sale.
        ShoppingCart cart = new ShoppingCart();
        cart.addItem(product(5001, "Frame Aria 52", 120.0), sign);
        if (sign > 0) {
            WSBarcodeInfo cloth = product(5002, "Lens cloth", 5.0);
            cart.addItem(cloth);
            cart.addItem(cloth);
        }
        // netValue is set by hand rather than computed here: 130.0 is 120 + 2 × 5, and -120.0 is
        // the returned frame.
        cart.netValue = sign > 0 ? 130.0 : -120.0;
        Payment cash = new Payment();
        cash.PaymentType = new PaymentType();
        cash.PaymentType.Code = "CASH";
        cash.PaymentType.CategoryCode = "CASH";
        cash.Name = "Cash";
        // The single cash payment equals netValue, so it is negative on a refund.
        cash.Amount = cart.netValue;
        cart.payments.add(cash);
        return cart;
    }

    private static WSBarcodeInfo product(int styleId, String name, double price) {
        WSBarcodeInfo product = new WSBarcodeInfo();
        product.StyleId = styleId;
        product.Name = name;
        // The product code is "5P" plus the style id, for example 5P5001, which the fiscal receipt
        // prints under its line.
        product.Product = "5P" + styleId;
        product.Barcode = "500000000" + styleId;
        product.SalePrice = price;
        product.FiscalPrinterDepartment = 1;
        return product;
    }

    private static VoucherInfo voucher() {
        VoucherInfo voucher = new VoucherInfo();
        voucher.VoucherCode = "5V0000001";
        voucher.Amount = 25.0;
        voucher.Generator = new VoucherGenerator();
        voucher.Generator.VoucherGeneratorName = "Gift voucher";
        voucher.Generator.PrintBarcode = true;
        voucher.Generator.IsRedeemedByPromotion = false;
        return voucher;
    }

    private List<JsonObject> lastDocuments(int count) {
        List<JsonObject> documents = new ArrayList<>();
        // All rows are copied in table order and the last count rows are returned. Asking for more
        // rows than exist throws.
        for (JsonElement e : server.data.table("FiscalPrinterDocuments")) documents.add(e.getAsJsonObject());
        return documents.subList(documents.size() - count, documents.size());
    }

    private static List<String> printed(JsonObject document) {
        List<String> lines = new ArrayList<>();
        for (JsonElement line : document.getAsJsonArray("Lines")) {
            // Lines are trimmed and blank ones dropped, so padding and spacer lines do not affect
            // the comparisons.
            if (!line.getAsString().trim().isEmpty()) lines.add(line.getAsString().trim());
        }
        return lines;
    }

    private static List<String> lastReceiptFiles(int count) throws Exception {
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), Printer.OUTPUT_DIR).listFiles();
        // Files are ordered by the digits in their names, so file 10 sorts after file 9. A name
        // without digits would make parseInt throw.
        Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replaceAll("\\D", ""))));
        List<String> texts = new ArrayList<>();
        // Only the newest count files are read, decoded as UTF-8.
        for (File file : Arrays.asList(files).subList(files.length - count, files.length))
            texts.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return texts;
    }
}
