/*
 * Drives the app's logistic screens end to end under Robolectric, against a BackOfficeServer that
 * is started before each test and stopped after it. Each test signs in through the login screen,
 * then follows every started intent by building the next activity itself. Barcodes arrive either
 * as key events, which is what a keyboard-wedge scanner types, or through onBarcodeDetected on the
 * camera path. Results are checked both on screen and on the server, which is queried over HTTP
 * through ask. The screens load asynchronously, so most steps wait on a condition through waitFor
 * instead of asserting at once. The shared singletons State.Instance and Settings.Instance are
 * filled by sign-in and by preference changes before the screens read them.
 */
package com.example.bbc.ipos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.customViews.ErrorAlertDialog;
import com.example.bbc.ipos.activities.JobActivity;
import com.example.bbc.ipos.activities.JobEditorActivity;
import com.example.bbc.ipos.activities.JobsActivity;
import com.example.bbc.ipos.activities.LogisticContainerDetailsActivity;
import com.example.bbc.ipos.activities.LogisticMainActivity;
import com.example.bbc.ipos.activities.LoginActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.ManualMoveActivity;
import com.example.bbc.ipos.activities.MoveJobEditorActivity;
import com.example.bbc.ipos.activities.PickingJobEditorActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Warehouse logistics (logistic mode), driven through the screens with a keyboard-wedge scanner against the stand-in back office. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: the lists show all their rows (Robolectric's smooth scrolling to a hidden row never ends)
public class LogisticsTest {

    /**
     * The back office for the current test: a new one is started in startServer and stopped in
     * stopServer, so jobs added, finished or paused and containers moved in one test are not seen
     * by the next.
     */
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // Passes 0 as the port; the address actually in use is read back through address() in ask
        // and handed to the app by TestSupport.pointDataSourceAt in typeSignIn.
        server = BackOfficeServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Checks what the logistic home loads after sign-in, that logging out clears the saved
     * password and the packing location, and then that a store whose user signs in with logistic
     * mode off still ends up on the logistic home.
     */
    @Test
    public void homeLoadsContainerTypesPackingLocationAndJobCountThenLogsOut() {
        LogisticMainActivity home = signIn();
        assertEquals(6, State.Instance.productContainerTypes.size());
        assertEquals("Packing area", State.Instance.defaultPackingLocation.Name);
        // The jobs button label joins the localized word and the open job count, so 4 open jobs
        // read "Jobs: 4" in English.
        assertEquals(home.getString(R.string.GeneralJobs) + ": 4", text(home, R.id.btJobs));
        assertEquals("T1 - anna@example.com", text(home, R.id.tvDeviceInfo));

        // clickMenuItem runs the options item as if chosen from the action bar; the next started
        // intent must be the login screen.
        shadowOf(home).clickMenuItem(R.id.btLogOut);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(PreferenceManager.getDefaultSharedPreferences(home).getString("password_preference", null));
        assertNull(State.Instance.defaultPackingLocation);

        // a store with only the logistics module: the main screen hands over to the logistic home
        Activity login = typeSignIn("warehouse12@example.com", "secret12", false);
        // typeSignIn passed false for logistic mode here, so the login screen starts MainActivity
        // instead of the logistic home.
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Only create() is run, not setup(): MainActivity finishes during onCreate, after which
        // the test follows the intent it started to the logistic home.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).create().get();
        assertTrue(main.isFinishing());
        LogisticMainActivity warehouse = Robolectric.buildActivity(LogisticMainActivity.class, nextStarted(main)).setup().get();
        // Both conditions are awaited because the job count and the packing location come from
        // separate loads; this store has no open jobs, so the label ends in ": 0".
        waitFor(() -> text(warehouse, R.id.btJobs).equals(warehouse.getString(R.string.GeneralJobs) + ": 0") && State.Instance.defaultPackingLocation != null);
    }

    /**
     * Creates a manual move job, loads two containers, drops each at its own location and checks
     * on the server that both moved once the job is finished.
     */
    @Test
    public void manualMoveCreatesTheJobMovesContainersAndFinishes() {
        LogisticMainActivity home = signIn();
        ManualMoveActivity move = startManualMove(home, "Refill bay A");
        // The job exists on the server as soon as the description dialog is confirmed, before any
        // container is scanned; openJobOnServer finds it only while it is open.
        JsonObject job = openJobOnServer("12101");
        assertEquals("Refill bay A", job.get("Description").getAsString());
        assertEquals("MOV", job.get("Type").getAsString());

        // Containers scanned before any location go to the loaded list, so two scans give two
        // rows.
        scan(move, "UDC12004");
        scan(move, "UDC12005");
        waitFor(() -> ((ListView) move.findViewById(R.id.lvLoadedItems)).getAdapter().getCount() == 2);
        // A location scanned while containers are loaded opens the moved section for that
        // location.
        scan(move, "LOC-12-A-02-1");
        waitFor(() -> move.findViewById(R.id.llMovedItems).getVisibility() == View.VISIBLE);
        assertEquals(move.getString(R.string.ManualMoveActivityMovedUDCsTo, "A-02-1"), text(move, R.id.tvMovedItems));
        // Scanning a loaded container after a location moves it there; its row shows the old
        // location, an arrow and the new one.
        scan(move, "UDC12004");
        assertEquals("[12004, UDC12004, Receiving dock, →, A-02-1]", rowTexts(move, R.id.lvMovedItems).toString());

        // Closing the location hides the moved section and keeps the container that was not moved
        // in the loaded list.
        move.findViewById(R.id.btMove).performClick(); // done with this location
        assertEquals(View.GONE, move.findViewById(R.id.llMovedItems).getVisibility());
        assertEquals("[12005, UDC12005, Receiving dock]", rowTexts(move, R.id.lvLoadedItems).toString());
        // Finish stays hidden while UDC12005 is still loaded and shows once it has been dropped at
        // B-01-1.
        assertEquals(View.GONE, move.findViewById(R.id.btFinishJob).getVisibility());
        scan(move, "LOC-12-B-01-1");
        waitFor(() -> move.findViewById(R.id.llMovedItems).getVisibility() == View.VISIBLE);
        scan(move, "UDC12005");
        assertEquals(View.VISIBLE, move.findViewById(R.id.btFinishJob).getVisibility());

        move.findViewById(R.id.btFinishJob).performClick();
        confirm();
        // Only after the confirmed finish does the job leave the open list, and then the server
        // holds both containers at the scanned locations.
        waitFor(() -> openJobOnServer("12101") == null);
        assertEquals("LOC-12-A-02-1", container("UDC12004").get("LocationBarcode").getAsString());
        assertEquals("LOC-12-B-01-1", container("UDC12005").get("LocationBarcode").getAsString());
        // The editor finishes itself once the job is closed, which returns to the logistic home.
        waitFor(move::isFinishing); // back to the logistic home
    }

    /**
     * Checks the jobs list contents and refresh, that a job held by another terminal cannot be
     * continued here, and that starting a job claims it and writes it to a local file.
     */
    @Test
    public void jobsListRefreshesAndStartsAJobOnlyOnItsTerminal() throws Exception {
        LogisticMainActivity home = signIn();
        JobsActivity jobs = openJobs(home);
        // Row 0 texts, in view order: type, status, description, document and supplier, and the
        // first instruction.
        List<String> check = rowTexts(jobs, R.id.lvJobs, 0);
        assertEquals("[Check, Not started, Check delivery from Supplier Twelve, DDT-12-001/10-01-2026 - Supplier Twelve SRL, "
                + jobs.getString(R.string.JobScanUDC) + "]", check.toString());
        assertEquals(4, ((ListView) jobs.findViewById(R.id.lvJobs)).getAdapter().getCount());

        // Sending the copy without JobId through AddJob adds a fifth open job; the list only shows
        // it after the refresh click.
        JsonObject added = openJobOnServer("12003").deepCopy(); // the back office assigns one more job
        added.remove("JobId");
        ask("AddJob", added);
        jobs.findViewById(R.id.btRefresh).performClick();
        waitFor(() -> ((ListView) jobs.findViewById(R.id.lvJobs)).getAdapter().getCount() == 5);

        // Job 12004 is held by terminal 2 on the server, so continuing it raises a dialog naming
        // that terminal instead of opening an editor.
        JobActivity other = openJob(jobs, "12004");
        assertEquals(View.VISIBLE, other.findViewById(R.id.btContinueJob).getVisibility());
        other.findViewById(R.id.btContinueJob).performClick();
        assertEquals(other.getString(R.string.JobActivityJobStartedOnOtherTerminal, "2"), dialogMessage());

        JobActivity job = openJob(jobs, "12001");
        assertEquals(View.GONE, job.findViewById(R.id.btContinueJob).getVisibility());
        // Starting a job records this terminal as "1" in the job's ScannerId on the server before
        // the editor opens.
        job.findViewById(R.id.btStartJob).performClick();
        Intent editor = nextStarted(job);
        assertEquals(JobEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("1", openJobOnServer("12001").get("ScannerId").getAsString());
        // The started job is also saved as text under Logistic/ in the app's external files
        // directory; the check reads its goods details back from that file.
        String file = new String(Files.readAllBytes(new File(job.getExternalFilesDir(null), "Logistic/12001_CHK_12-01-2026.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("\"EntranceGoodsDetails\":[{\"StyleId\":12001,\"Quantity\":3.0"));
    }

    /**
     * Walks a goods receipt check: put products in a container at a location, change a scan's
     * quantity, reject then allow an extra product, duplicate and delete a container, pause, undo
     * and finish.
     */
    @Test
    public void goodsReceiptCheckScansBoxesPausesUndoesAndFinishes() {
        LogisticMainActivity home = signIn();
        JobsActivity jobs = openJobs(home);
        JobEditorActivity editor = startCheck(jobs);
        assertEquals(editor.getString(R.string.GeneralEG) + ": DDT-12-001/10-01-2026", text(editor, R.id.tvDocumentInfo));
        assertEquals("Supplier Twelve SRL", text(editor, R.id.tvSupplierName));

        // The container comes first, then its location, then products; the location shows once the
        // container is placed.
        scan(editor, "UDC12101");
        scan(editor, "LOC-12-A-01-1");
        waitFor(() -> text(editor, R.id.tvUDCLocation).equals("A-01-1"));
        scan(editor, "1200000000011");
        waitFor(() -> text(editor, R.id.tvTotalItemsCount).equals("1/5"));
        // The second scan first counts 1, giving 2/5; setting the last scan's quantity to 2 gives
        // 1 + 2 = 3 of the 5 items expected.
        scan(editor, "1200000000011");
        editor.findViewById(R.id.tvLastScannedBarcode).performClick(); // the last scan counts 2
        AlertDialog quantity = dialog();
        ((EditText) quantity.findViewById(R.id.editText)).setText("2");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("3/5", text(editor, R.id.tvTotalItemsCount));
        // The product row shows scanned over expected for the style, 3/3, and the quantity now
        // held in this container.
        assertEquals("[T-shirt, 3/3, 1200000000011, In UDC: 3, 12001, P12-TSHIRT, Blue, M]".replace("In UDC", editor.getString(R.string.GeneralInUDC)),
                rowTexts(editor, R.id.lvProducts).toString());

        // A product that is not on the delivery is refused with an error dialog that names the
        // product and the container.
        scan(editor, "1200000000042"); // not in the delivery
        waitFor(() -> errorShown(editor.getString(R.string.JobEditorActivityProductNotAllowedInContainer, "Socks", "12101")));
        // The box menu switches the container's content type to extra products and its kind to
        // indivisible; after that the same product is accepted and the count goes to 4/5.
        boxMenu(editor, R.id.btISTKType);
        boxMenu(editor, R.id.btEPType);
        assertEquals("Extra Products", text(editor, R.id.tvUDCContentType));
        assertEquals(editor.getString(R.string.GeneralIndivisible), text(editor, R.id.tvUDCType));
        scan(editor, "1200000000042");
        waitFor(() -> text(editor, R.id.tvTotalItemsCount).equals("4/5"));

        // Duplicating copies the container with its contents; scanning a new barcode names the
        // copy, so there are 2 containers and 4 × 2 = 8 items against the 5 expected.
        boxMenu(editor, R.id.btDuplicateUDC);
        confirm();
        scan(editor, "UDC12102");
        assertEquals(editor.getString(R.string.GeneralUDCs) + ": 2", text(editor, R.id.tvTotalUDCsCount));
        assertEquals("8/5", text(editor, R.id.tvTotalItemsCount));
        scan(editor, "UDC12102");
        // Deleting the copy drops the count back to one container.
        boxMenu(editor, R.id.btDeleteUDS);
        confirm();
        assertEquals(editor.getString(R.string.GeneralUDCs) + ": 1", text(editor, R.id.tvTotalUDCsCount));

        // Pausing returns to the jobs list; continuing the same job restores the 4/5 count that
        // was saved.
        shadowOf(editor).clickMenuItem(R.id.btPause);
        assertEquals(JobsActivity.class.getName(), nextStarted(editor).getComponent().getClassName());
        JobEditorActivity resumed = continueCheck(jobs);
        assertEquals("4/5", text(resumed, R.id.tvTotalItemsCount));
        // The fifth item brings the count to 5/5, and then undo is confirmed; continuing again
        // shows 4/5, so that scan was not kept.
        scan(resumed, "1200000000035");
        waitFor(() -> text(resumed, R.id.tvTotalItemsCount).equals("5/5"));
        shadowOf(resumed).clickMenuItem(R.id.btUndo);
        confirm();
        assertEquals(JobsActivity.class.getName(), nextStarted(resumed).getComponent().getClassName());

        JobEditorActivity last = continueCheck(jobs);
        assertEquals("4/5", text(last, R.id.tvTotalItemsCount));
        last.findViewById(R.id.btFinishJob).performClick();
        confirm();
        waitFor(() -> openJobOnServer("12001") == null);
        // On the server after finishing: the container sits at the scanned location, has the type
        // chosen through the box menu and two product rows, while the deleted copy does not exist
        // at all.
        JsonObject box = container("UDC12101");
        assertEquals("LOC-12-A-01-1", box.get("LocationBarcode").getAsString());
        assertEquals("12006", box.get("ProductContainerTypeId").getAsString());
        assertEquals(2, box.getAsJsonArray("ProductContainerDetails").size());
        assertNull(container("UDC12102"));
    }

    /**
     * Finishing is refused first while a container is empty and then while it has no location; in
     * both cases the job stays open and nothing is saved to the server.
     */
    @Test
    public void aCheckWithAnEmptyOrUnplacedContainerCannotBeFinished() {
        LogisticMainActivity home = signIn();
        JobEditorActivity editor = startCheck(openJobs(home));
        scan(editor, "UDC12101");
        scan(editor, "LOC-12-A-01-1");
        scan(editor, "1200000000011");
        waitFor(() -> text(editor, R.id.tvTotalItemsCount).equals("1/5"));
        scan(editor, "UDC12102");

        editor.findViewById(R.id.btFinishJob).performClick();
        // The warning lists the offending containers in parentheses.
        assertEquals(editor.getString(R.string.JobEditorEmptyUDCs, "(UDC12102)"), dialogMessage());
        // The first warning is dismissed before the test goes on scanning.
        TestSupport.latestDialog().dismiss();
        scan(editor, "1200000000035");
        waitFor(() -> text(editor, R.id.tvTotalItemsCount).equals("2/5"));
        editor.findViewById(R.id.btFinishJob).performClick();
        assertEquals(editor.getString(R.string.JobEditorUDCsNotMoved, "(UDC12102)"), dialogMessage());
        // UDC12101 was placed and filled but is still absent on the server, because contents are
        // only sent when the job finishes.
        assertNotNull(openJobOnServer("12001"));
        assertNull(container("UDC12101"));
    }

    /**
     * Picks an order into two destination containers, with wrong source and product scans, a
     * changed quantity, a whole indivisible container and a skipped source, and then checks every
     * container's content on the server.
     */
    @Test
    public void pickingFollowsTheRouteIntoTwoDestinationsWithSkipAndChangedQuantity() {
        LogisticMainActivity home = signIn();
        JobsActivity jobs = openJobs(home);
        JobActivity job = openJob(jobs, "12002");
        assertEquals("Order 12-001", text(job, R.id.tvJobInfo));
        job.findViewById(R.id.btStartJob).performClick();
        PickingJobEditorActivity pick = Robolectric.buildActivity(PickingJobEditorActivity.class, nextStarted(job)).setup().get();
        // Zero picked out of 11 items to pick on the whole route.
        assertEquals("0/11", text(pick, R.id.tvPickingQuantities));
        assertEquals(pick.getString(R.string.PickingActivityScanDestinationUDS), text(pick, R.id.tvGuideline));

        // The first scan names the destination container, which is put at the default packing
        // location; the route then shows its first source location.
        scan(pick, "UDC12201"); // destination, put at the packing location
        assertEquals(pick.getString(R.string.PickingActivityGoToNextLocation), text(pick, R.id.tvGuideline));
        assertEquals(pick.getString(R.string.GeneralLocation) + ": A-01-1", text(pick, R.id.tvLocation));
        assertEquals("Packing area", text(pick, R.id.tvDestinationLocation));
        // A container other than the one the route expects at this location is refused, and the
        // message names the expected one.
        scan(pick, "UDC12003");
        assertTrue(errorShown(pick.getString(R.string.PickingActivityInvalidSrcUDCBarcode, "UDC12003", "12001")));
        scan(pick, "UDC12001");
        assertEquals("T-shirt", text(pick, R.id.tvProductDescription));
        scan(pick, "1200000000028");
        assertTrue(errorShown(pick.getString(R.string.PickingActivityInvalidProductBarcode, "1200000000028", "T-shirt")));
        // Two T-shirt scans finish the first row of UDC12001 at 2/11, and the editor moves to the
        // next row of the same container, size L.
        scan(pick, "1200000000011");
        scan(pick, "1200000000011");
        assertEquals(pick.getString(R.string.GeneralSize) + ": L", text(pick, R.id.tvSize)); // the next row of the same container
        assertEquals("2/11", text(pick, R.id.tvPickingQuantities));

        // The item card's popup changes the current row's picked quantity to 3; that finishes
        // UDC12001, so the guideline asks for the next location and container.
        pick.findViewById(R.id.cvPickingItem).performClick();
        popupItem(R.id.btChangeQuantity);
        AlertDialog quantity = dialog();
        ((EditText) quantity.findViewById(R.id.editText)).setText("3");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(pick.getString(R.string.PickingActivityGoToNextLocationAndTakeUDC), text(pick, R.id.tvGuideline));

        // Adding a new destination closes the current one: it is saved to the job on the server as
        // one container while the job stays open, and the editor asks for a destination again.
        pick.findViewById(R.id.cvPickingDestination).performClick();
        popupItem(R.id.btAddNewUDS); // close this destination: saved, job still open
        waitFor(() -> text(pick, R.id.tvGuideline).equals(pick.getString(R.string.PickingActivityScanDestinationUDS)));
        assertEquals(1, openJobOnServer("12002").getAsJsonArray("JobContainers").size());
        assertNotNull(openJobOnServer("12002"));
        scan(pick, "UDC12202");
        // The whole indivisible container counts at once: 2 + 3 already picked plus its 4 items
        // gives 9/11.
        scan(pick, "UDC12002"); // indivisible: the whole container is taken
        assertEquals("9/11", text(pick, R.id.tvPickingQuantities));
        // Skipping the last source container leaves nothing more on the route, even though 2 items
        // were never picked.
        pick.findViewById(R.id.cvPickingSource).performClick();
        popupItem(R.id.btSkip);
        assertEquals(pick.getString(R.string.PickingActivityAllTheProductsWerePicked), text(pick, R.id.tvGuideline));

        pick.findViewById(R.id.btFinishJob).performClick();
        confirm();
        waitFor(() -> openJobOnServer("12002") == null);
        // UDC12201 got 2 M and 3 L T-shirts; UDC12202 got all of UDC12002 and stands at the
        // packing location; UDC12001 kept 10 − 2 = 8 and 5 − 3 = 2.
        assertEquals("[1200000000011 x2, 1200000000028 x3]", contents("UDC12201"));
        assertEquals("[1200000000035 x4]", contents("UDC12202"));
        assertEquals("LOC-PACK-01", container("UDC12202").get("LocationBarcode").getAsString());
        assertEquals("[1200000000011 x8, 1200000000028 x2]", contents("UDC12001"));
        assertEquals("[]", contents("UDC12002"));
        assertEquals("[1200000000035 x6, 1200000000042 x8]", contents("UDC12003")); // skipped
    }

    /**
     * Pausing a manual move with Back keeps its loaded containers, and continuing it from the jobs
     * list restores them and lets it finish.
     */
    @Test
    public void manualMoveContinuesFromTheList() {
        LogisticMainActivity home = signIn();
        ManualMoveActivity move = startManualMove(home, "Dock to A");
        scan(move, "UDC12004");
        waitFor(() -> ((ListView) move.findViewById(R.id.lvLoadedItems)).getAdapter().getCount() == 1);
        move.onBackPressed(); // paused
        assertTrue(move.isFinishing());

        JobsActivity jobs = openJobs(home);
        JobActivity job = openJob(jobs, "12101");
        // The paused move is the fifth job row, and its status text is the second text of that
        // row.
        assertEquals(jobs.getString(R.string.GeneralPaused), rowTexts(jobs, R.id.lvJobs, 4).get(1));
        job.findViewById(R.id.btContinueJob).performClick();
        ManualMoveActivity continued = Robolectric.buildActivity(ManualMoveActivity.class, nextStarted(job)).setup().get();
        assertEquals("[12004, UDC12004, Receiving dock]", rowTexts(continued, R.id.lvLoadedItems).toString());
        scan(continued, "LOC-12-A-01-1");
        waitFor(() -> continued.findViewById(R.id.llMovedItems).getVisibility() == View.VISIBLE);
        scan(continued, "UDC12004");
        continued.findViewById(R.id.btFinishJob).performClick();
        confirm();
        waitFor(() -> openJobOnServer("12101") == null);
        assertEquals("LOC-12-A-01-1", container("UDC12004").get("LocationBarcode").getAsString());
        // A continued move returns to the jobs list when it finishes, unlike a move started from
        // the home.
        assertEquals(JobsActivity.class.getName(), nextStarted(continued).getComponent().getClassName());
    }

    /**
     * Runs an automatic move with the camera scanner: a wrong source and a wrong destination are
     * refused, and the container's new location reaches the server only on finish.
     */
    @Test
    public void automaticMoveTakesTheSourceContainerToItsLocation() {
        LogisticMainActivity home = signIn();
        JobActivity automatic = openJob(openJobs(home), "12003");
        automatic.findViewById(R.id.btStartJob).performClick();
        // with the camera scanner: the scan button is held for each code
        PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("scannerType_preference", 0).commit();
        Settings.Instance.loadSettings(home);
        MoveJobEditorActivity editor = Robolectric.buildActivity(MoveJobEditorActivity.class, nextStarted(automatic)).setup().get();
        assertEquals("12003 - " + editor.getString(R.string.GeneralMove), editor.getTitle().toString());
        assertEquals(editor.getString(R.string.PickingActivityGoToNextLocationAndTakeUDC), text(editor, R.id.tvGuideline));
        assertEquals(editor.getString(R.string.GeneralLocation) + ": B-01-1", text(editor, R.id.tvSourceLocation));
        assertEquals(View.GONE, editor.findViewById(R.id.btFinishJob).getVisibility());

        View scanButton = editor.findViewById(R.id.btScan);
        // Two full presses with nothing detected come before the first detection.
        for (int press = 0; press < 2; press++) {
            scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // Each detection follows an ACTION_DOWN on the scan button, because the camera only looks
        // while the button is held.
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        editor.onBarcodeDetected("LOC-12-A-01-1");
        // A location where the source container is expected is refused, and the message names the
        // expected UDC12006.
        assertTrue(errorShown(editor.getString(R.string.PickingActivityInvalidSrcUDCBarcode, "LOC-12-A-01-1", "12006")));
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        editor.onBarcodeDetected("UDC12006");
        // Taking the source container makes the editor ask for the destination location, which is
        // A-01-1.
        assertEquals(editor.getString(R.string.GeneralScanLocationForDestUDS), text(editor, R.id.tvGuideline));
        assertEquals(editor.getString(R.string.GeneralLocation) + ": A-01-1", text(editor, R.id.tvDestinationLocation));
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        editor.onBarcodeDetected("HELLO42");
        // A code that is not the expected location is refused with a location error.
        assertTrue(errorShown(editor.getString(R.string.PickingActivityInvalidLocationBarcode, "HELLO42")));
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        editor.onBarcodeDetected("LOC-12-A-01-1");
        // Scanning the right destination completes the move on screen and shows Finish.
        waitFor(() -> editor.findViewById(R.id.btFinishJob).getVisibility() == View.VISIBLE);
        assertEquals(editor.getString(R.string.MoveJobEditorActivityAllTheUDCsWereMoved), text(editor, R.id.tvGuideline));
        // The server still has the container at B-01-1 at this point; the move is sent only when
        // the job is finished.
        assertEquals("LOC-12-B-01-1", container("UDC12006").get("LocationBarcode").getAsString());
        // letting go of the button releases the camera of the finished job; a further press does nothing
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        editor.findViewById(R.id.btFinishJob).performClick();
        confirm();
        waitFor(() -> openJobOnServer("12003") == null);
        assertEquals("LOC-12-A-01-1", container("UDC12006").get("LocationBarcode").getAsString());
        // A job started from the jobs list returns there when it is finished.
        assertEquals(JobsActivity.class.getName(), nextStarted(editor).getComponent().getClassName());
    }

    /**
     * Skips every source of a picking job while the camera scanner is on, then checks that
     * pressing the scan button again after the camera was released leaves the finished screen as
     * it was.
     */
    @Test
    public void aFinishedPickingIgnoresTheCameraScanButtonOnceTheCameraIsReleased() {
        LogisticMainActivity home = signIn();
        JobActivity job = openJob(openJobs(home), "12002");
        job.findViewById(R.id.btStartJob).performClick();
        PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("scannerType_preference", 0).commit();
        Settings.Instance.loadSettings(home);
        PickingJobEditorActivity pick = Robolectric.buildActivity(PickingJobEditorActivity.class, nextStarted(job)).setup().get();
        // The destination is given directly through onBarcodeDetected, without pressing the scan
        // button.
        pick.onBarcodeDetected("UDC12201");
        // Job 12002 has three source containers on its route, so three skips reach the end.
        for (int source = 0; source < 3; source++) { // each source container skipped
            pick.findViewById(R.id.cvPickingSource).performClick();
            popupItem(R.id.btSkip);
        }
        assertEquals(pick.getString(R.string.PickingActivityAllTheProductsWerePicked), text(pick, R.id.tvGuideline));

        View scanButton = pick.findViewById(R.id.btScan);
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); // the camera is released
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Finish is still shown after the press that followed the release.
        assertEquals(View.VISIBLE, pick.findViewById(R.id.btFinishJob).getVisibility());
    }

    /**
     * Checks that a list row with no product info, when built into a recycled row view, shows only
     * its own barcode and quantity and none of the texts left from the reused row.
     */
    @Test
    public void aContainerRowWithoutBarcodeInfoShowsNothingOfTheRowItReuses() {
        // The extra detail row is added to UDC12001 on the server under the data object's lock,
        // before sign-in sends any request.
        synchronized (server.data) { // a product the back office has no barcode info for
            server.data.first("ProductContainers", c -> c.get("Barcode").getAsString().equals("UDC12001")).getAsJsonArray("ProductContainerDetails")
                    .add(JsonParser.parseString("{\"Barcode\": \"1200000000998\", \"StyleId\": 12998, \"Quantity\": 1}"));
        }
        LogisticMainActivity home = signIn();
        home.findViewById(R.id.btUDCContent).performClick();
        LogisticContainerDetailsActivity content = Robolectric.buildActivity(LogisticContainerDetailsActivity.class, nextStarted(home)).setup().get();
        scan(content, "UDC12001");
        ListView list = content.findViewById(R.id.lvProducts);
        // Both conditions are awaited because the box view and the product rows appear separately.
        waitFor(() -> content.findViewById(R.id.boxCustomView).getVisibility() == View.VISIBLE && rowTexts(content, R.id.lvProducts).contains("T-shirt"));
        // Row 0's view is passed as convertView for row 2, which is what a ListView does when it
        // recycles a row; row 2 is the added detail with no product info.
        View reused = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list); // as the list recycles a row
        List<String> texts = new ArrayList<>();
        collect(reused, texts);
        // collect skips views that are not visible, so hidden leftovers from row 0 do not appear
        // in the list.
        assertEquals("[1200000000998, " + content.getString(R.string.GeneralInUDC) + ": 1]", texts.toString());
    }

    /**
     * Scans a container in the content screen and checks its rows, a barcode the server does not
     * know and a container that fails to load, and then the camera preview, which shows only while
     * the scan button is held.
     */
    @Test
    public void containerContentShowsTheProductsOfAScannedContainer() {
        LogisticMainActivity home = signIn();
        home.findViewById(R.id.btUDCContent).performClick();
        LogisticContainerDetailsActivity content = Robolectric.buildActivity(LogisticContainerDetailsActivity.class, nextStarted(home)).setup().get();
        assertEquals(content.getString(R.string.GeneralScanUDC), text(content, R.id.tvGuideline));

        scan(content, "UDC12001");
        waitFor(() -> content.findViewById(R.id.boxCustomView).getVisibility() == View.VISIBLE && rowTexts(content, R.id.lvProducts).contains("T-shirt"));
        // The item count is the sum of the row quantities: 10 + 5 = 15.
        assertEquals(content.getString(R.string.GeneralItems) + ": 15", text(content, R.id.tvUDCItemsCount));
        assertEquals("A-01-1", text(content, R.id.tvUDCLocation));
        String inUdc = content.getString(R.string.GeneralInUDC);
        assertEquals("[T-shirt, 1200000000011, " + inUdc + ": 10, 12001, P12-TSHIRT, Blue, M, T-shirt, 1200000000028, " + inUdc + ": 5, 12001, P12-TSHIRT, Blue, L]",
                rowTexts(content, R.id.lvProducts).toString());

        scan(content, "UDC12999");
        waitFor(() -> content.getString(R.string.NoUDCFoundWithBarcode, "UDC12999").equals(ShadowToast.getTextOfLatestToast()));
        // An unknown barcode only raises a toast, and the box view for the earlier container is
        // hidden again.
        assertEquals(View.GONE, content.findViewById(R.id.boxCustomView).getVisibility());
        scan(content, "UDC12007");
        waitFor(() -> content.getString(R.string.GeneralCouldNotLoadUDCContent).equals(ShadowToast.getTextOfLatestToast()));

        // with the camera scanner (the default setting) the scan button is shown and the camera looks while it is held
        PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("scannerType_preference", 0).commit();
        Settings.Instance.loadSettings(home);
        home.findViewById(R.id.btUDCContent).performClick();
        // A new content screen is built because the scanner setting is read when the screen is
        // created.
        LogisticContainerDetailsActivity camera = Robolectric.buildActivity(LogisticContainerDetailsActivity.class, nextStarted(home)).setup().get();
        View scanButton = camera.findViewById(R.id.btScan);
        assertEquals(View.VISIBLE, scanButton.getVisibility());
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraPreview).getVisibility());
        scanButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, camera.findViewById(R.id.cameraPreview).getVisibility());
    }

    // ---------- helpers

    /** Signs in as anna@example.com with the logistic setting on, a keyboard-wedge scanner and the job description asked. */
    private LogisticMainActivity signIn() {
        // Logistic mode is passed as true, so the login screen starts the logistic home directly.
        Activity login = typeSignIn("anna@example.com", "secret1", true);
        Intent next = nextStarted(login);
        assertEquals(LogisticMainActivity.class.getName(), next.getComponent().getClassName());
        LogisticMainActivity home = Robolectric.buildActivity(LogisticMainActivity.class, next).setup().get();
        // The home loads container types, the packing location and the job count separately; the
        // jobs label only gets its colon once the count is shown, so waiting on all three keeps
        // tests from reading half-loaded state.
        waitFor(() -> State.Instance.productContainerTypes.size() > 0 && State.Instance.defaultPackingLocation != null
                && text(home, R.id.btJobs).contains(":"));
        return home;
    }

    private Activity typeSignIn(String email, String password, boolean logisticMode) {
        // Points the app at this test's server and grants camera access, then writes the
        // preferences before the login screen exists so that it reads them; commit writes them
        // synchronously.
        TestSupport.pointDataSourceAt(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("logisticMode_preference", logisticMode).putInt("scannerType_preference", 2)
                .putBoolean("requestJobDesc_preference", true).commit();
        Activity login = Launcher.launch(LoginActivity.class);
        login.<EditText>findViewById(R.id.etEmail).setText(email);
        login.<EditText>findViewById(R.id.etPassword).setText(password);
        login.findViewById(R.id.btSignIn).performClick();
        return login;
    }

    private ManualMoveActivity startManualMove(LogisticMainActivity home, String description) {
        // With job descriptions asked, the move button opens a dialog, and confirming it starts
        // the move editor.
        home.findViewById(R.id.btMoveUDC).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(description);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Robolectric.buildActivity(ManualMoveActivity.class, nextStarted(home)).setup().get();
    }

    private JobsActivity openJobs(LogisticMainActivity home) {
        home.findViewById(R.id.btJobs).performClick();
        JobsActivity jobs = Robolectric.buildActivity(JobsActivity.class, nextStarted(home)).setup().get();
        // Waits until the jobs list has rows, since they arrive from the server after the screen
        // opens.
        waitFor(() -> ((ListView) jobs.findViewById(R.id.lvJobs)).getAdapter().getCount() > 0);
        return jobs;
    }

    /** Refreshes the list and clicks the job's row. */
    private JobActivity openJob(JobsActivity jobs, String jobId) {
        ListView list = jobs.findViewById(R.id.lvJobs);
        // The first item is kept by reference; the wait below needs a different object at position
        // 0, so the refresh has really replaced the adapter's data. If the list was empty, any
        // non-null first item counts.
        Object before = list.getAdapter().getCount() > 0 ? list.getAdapter().getItem(0) : null;
        jobs.findViewById(R.id.btRefresh).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != before && position(list, jobId) >= 0);
        int position = position(list, jobId);
        // The row view is built by the adapter with a null convertView and passed to
        // performItemClick, as a tap on it would be.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return Robolectric.buildActivity(JobActivity.class, nextStarted(jobs)).setup().get();
    }

    private JobEditorActivity startCheck(JobsActivity jobs) {
        JobActivity job = openJob(jobs, "12001");
        job.findViewById(R.id.btStartJob).performClick();
        return Robolectric.buildActivity(JobEditorActivity.class, nextStarted(job)).setup().get();
    }

    private JobEditorActivity continueCheck(JobsActivity jobs) {
        JobActivity job = openJob(jobs, "12001");
        job.findViewById(R.id.btContinueJob).performClick();
        return Robolectric.buildActivity(JobEditorActivity.class, nextStarted(job)).setup().get();
    }

    /**
     * Linear search of the adapter for the row whose JobId, as a string, equals jobId; returns -1
     * if none does.
     */
    private static int position(ListView list, String jobId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(((com.example.bbc.dataModels.Job) list.getAdapter().getItem(i)).JobId).equals(jobId)) return i;
        }
        return -1;
    }

    /** What a keyboard-wedge scanner types: the code's keys, then Enter. */
    private static void scan(Activity activity, String code) {
        // The virtual keyboard map turns each character into its key-down and key-up events, so
        // activity key handling receives the code just as a wedge scanner types it.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        // Enter ends the code; the scanned screens act on a code only when Enter arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Runs the main looper's pending work, so whatever the scan posted is done before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the box menu of the check editor and picks an item. */
    private static void boxMenu(JobEditorActivity editor, int itemId) {
        // Clicking the box card opens its popup menu, and the chosen item is then run from that
        // popup.
        editor.findViewById(R.id.cvBox).performClick();
        popupItem(itemId);
    }

    private static void popupItem(int itemId) {
        // Takes the popup opened last, runs the item's action as if tapped, and then idles so the
        // resulting work is done.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen, once shown (its listeners are set when it shows). */
    private static AlertDialog dialog() {
        // Idles first because the dialog may be shown from posted work, and its button listeners
        // exist only after it is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) TestSupport.latestDialog();
    }

    private static void confirm() {
        (dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        Dialog dialog = TestSupport.latestDialog();
        // Reads the standard message view of the dialog shown last.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean errorShown(String message) {
        Dialog dialog = TestSupport.latestDialog();
        // False when the dialog shown last is not an ErrorAlertDialog or shows another text.
        return dialog instanceof ErrorAlertDialog && message.equals(((TextView) dialog.findViewById(R.id.tvErrorMessage)).getText().toString());
    }

    private static Intent nextStarted(Activity activity) {
        // A one-element array carries the intent out of the lambda; Robolectric's
        // getNextStartedActivity removes each intent it returns, so each start is read only once.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Delegates to TestSupport.waitFor, which the tests rely on to return only once the
        // condition holds.
        TestSupport.waitFor(condition);
    }

    private static String text(Activity activity, int id) {
        // Casts the view to TextView, so the id must belong to a text view or a button.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of every row of a list, built by its adapter as the list would. */
    private static List<String> rowTexts(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Joins the texts of every row, in row order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.addAll(rowTexts(activity, listId, i));
        return texts;
    }

    private static List<String> rowTexts(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Builds the row with a null convertView, so the texts come from a fresh view and not from
        // any row the list shows.
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Depth first; an invisible or gone view is skipped together with its children, and empty
        // texts are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Asks the stand-in back office as the app would (POST /Operation with a JSON body). */
    private JsonElement ask(String operation, JsonObject body) {
        try {
            // POSTs the JSON body to /operation on the test server's address, as the app does, and
            // returns the parsed reply.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server.address() + "/" + operation).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, fails the
            // test with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** The job among the open jobs of anna's store (null once finished). */
    private JsonObject openJobOnServer(String jobId) {
        JsonObject body = new JsonObject();
        // LoadJobs for store 1 and the signed-in user returns the open jobs only, so a finished
        // job gives null.
        body.addProperty("storeId", 1);
        body.addProperty("userId", "6f1c2a52-0b7e-4b43-9a57-1d2c3e4f5a61");
        for (JsonElement e : ask("LoadJobs", body).getAsJsonArray()) {
            if (e.getAsJsonObject().get("JobId").getAsString().equals(jobId)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject container(String barcode) {
        JsonObject body = new JsonObject();
        body.addProperty("barcode", barcode);
        JsonElement answer = ask("LoadProductContainer", body);
        // The server answers JSON null for an unknown barcode, and that becomes null here.
        return answer.isJsonNull() ? null : answer.getAsJsonObject();
    }

    /** A container's content on the server: "barcode xQuantity" per row. */
    private String contents(String barcode) {
        List<String> rows = new ArrayList<>();
        JsonArray details = container(barcode).getAsJsonArray("ProductContainerDetails");
        // One "barcode xQuantity" entry per detail row, in the server's order, with the quantity
        // written as the server sent it.
        for (JsonElement d : details) rows.add(d.getAsJsonObject().get("Barcode").getAsString() + " x" + d.getAsJsonObject().get("Quantity").getAsString());
        return rows.toString();
    }
}
