/*
 * Drives the app's product screens as a user would, under Robolectric: the catalogue, search,
 * sorting and filtering, product details, the cart's add flow, the scanner screens and the promo
 * engine. Before each test a BackOfficeServer is started with port 0 and the app's data source is
 * pointed at it. After each test that server is stopped. Tests move from screen to screen by
 * taking the next started intent from the shadow application and building that activity from it
 * with Robolectric. Several tests read State.Instance, which sign-in and the screens' loads fill.
 * Replies arrive asynchronously, so tests poll with TestSupport.waitFor.
 */
package com.example.bbc.ipos;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.ProductFamily;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.ipos.activities.BarcodeScannerActivity;
import com.example.bbc.ipos.activities.IndividualPersonDetailsActivity;
import com.example.bbc.ipos.activities.IndividualPersonEditActivity;
import com.example.bbc.ipos.activities.KeyboardBarcodeSearchActivity;
import com.example.bbc.ipos.activities.LegalPersonDetailsActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.ProductDetailsActivity;
import com.example.bbc.ipos.activities.ProductSubfamiliesActivity;
import com.example.bbc.ipos.activities.ProductsActivity;
import com.example.bbc.ipos.activities.ReceiptDetailsActivity;
import com.example.bbc.ipos.activities.ShoppingCartActivity;
import com.example.bbc.ipos.fragments.BarcodeScannerFragment;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The products catalogue, product details and the barcode scanners, driven as a user against the stand-in back office. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductsTest {
    /**
     * Barcodes shared by several tests. Job 4 asserts that PILOT belongs to Solaris Pilot in Gold,
     * size 58, and that PILOT_SILVER is the Silver size 58 style. Job 9 shows that BULK finds
     * Aquaclear bulk solution, which asks for a quantity.
     */
    static final String PILOT = "2007000000014", PILOT_SILVER = "2007000000038", BULK = "2007000000113";
    /**
     * A new server is made for each test, so rows a test adds to its tables go to that test's
     * server.
     */
    BackOfficeServer server;

    @Before
    public void start() throws Exception {
        server = BackOfficeServer.start(0);
        // This must follow start so that the app's requests reach the server just created.
        TestSupport.pointDataSourceAt(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    // job 1
    @Test
    public void browseFamiliesSubfamiliesAndProductsWithPaging() {
        MainActivity main = fromDrawer(TestSupport.signIn(server), R.id.products);
        ListView families = main.findViewById(R.id.lvProductFamilies);
        // Families arrive asynchronously, so the test waits for at least three rows before
        // position looks up a name; position fails the test if the name is not there.
        TestSupport.waitFor(() -> families.getCount() >= 3);
        int lenses = position(families, "Ophthalmic lenses");
        // The tap passes a null view and uses the position as the row id as well.
        families.performItemClick(null, lenses, lenses);

        // next builds the started activity from the intent the tap produced, so the new screen
        // gets the family the list put in that intent.
        ProductSubfamiliesActivity subfamiliesScreen = next(ProductSubfamiliesActivity.class);
        assertEquals("Ophthalmic lenses", subfamiliesScreen.getTitle());
        ListView subfamilies = subfamiliesScreen.findViewById(R.id.lvProductSubfamilies);
        TestSupport.waitFor(() -> subfamilies.getCount() == 1);
        subfamilies.performItemClick(null, 0, 0);

        ProductsActivity productsScreen = next(ProductsActivity.class);
        assertEquals("Single vision", productsScreen.getTitle());
        ListView products = productsScreen.findViewById(R.id.lvProducts);
        // The first page holds 100 rows, while the subtitle already shows the total of 105
        // reported by the server.
        TestSupport.waitFor(() -> products.getCount() == 100 && text(productsScreen, R.id.tvFilterSubtitle).equals("105 Products"));
        // Selecting row 99, the last one loaded, is what asks for the next page; the five
        // remaining rows then bring the count to 105.
        products.setSelection(99); // the user scrolls to the end: the next page comes
        TestSupport.waitFor(() -> products.getCount() == 105);
    }

    // job 2
    @Test
    public void searchByNameCodeOrBarcodeFromEachScreen() {
        MainActivity main = fromDrawer(TestSupport.signIn(server), R.id.products);
        // Tab 1 is used here with a product code prefix, tab 0 below with a name and tab 2 with a
        // barcode. From the main screen the search starts a ProductsActivity, and five codes match
        // the prefix.
        search(main, 1, "P7-SUN-00");
        ProductsActivity byCode = next(ProductsActivity.class);
        TestSupport.waitFor(() -> names(byCode).size() == 5);

        // The main screen is still alive after its search, so its family list can be tapped next.
        ListView families = main.findViewById(R.id.lvProductFamilies);
        int sunglassesFamily = position(families, "Sunglasses");
        families.performItemClick(null, sunglassesFamily, sunglassesFamily);
        ProductSubfamiliesActivity sunglasses = next(ProductSubfamiliesActivity.class);
        search(sunglasses, 0, "pilot");
        ProductsActivity byName = next(ProductsActivity.class);
        TestSupport.waitFor(() -> names(byName).equals(List.of("Solaris Pilot", "Solaris Pilot Kids")));

        // When the search is made on a ProductsActivity, the intent goes to that same screen, so
        // byName reloads in place and no new activity is read.
        search(byName, 2, "200700000009");
        TestSupport.waitFor(() -> names(byName).equals(List.of("Solaris Street")));
    }

    // job 3
    @Test
    public void sortAndFilterByProducer() throws Exception {
        // The screen is built straight from an intent carrying family 7001, without signing in.
        ProductsActivity screen = productsOf(7001, "Sunglasses");
        TestSupport.waitFor(() -> names(screen).size() == 5 && text(screen, R.id.tvFilterSubtitle).equals("5 Products"));
        // This is the order the rows take before any sort is chosen.
        assertEquals(List.of("Vistaline Classic", "Solaris Pilot", "Vistaline Aero", "Solaris Pilot Kids", "Solaris Street"), names(screen));
        // Each pair holds a sort label and the product expected at the top once that sort is
        // applied.
        String[][] sorts = {{"Newest", "Solaris Street"}, {"Price ascending", "Solaris Pilot Kids"}, {"Price descending", "Vistaline Classic"}};
        for (String[] sort : sorts) {
            // The sort choices appear in a popup window rather than in the activity's views, so
            // clickInPopup looks for them among the window manager's roots.
            screen.findViewById(R.id.clSort).performClick();
            clickInPopup(sort[0]);
            TestSupport.waitFor(() -> names(screen).get(0).equals(sort[1]));
            assertEquals(sort[0], text(screen, R.id.tvSortSubtitle));
        }

        screen.findViewById(R.id.clFilter).performClick();
        // The filter is a platform android.app.AlertDialog, unlike the androidx dialogs read
        // through TestSupport.latestDialog, so ShadowDialog supplies it.
        android.app.AlertDialog filter = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Each producer is listed with its product count. Vistaline, at position 1, has two
        // products.
        assertEquals("Vistaline(2)", filter.getListView().getItemAtPosition(1));
        filter.getListView().performItemClick(null, 1, 1);
        // Ticking a row changes nothing by itself; the choice is applied only when the positive
        // button is pressed.
        filter.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> names(screen).equals(List.of("Vistaline Classic", "Vistaline Aero")));
        // The title counts the filters that are active, and the subtitle counts the products left.
        assertEquals("1 Filter", text(screen, R.id.tvFilterTitle));
        assertEquals("2 Products", text(screen, R.id.tvFilterSubtitle));
    }

    // job 4
    @Test
    public void productDetailsShowImagesStylesStockPricesAndBarcode() throws Exception {
        TestSupport.signIn(server);
        ProductDetailsActivity details = details(7001, "Sunglasses", "Solaris Pilot");
        // Images and styles both load into State.Instance, and the assertions below need both to
        // be loaded.
        TestSupport.waitFor(() -> State.Instance.productImages.size() == 2 && State.Instance.styles.size() == 3);
        assertEquals(2, details.<ViewPager>findViewById(R.id.vpProductImages).getAdapter().getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tlProductImages).getVisibility());
        assertEquals("P7-SUN-001", text(details, R.id.tvProductCode));
        assertEquals("Metal aviator, polarised grey lenses.", text(details, R.id.tvProductDescription));
        // The list price is shown struck through because a promo price exists: 103.20 is 80% of
        // 129.00.
        assertEquals("€ 129.00", text(details, R.id.tvProductPrice));
        assertTrue((details.<TextView>findViewById(R.id.tvProductPrice).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("€ 103.20", text(details, R.id.tvProductPromoPrice));
        // The four fields are joined with spaces so that one assertion checks colour, size, stock
        // and barcode together.
        assertEquals("Gold 58 Stock: 4.0 " + PILOT, text(details, R.id.tvProductColor) + " " + text(details, R.id.tvProductSize)
                + " " + text(details, R.id.tvProductStock) + " " + text(details, R.id.tvProductBarcode));

        // After a colour change the barcode is cleared until a size is picked, because a style
        // needs both.
        details.findViewById(R.id.productColor).performClick();
        choose(List.of("Gold", "Silver"), "Silver");
        assertEquals("Silver", text(details, R.id.tvProductColor));
        assertEquals("", text(details, R.id.tvProductBarcode));
        details.findViewById(R.id.productSize).performClick();
        choose(List.of("58"), "58");
        // Silver in size 58 has 3.0 in stock, against 4.0 for Gold.
        assertEquals("Stock: 3.0 " + PILOT_SILVER, text(details, R.id.tvProductStock) + " " + text(details, R.id.tvProductBarcode));
        Launcher.screenshot(details, "product-details");
    }

    // job 5
    @Test
    public void addToCartAsksTheQuantityOfDecimalProductsAndTheBadgeOpensTheCart() throws Exception {
        TestSupport.signIn(server);
        ProductDetailsActivity pilot = details(7001, "Sunglasses", "Solaris Pilot");
        // Solaris Pilot goes in without a quantity dialog; only the bulk product below asks for
        // one.
        pilot.findViewById(R.id.addToCart).performClick();
        TestSupport.waitFor(() -> "Product added to the cart.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(pilot, R.id.tvBadge));

        ProductDetailsActivity bulk = details(7003, "Contact lens care", "Aquaclear bulk solution");
        bulk.findViewById(R.id.addToCart).performClick();
        // This is the androidx AlertDialog, so TestSupport.latestDialog finds it, not
        // ShadowDialog.
        AlertDialog quantity = (AlertDialog) TestSupport.latestDialog();
        quantity.<EditText>findViewById(R.id.editText).setText("1.5");
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // priced by the promo engine once the quantity is known (isRecalculated stays true from the first row)
        TestSupport.waitFor(() -> State.Instance.shoppingCart.cartItems.size() == 2 && State.Instance.shoppingCart.cartItems.get(1).netRowValue == 27.0);
        ShoppingCartItem row = State.Instance.shoppingCart.cartItems.get(1);
        assertEquals(1.5, row.quantity, 0);
        // 27.0 for 1.5 units gives a unit net of 18.0.
        assertEquals(27.0, row.netRowValue, 0);
        // The badge counts rows, not units: two rows show 2, where the quantities would add up to
        // 2.5.
        assertEquals("2", text(bulk, R.id.tvBadge));

        // Only the intent that the badge starts is checked; the cart screen itself is not built.
        bulk.findViewById(R.id.tvBadge).performClick();
        assertEquals(ShoppingCartActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    // job 6
    @Test
    public void scannerScreenOpensWhatTheBarcodeIsAndAnswersItsCallers() throws Exception {
        MainActivity main = TestSupport.signIn(server);
        // from the shopping cart, for a result: the cart gets the product
        main.findViewById(R.id.btScanner).performClick();
        // The cart's scanner is started for a result; the returned record holds the intent that is
        // reused below to send the result back.
        ShadowActivity.IntentForResult forCart = shadowOf(main).getNextStartedActivityForResult();
        // forResult sets main as the calling activity, so the scanner answers through setResult
        // and finishes itself.
        ActivityController<BarcodeScannerActivity> scanner = forResult(BarcodeScannerActivity.class, forCart.intent, main);
        scan(scanner.get(), PILOT);
        TestSupport.waitFor(() -> scanner.get().isFinishing());
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertEquals(PILOT, ((WSBarcodeInfo) result.getSerializableExtra("WSBarcodeInfo")).Barcode);
        // The separately built controllers do not pass results to each other, so main is handed
        // the scanner's result here, and it then adds the product to the cart.
        shadowOf(main).receiveResult(forCart.intent, Activity.RESULT_OK, result);
        assertEquals("Solaris Pilot", State.Instance.shoppingCart.cartItems.get(0).barcodeInfo.Name);

        // from the products menu: contacts open their card, a receipt its details, an unknown fiscal code offers a new contact
        while (shadowOf(main).getNextStartedActivity() != null) ; // (the screens started so far)
        fromDrawer(main, R.id.products);
        shadowOf(main).clickMenuItem(R.id.menu_scanner);
        // The products menu starts the scanner without asking for a result, so this scanner opens
        // screens instead of answering.
        ActivityController<BarcodeScannerActivity> screen = Robolectric.buildActivity(BarcodeScannerActivity.class, nextIntent()).setup();
        scan(screen.get(), "P7C0001");
        // After each opened screen, next pauses and resumes the scanner before the next code is
        // scanned.
        assertEquals("00000007-0000-4000-8000-00000000c001", next(IndividualPersonDetailsActivity.class, screen).getStringExtra("ContactId"));
        scan(screen.get(), "P7C0002");
        assertEquals(LegalPersonDetailsActivity.class.getName(), next(LegalPersonDetailsActivity.class, screen).getComponent().getClassName());
        scan(screen.get(), "P7R0000007001");
        assertEquals(7001, (int) ((Receipt) next(ReceiptDetailsActivity.class, screen).getSerializableExtra("Receipt")).ReceiptNumber);
        // An unknown fiscal code brings up a dialog; its positive button opens a new contact
        // already filled with the fields asserted below.
        scan(screen.get(), "RSSMRA85T10A944C");
        TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AlertDialog);
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Contact contact = (Contact) next(IndividualPersonEditActivity.class, screen).getSerializableExtra("Contact");
        // The birth date is formatted in the default time zone.
        assertEquals("RSSMRA85T10A944C Bologna BO M 1985-12-10", contact.FiscalCode + " " + contact.BirthCity + " " + contact.RegionCode
                + " " + contact.Gender + " " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(contact.BirthDate));

        // the drawer's scanner: a product opens its details, priced by the promo engine
        fromDrawer(main, R.id.barcodeScanner);
        // Here the scanner fragment sits in the main activity's content_frame, so scan is given
        // main itself.
        scan(main, PILOT);
        ShoppingCartItem item = (ShoppingCartItem) next(ProductDetailsActivity.class, null).getSerializableExtra("ShoppingCartItem");
        // The net value matches the promo price shown on the details screen, 103.20.
        assertEquals(103.2, item.netRowValue, 0);
    }

    // job 7
    @Test
    public void cameraScannerRunsOnTheDeviceCameraAndTogglesTheFlash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission and the flash feature are set first so that the scanner finds them when
        // it is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // One back-facing camera is registered at id 0, with orientation 90.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // The assertions further down read preview size, focus and flash from this same Parameters
        // object.
        Camera device = Camera.open(0); // the device camera's settings, as the app will find them
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // The camera is released so the scanner can open it.
        device.release();

        BarcodeScannerActivity screen = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        // Play services is absent here: the scanner tells so, and starts the preview anyway
        assertNotNull(TestSupport.latestDialog());
        // The preview's SurfaceView is nested inside cameraPreview, so the first one found is
        // used.
        SurfaceView surface = find(screen.findViewById(R.id.cameraPreview), SurfaceView.class).get(0);
        SurfaceHolder holder = surface.getHolder();
        // The callbacks are copied into a new list, so a callback that registers or removes others
        // while surfaceCreated runs does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(holder);
        // 640 and auto focus are values the scanner chose when the surface was created.
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

        // On this scanner btSkip toggles the flash: the first click turns on the torch and the
        // second turns it off.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.btSkip).isVisible());
        shadowOf(screen).clickMenuItem(R.id.btSkip);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        shadowOf(screen).clickMenuItem(R.id.btSkip);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
    }

    // job 8
    @Test
    public void zebraReaderScanReachesTheScannerScreen() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        // A new State is built after the manufacturer is set, and the assertion shows it reports
        // isZebraDevice.
        State.Instance = new State();
        assertTrue(State.Instance.isZebraDevice);
        // commit writes the preference synchronously, so loadSettings reads scanner type 1 before
        // the screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("scannerType_preference", 1).commit();
        Settings.Instance.loadSettings(RuntimeEnvironment.getApplication());

        BarcodeScannerActivity screen = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        // The trigger is pulled again and again until pullTrigger returns true.
        TestSupport.waitFor(() -> com.symbol.emdk.barcode.Scanner.pullTrigger("P7C0001"));
        assertEquals("00000007-0000-4000-8000-00000000c001", next(IndividualPersonDetailsActivity.class, null).getStringExtra("ContactId"));
        // With this scanner type the options menu has no flash item, so findItem returns null.
        assertEquals(null, shadowOf(screen).getOptionsMenu().findItem(R.id.btSkip));
    }

    // job 9
    @Test
    public void keyboardBarcodeSearchFromTheCartAddsTheProductWithItsQuantity() {
        MainActivity main = TestSupport.signIn(server);
        main.findViewById(R.id.btKeyboard).performClick();
        ShadowActivity.IntentForResult forCart = shadowOf(main).getNextStartedActivityForResult();
        KeyboardBarcodeSearchActivity search = forResult(KeyboardBarcodeSearchActivity.class, forCart.intent, main).get();
        // BULK is a product that asks for a quantity, which is why a dialog comes up.
        search.<EditText>findViewById(R.id.etBarcode).setText(BULK);
        search.findViewById(R.id.btSearch).performClick();
        TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AlertDialog);
        AlertDialog quantity = (AlertDialog) TestSupport.latestDialog();
        quantity.<EditText>findViewById(R.id.editText).setText("2.5");
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the quantity finishes the search screen with its result.
        assertTrue(search.isFinishing());
        // The result code and intent are passed back by hand, the same way as the scanner result
        // in job 6.
        shadowOf(main).receiveResult(forCart.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ShoppingCartItem row = State.Instance.shoppingCart.cartItems.get(0);
        assertEquals("Aquaclear bulk solution 2.5", row.barcodeInfo.Name + " " + row.quantity);
    }

    // checked mistakes: wrong length, wrong check digit or character; scanning goes on after a voucher or a work order
    @Test
    public void wrongBarcodesAreToldAndScanningGoesOnAfterVouchersAndWorkOrders() {
        JsonObject voucher = new JsonObject();
        voucher.addProperty("VoucherCode", "P7V0001");
        // The voucher and work order are added before the scanner exists, so its lookups can find
        // them.
        server.data.table("Vouchers").add(voucher);
        JsonObject workOrder = new JsonObject();
        workOrder.addProperty("Barcode", "P7W0001");
        server.data.table("WorkOrders").add(workOrder);

        ActivityController<BarcodeScannerActivity> screen = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
        // Each pair holds a scanned code and the toast expected for it.
        String[][] scans = {{"2007000001", "Invalid barcode length."}, {"2007000000015", "Barcode not found."},
                {"RSSMRA85T10A944D", "Barcode not found."}, {"P7V0001", "Invalid barcode."}, {"P7W0001", "Invalid barcode."}};
        for (String[] scan : scans) {
            // Resetting matters because two scans in a row expect the same toast text, and
            // otherwise the earlier toast would already match.
            ShadowToast.reset();
            scan(screen.get(), scan[0]);
            TestSupport.waitFor(() -> scan[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // A good code after the errors still opens a contact, which shows scanning goes on.
        scan(screen.get(), "P7C0001");
        next(IndividualPersonDetailsActivity.class, null);
    }

    // the promo engine: a product's promotion, a manual discount kept (its effect not doubled), a returned row's value kept
    @Test
    public void promoEnginePricesRowsFromProductsPromotionsAndManualDiscounts() {
        MainActivity main = TestSupport.signIn(server);
        com.example.bbc.dataModels.ShoppingCart cart = new com.example.bbc.dataModels.ShoppingCart();
        // The unit price is 129.0 and the quantity 2, so the gross is 258.0; the promotion takes
        // 20%, 51.6, leaving 206.4 with promotion 7001.
        cart.addItem(barcodeInfo(7001, PILOT, 129.0), 2);
        cart.addItem(barcodeInfo(7006, "2007000000069", 149.0), 2);
        ShoppingCartItem manual = cart.cartItems.get(1);
        manual.canApplyPromotions = false;
        // This row is closed to promotions and carries a manual discount of 30.0 and one effect
        // with no promotion id: 2 × 149.0 − 30.0 = 268.0, with the discount counted once.
        manual.discountValue = 30.0;
        com.example.bbc.dataModels.DiscountCause cause = new com.example.bbc.dataModels.DiscountCause();
        manual.addEffect(cause, 0, 30.0, 10.0, "PD%");
        cart.addItem(barcodeInfo(7004, "2007000000045", 79.0), -1);
        ShoppingCartItem returned = cart.cartItems.get(2);
        // A row that is a return keeps its net of −60.0, even though its unit price is 79.0, and
        // it gets no effects.
        returned.ReturnProductMovementId = java.util.UUID.randomUUID();
        returned.netRowValue = -60.0;
        // recalculate runs asynchronously; onError turns any error report into an AssertionError,
        // and the test then waits for isRecalculated.
        cart.recalculate(main, new com.example.bbc.interfaces.OnRequestListener() {
            public void onSuccessfulResponse(Object o, State.RequestType t) { }
            public void onError(String message) { throw new AssertionError(message); }
        });
        TestSupport.waitFor(() -> cart.isRecalculated);
        assertEquals("129.0 51.6 206.4 [7001]", row(cart.cartItems.get(0)));
        assertEquals("149.0 30.0 268.0 [null]", row(cart.cartItems.get(1)));
        assertEquals("79.0 0.0 -60.0 []", row(cart.cartItems.get(2)));
    }

    // families and subfamilies without a name are not listed: a tap opens the one tapped
    @Test
    public void unnamedFamiliesAndSubfamiliesLeaveTheTappedRowsOwn() {
        JsonObject family = new JsonObject();
        // The family has an id but no Name, and it is put first so that it would shift positions
        // if it were listed.
        family.addProperty("ProductFamilyId", 7009);
        server.data.table("ProductFamilies").asList().add(0, family);
        JsonObject subfamily = new JsonObject();
        subfamily.addProperty("ProductSubfamilyId", 7019);
        subfamily.addProperty("ProductFamilyId", 7001);
        // The subfamily has an empty Name and is put at the front of Sunglasses' subfamilies.
        subfamily.addProperty("Name", "");
        server.data.table("ProductSubfamilies").asList().add(0, subfamily);

        MainActivity main = fromDrawer(TestSupport.signIn(server), R.id.products);
        ListView families = main.findViewById(R.id.lvProductFamilies);
        TestSupport.waitFor(() -> families.getCount() >= 3);
        int sunglasses = position(families, "Sunglasses");
        families.performItemClick(null, sunglasses, sunglasses);
        ProductSubfamiliesActivity subfamiliesScreen = next(ProductSubfamiliesActivity.class);
        assertEquals("Sunglasses", subfamiliesScreen.getTitle());
        ListView subfamilies = subfamiliesScreen.findViewById(R.id.lvProductSubfamilies);
        // Only the two named subfamilies are listed.
        TestSupport.waitFor(() -> subfamilies.getCount() == 2);
        int wayfarer = position(subfamilies, "Wayfarer");
        subfamilies.performItemClick(null, wayfarer, wayfarer);
        // The test checks that the intent carries the row that was tapped, not the hidden one in
        // front of it.
        assertEquals("Wayfarer", ((com.example.bbc.dataModels.ProductSubfamily) nextIntent().getSerializableExtra("ProductSubfamily")).Name);
    }

    // a style with a barcode but no colour (listed first) is neither among the sizes nor in the way of the size picked
    @Test
    public void aStyleWithoutColourLeavesTheSizesAndTheSizePicked() {
        JsonObject style = new JsonObject();
        style.addProperty("StyleId", 7099);
        style.addProperty("ProductId", "00000007-0000-4000-8000-000000000001");
        style.addProperty("SizeId", 7005);
        style.addProperty("SizeCode", "60");
        style.addProperty("Barcode", "2007000000991");
        style.addProperty("AvailableStockQuantity", 1);
        style.addProperty("StoreId", 1);
        // This style has size 60 and a barcode but no colour, and it is put first in the table.
        server.data.table("Styles").asList().add(0, style);
        TestSupport.signIn(server);
        ProductDetailsActivity details = details(7001, "Sunglasses", "Solaris Pilot");
        TestSupport.waitFor(() -> State.Instance.styles.size() == 4);
        details.findViewById(R.id.productSize).performClick();
        // Size 60 is not offered, and picking 62 gives that style's stock and barcode.
        choose(List.of("58", "62"), "62");
        assertEquals("Stock: 2.0 2007000000021", text(details, R.id.tvProductStock) + " " + text(details, R.id.tvProductBarcode));
    }

    // a search that starts the screen loads its products and producers once; a new search drops the producer filter
    @Test
    public void aSearchLoadsOnceAndANewSearchDropsTheProducerFilter() throws Exception {
        ProductFamily family = new ProductFamily();
        family.ProductFamilyId = 7001;
        family.Name = "Sunglasses";
        // The screen is started by a search intent that also carries the family.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "pilot").putExtra("ProductFamily", family);
        ProductsActivity screen = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
        Thread.sleep(1000); // what the screen asked is answered meanwhile
        TestSupport.waitFor(() -> text(screen, R.id.tvFilterSubtitle).endsWith("Products"));
        // A second wait and an idle of the main looper run any callbacks still queued, so a
        // duplicate load would show up in the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 Products", text(screen, R.id.tvFilterSubtitle));
        assertEquals(List.of("Solaris Pilot", "Solaris Pilot Kids"), names(screen));

        screen.findViewById(R.id.clFilter).performClick();
        android.app.AlertDialog filter = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Only one producer appears among the two products found.
        assertEquals(1, filter.getListView().getCount());
        filter.getListView().performItemClick(null, 0, 0);
        filter.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> text(screen, R.id.tvFilterTitle).equals("1 Filter"));

        // A new search comes as a new intent to the same screen; after it the title reads Filter,
        // with no count.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "classic"));
        TestSupport.waitFor(() -> text(screen, R.id.tvFilterSubtitle).equals("1 Product"));
        assertEquals("Filter", text(screen, R.id.tvFilterTitle));
        assertEquals(List.of("Vistaline Classic"), names(screen));
    }

    // ---- helpers

    static String row(ShoppingCartItem item) {
        // Promotion ids are taken from the row's effects in order; an effect with no PromotionId
        // shows as null.
        List<Integer> promotions = new ArrayList<>();
        item.effects.forEach(e -> promotions.add(e.PromotionId));
        return item.grossUnitValue + " " + item.discountValue + " " + item.netRowValue + " " + promotions;
    }

    static WSBarcodeInfo barcodeInfo(int styleId, String barcode, double price) {
        // Only the style, the barcode and the price are set, which is all that the promo engine
        // test relies on.
        WSBarcodeInfo info = new WSBarcodeInfo();
        info.StyleId = styleId;
        info.Barcode = barcode;
        info.SalePrice = price;
        return info;
    }

    // what drawing does each frame: the drawer slides until it settles
    static MainActivity fromDrawer(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(item, 0);
        settle(drawer);
        return main;
    }

    /**
     * 60 steps of 16 ms advance the clock by about 960 ms, and computeScroll moves the drawer one
     * frame at a time.
     */
    static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Taps the search icon, picks the field tab, submits the query; Android then hands it to the screen as ACTION_SEARCH. */
    static void search(Activity screen, int tab, String query) {
        // The first SearchView in the window's decor view is used.
        SearchView searchView = find(screen.getWindow().getDecorView(), SearchView.class).get(0);
        searchView.setIconified(false);
        TabLayout tabs = screen.findViewById(R.id.tlSearchField);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // getTabAt throws if the index is past the last tab.
        tabs.getTabAt(tab).select();
        searchView.setQuery(query, true);
        // The search intent is delivered straight to this activity's onNewIntent. A
        // ProductsActivity reloads in place, while the other screens start a ProductsActivity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /**
     * This builds a products screen for one family, with only its id and name set.
     */
    static ProductsActivity productsOf(int familyId, String name) {
        ProductFamily family = new ProductFamily();
        family.ProductFamilyId = familyId;
        family.Name = name;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class).putExtra("ProductFamily", family);
        return Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
    }

    static ProductDetailsActivity details(int familyId, String family, String product) {
        ProductsActivity screen = productsOf(familyId, family);
        // The product must already be loaded; its position in the names list is the row that is
        // tapped.
        TestSupport.waitFor(() -> names(screen).contains(product));
        screen.<ListView>findViewById(R.id.lvProducts).performItemClick(null, names(screen).indexOf(product), 0);
        return next(ProductDetailsActivity.class);
    }

    /**
     * Returns the names of the rows loaded so far, in list order, including rows from pages loaded
     * later.
     */
    static List<String> names(ProductsActivity screen) {
        List<String> names = new ArrayList<>();
        ListView list = screen.findViewById(R.id.lvProducts);
        for (int i = 0; i < list.getCount(); i++) names.add(((com.example.bbc.dataModels.WSProductView) list.getItemAtPosition(i)).Name);
        return names;
    }

    static void scan(Activity screen, String barcode) {
        ((BarcodeScannerFragment) screen.getFragmentManager().findFragmentById(R.id.content_frame)).onBarcodeDetected(barcode);
    }

    static <T extends Activity> ActivityController<T> forResult(Class<T> type, Intent intent, Activity caller) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The calling activity is set before setup, so the screen already sees its caller while it
        // is being created.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        return controller.setup();
    }

    static Intent nextIntent() {
        // A one-element array holds the intent, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // (the camera permission request is no screen of the app)
        TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    static <T extends Activity> T next(Class<T> type) {
        // The intent is checked against the type before the activity is built and set up.
        return Robolectric.buildActivity(type, next(type, null)).setup().get();
    }

    /** The intent of the screen started next (of the given type); the scanner screen, when given, is back in front after it. */
    static Intent next(Class<? extends Activity> type, ActivityController<?> scanner) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The scanner, if given, is paused and resumed so that it is in front again.
        if (scanner != null) scanner.pause().resume();
        return intent;
    }

    /**
     * The dialog's rows must equal the expected list exactly. If choice is missing, indexOf gives
     * −1 for the tap.
     */
    static void choose(List<String> expected, String choice) {
        AlertDialog dialog = (AlertDialog) TestSupport.latestDialog();
        ListView list = dialog.getListView();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        assertEquals(expected, items);
        list.performItemClick(null, expected.indexOf(choice), 0);
    }

    @SuppressWarnings("unchecked")
    static void clickInPopup(String title) throws Exception {
        // Popup windows are outside the activity's view tree, so the window manager's root views
        // are read by reflection from mViews.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(windows);
        // The last root is taken as the newest window, and its first ListView holds the choices.
        ListView list = find(roots.get(roots.size() - 1), ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // The test fails when no row matches the title.
        throw new AssertionError("no " + title + " in the popup");
    }

    static String text(Activity screen, int id) {
        return screen.<TextView>findViewById(id).getText().toString();
    }

    /**
     * Searches depth-first: the view itself comes first, then each child's subtree in order.
     */
    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * Compares each row's item with equals and returns the first match; if there is none, the test
     * fails.
     */
    private static int position(ListView list, Object item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) return i;
        }
        throw new AssertionError(item + " is not in the list");
    }
}
