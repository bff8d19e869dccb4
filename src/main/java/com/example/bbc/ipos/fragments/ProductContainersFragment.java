/*
 * Lists the container files kept in an "Items" folder under the app's external files directory. It
 * lets the user create a container, open one, or enter an edit mode to select several for deletion
 * or export. onResume rebuilds the list from the folder each time. The adapter keeps the check
 * state, and the Edit, Delete and Export menu items are shown or hidden to match the selection.
 * Export sends one request at a time from a queue, using lastExportedIndex as the shared cursor; a
 * file's name carries its title, a date, a 0/1 exported flag and an optional type code.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.example.bbc.adapters.ProductContainersAdapter;
import com.example.bbc.dataModels.ExportProductContainerRequest;
import com.example.bbc.dataModels.InvProductContainer;
import com.example.bbc.dataModels.InvProductContainerDetail;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.ProductContainerDetailsActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductContainersFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "ProductContainersFragment";

    Activity activity;
    View view;

    ProductContainersAdapter adapter;

    MenuItem btEdit;
    MenuItem btDelete;
    MenuItem btExport;

    ListView lvProductContainers;
    FloatingActionButton fabAddProductContainer;

    /**
     * Changed only through setEditMode, so it stays in step with the adapter's checkbox
     * visibility; item clicks use it to choose between toggling a check and opening the container.
     */
    boolean isEditMode = false;

    /**
     * Passed to the adapter's constructor in setAdapters; after that, this fragment changes the
     * list only through adapter calls.
     */
    List<InvProductContainer> productContainers = new ArrayList<>();

    /**
     * Export queue and cursor. Both must be empty and zero before exportProductContainers runs;
     * endExportProcess resets them so the next export starts from scratch.
     */
    List<ExportProductContainerRequest> exportProductContainerPendingRequests = new ArrayList<>();
    int lastExportedIndex = 0;

    /**
     * Creates the Items folder here, before onResume's first load, so listing the folder finds a
     * directory rather than nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.setTitle(getString(R.string.GeneralProductContainers));

        setHasOptionsMenu(true);
        createDirectoryIfNotExists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindControls must run first, because setAdapters and setListeners use the views it looks
        // up.
        view = inflater.inflate(R.layout.fragment_product_containers, container, false);

        bindControls();
        setAdapters();
        setListeners();

        // Tapping anywhere outside a focused EditText hides the keyboard and drops focus.
        // Returning false lets the touch still reach other listeners.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    View focusedView = v.findFocus();
                    if (focusedView instanceof EditText) {
                        int[] coord = new int[2];
                        focusedView.getLocationOnScreen(coord);
                        // Turns the raw screen point into the focused view's parent coordinates.
                        // For example, with left 20, screen x 120 and raw x 150, x = 150 + 20 -
                        // 120 = 50, which lies inside 20..right, so focus is kept.
                        float x = event.getRawX() + focusedView.getLeft() - coord[0];
                        float y = event.getRawY() + focusedView.getTop() - coord[1];

                        if (focusedView.getLeft() <= x && x <= focusedView.getRight()
                                && focusedView.getTop() <= y && y <= focusedView.getBottom()) {
                            // keep edit text etc. focused
                        } else {
                            hideKeyboard(getActivity());
                            focusedView.clearFocus();
                        }
                    }
                }

                return false;
            }
        });

        return view;
    }

    /**
     * Works from whichever view the activity reports as focused; if none is focused, nothing
     * happens.
     */
    private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Keeps references to the three menu items for later toggling. The menu can be built after the
     * list has loaded, so Edit is hidden here if the list is already empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_containers_menu, menu);

        btEdit = menu.findItem(R.id.btEdit);
        btDelete = menu.findItem(R.id.btDelete);
        btExport = menu.findItem(R.id.btExport);

        // Visibility is set here only for Edit; Delete and Export are left as the menu resource
        // defines them.
        if(adapter != null && adapter.getCount() == 0)
            btEdit.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadProductContainers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.btEdit) {
            setEditMode(true);
            return true;
        } else if (item.getItemId() == R.id.btDelete) {
            checkIfDeleteIsSafe();
            return true;
        } else if (item.getItemId() == R.id.btExport) {
            exportProductContainers();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void bindControls() {
        lvProductContainers = (ListView) view.findViewById(R.id.lvProductContainers);
        fabAddProductContainer = (FloatingActionButton) view.findViewById(R.id.fabAddProductContainer);
    }

    private void setAdapters() {
        adapter = new ProductContainersAdapter(activity, productContainers);
        lvProductContainers.setAdapter(adapter);
    }

    private void setListeners() {
        lvProductContainers.setOnItemClickListener(this);
        lvProductContainers.setOnItemLongClickListener(this);
        fabAddProductContainer.setOnClickListener(this);
    }

    /**
     * Entering edit mode only hides the add button and Edit; Delete and Export appear later
     * through item clicks. Leaving clears every check, hides Delete and Export, and shows Edit
     * again only when there is at least one item.
     */
    private void setEditMode(boolean isEditMode) {
        adapter.setCheckBoxVisible(isEditMode);
        adapter.notifyDataSetChanged();

        if (isEditMode) {
            fabAddProductContainer.setVisibility(View.GONE);
            lvProductContainers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            btEdit.setVisible(false);
        } else {
            adapter.resetItemsCheck();
            fabAddProductContainer.setVisibility(View.VISIBLE);
            btDelete.setVisible(false);
            btExport.setVisible(false);
            lvProductContainers.setChoiceMode(ListView.CHOICE_MODE_NONE);

            if(adapter.getCount() > 0)
                btEdit.setVisible(true);
        }

        this.isEditMode = isEditMode;
    }

    private void createDirectoryIfNotExists() {
        try {
            Util.createDirectoryIfNotExists(activity.getExternalFilesDir(null), "Items");
        }
        catch(Exception ex) {
            Log.e(TAG, "createDirectoryIfNotExists: Error :" + ex.getMessage());
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ProductContainersFragmentCreateDirectoryError), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Clears the adapter and re-reads the folder, so files renamed, deleted or added elsewhere
     * show up on every resume.
     */
    private void loadProductContainers() {

        try {
            adapter.clearProductContainers();

            File productContainersDir = new File(activity.getExternalFilesDir(null), "Items");

            // listFiles returns null when the folder is missing or unreadable; the list then
            // simply stays empty.
            File[] productContainersFiles = productContainersDir.listFiles();
            if (productContainersFiles != null) {
                String fileName;
                for (File file : productContainersFiles) {
                    fileName = file.getName();
                    // A file whose name does not fit the name_date_status[_type] pattern is
                    // skipped with a toast rather than added.
                    if(!isValidFilename(fileName)) {
                        Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ProductContainersFragmentInvalidFilename, fileName), Toast.LENGTH_SHORT);
                        continue;
                    }

                    adapter.addProductContainer(new InvProductContainer(fileName));
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "loadProductContainers: Error: " + ex.getMessage());
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ProductContainersFragmentLoadProductContainersError), Toast.LENGTH_SHORT);
        }

        // btEdit is null until the options menu has been created, so it is checked before use.
        if(adapter.getCount() == 0 && btEdit != null)
            btEdit.setVisible(false);

        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes straight away when every checked container is already exported. Otherwise it asks
     * first; answering No leaves the selection and edit mode as they were.
     */
    private void checkIfDeleteIsSafe() {
        if (adapter.areCheckedItemsExported()) {
            deleteProductContainers();
        } else {
            Util.showCustomAlert(activity,
                    getString(R.string.GeneralWarning),
                    getString(R.string.ProductContainersFragmentUnsafeDelete),
                    getString(R.string.GeneralYes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteProductContainers();
                        }
                    },
                    getString(R.string.GeneralNo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
        }
    }

    /**
     * The adapter removes the checked files from the Items folder. Edit mode is left whether or
     * not that succeeds, which clears the checks.
     */
    private void deleteProductContainers() {

        if (adapter.deleteCheckedItems(new File(activity.getExternalFilesDir(null), "Items")))
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ProductContainersFragmentDeleteSuccessfully), Toast.LENGTH_SHORT);
        else
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);

        adapter.notifyDataSetChanged();
        setEditMode(false);
    }

    /**
     * Builds one request per checked container that could be read. If none could be read, the
     * queue is empty and the process ends at once, which also reloads the list and leaves edit
     * mode.
     */
    private void exportProductContainers(){

        List<InvProductContainer> productContainers = adapter.getCheckedItems();
        exportProductContainerPendingRequests.addAll(getExportProductContainers(productContainers));
        if(exportProductContainerPendingRequests.isEmpty())
            endExportProcess();
        else
            exportProductContainer(exportProductContainerPendingRequests.get(0));
    }

    /**
     * Each callback decides the next step, so requests go out one at a time in queue order. A
     * non-null result is read as the list of barcodes the server rejected.
     */
    private void exportProductContainer(final ExportProductContainerRequest request){
        State.Instance.exportProductContainer(activity, request, new OnRequestListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                if(object != null) {

                    List<String> invalidBarcodes = (List<String>)object;
                    // The file is marked exported even when some barcodes were rejected; the
                    // rejected details are flagged inside the rewritten file.
                    setProductContainerAsExported(request, invalidBarcodes);

                    if(invalidBarcodes.size() == 0)
                        exportNextProductContainer();
                    else
                        showInvalidBarcodesAlert(invalidBarcodes);

                } else {

                    // A null result is handled like a network error, by offering retry, skip or
                    // cancel.
                    showExportAlert(request);
                }
            }

            @Override
            public void onError(String errorMessage) {
                showExportAlert(request);
            }

        });
    }

    /**
     * Not cancelable, so the OK button is the only way forward, and it is what continues the
     * queue.
     */
    private void showInvalidBarcodesAlert(List<String> invalidBarcodes){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.ProductContainersFragmentInvalidBarcodes);
        builder.setCancelable(false);

        builder.setItems(invalidBarcodes.toArray(new String[invalidBarcodes.size()]), null);

        builder.setPositiveButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exportNextProductContainer();
            }
        });

        builder.show();
    }

    /**
     * Moves the cursor on and stops once it passes the end. For example, with 3 requests,
     * finishing index 2 raises the cursor to 3, which equals the size, so endExportProcess runs.
     */
    private void exportNextProductContainer(){
        lastExportedIndex++;
        if(lastExportedIndex == exportProductContainerPendingRequests.size())
            endExportProcess();
        else
            exportProductContainer(exportProductContainerPendingRequests.get(lastExportedIndex));
    }

    /**
     * Reloads the list because exported files now carry the _1 status in their names, then leaves
     * edit mode.
     */
    private void endExportProcess(){
        lastExportedIndex = 0;
        exportProductContainerPendingRequests.clear();
        loadProductContainers();
        setEditMode(false);
    }

    /**
     * Retry resends the request at the current cursor. Continue anyway skips it without renaming
     * its file, using the same steps as exportNextProductContainer. Cancel drops the rest of the
     * queue.
     */
    private void showExportAlert(final ExportProductContainerRequest request){

        Util.showCustomAlert(activity,
                getString(R.string.GeneralError),
                getString(R.string.ProductContainersFragmentExportError, request.Name, Util.dateToShortDateString(request.CreateTime)),
                getString(R.string.GeneralRetry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        exportProductContainer(exportProductContainerPendingRequests.get(lastExportedIndex));
                    }
                },
                getString(R.string.GeneralContinueAnyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        lastExportedIndex++;
                        if(lastExportedIndex == exportProductContainerPendingRequests.size())
                            endExportProcess();
                        else
                            exportProductContainer(exportProductContainerPendingRequests.get(lastExportedIndex));
                    }
                },
                getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        endExportProcess();
                    }
                });
    }

    /**
     * Rebuilds the file's name from the request fields with status 0, and the target name with
     * status 1. For example, title A with code DC turns A_<date>_0_DC into A_<date>_1_DC. The type
     * segment is added only when the code is non-null.
     */
    private void setProductContainerAsExported(final ExportProductContainerRequest request, List<String> invalidBarcodes){
        try {
            File productContainersDir = new File(activity.getExternalFilesDir(null), "Items");

            String typeCode = request.ProductContainerCode != null ? "_" + request.ProductContainerCode : "";
            String notExportedFilename = request.Name + "_" + Util.dateToShortDateString(request.CreateTime) + "_0" + typeCode;
            String exportedFilename = request.Name + "_" + Util.dateToShortDateString(request.CreateTime) + "_1" + typeCode;

            // Mark details whose barcode was rejected as invalid
            for(InvProductContainerDetail detail : request.Details){
                // A detail is flagged invalid when its barcode appears anywhere in the rejected
                // list. The comparison is an exact string match.
                boolean isValid = true;
                for(String barcode : invalidBarcodes){
                    if(barcode.equals(detail.Barcode)) {
                        isValid = false;
                        break;
                    }
                }

                detail.IsValid = isValid;
            }

            File notExportedProductContainer = new File(productContainersDir, notExportedFilename);
            File exportedProductContainer = new File(productContainersDir, exportedFilename);

            // The new file is created and written before the old one is deleted, so the details
            // exist under one of the two names at any time. If the status-1 file already exists,
            // createNewFile returns false and the update stops here.
            if(!exportedProductContainer.createNewFile()){
                throw new Exception(getString(R.string.ProductContainersFragmentCouldNotUpdateStatus, notExportedFilename));
            }

            // Write and save rewritten product container
            InvProductContainer.writeDetails(request.Details, exportedProductContainer);

            if(!notExportedProductContainer.delete())
                throw new Exception(getString(R.string.ProductContainersFragmentCouldNotUpdateStatus, notExportedFilename));

        } catch (Exception ex) {
            Util.showToastMessage(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            Log.e(TAG, "setProductContainerAsExported: Error: " + ex.getMessage());
        }
    }

    /**
     * Copies store and register from Settings, and takes the date, title and type code from the
     * container to match its filename. Reading the container's details from the Items folder can
     * fail.
     */
    private List<ExportProductContainerRequest> getExportProductContainers(List<InvProductContainer> productContainers){
        List<ExportProductContainerRequest> requests = new ArrayList<>();
        File productContainersDir = new File(activity.getExternalFilesDir(null), "Items");

        for(InvProductContainer productContainer : productContainers) {
            ExportProductContainerRequest request = new ExportProductContainerRequest();
            request.StoreId = Settings.Instance.storeId;
            request.CashRegister = Settings.Instance.cashRegister;
            request.CreateTime = Util.stringToShortDate(productContainer.date);
            request.Name = productContainer.title;
            request.ProductContainerCode = productContainer.productContainerTypeCode;

            try {
                request.Details.addAll(InvProductContainer.readDetails(productContainersDir, productContainer.getFilename()));
            } catch (Exception ex) {
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ProductContainerDetailsLoadProductContainerDetailsError), Toast.LENGTH_SHORT);
                Log.e(TAG, "loadProductContainer: Error: " + ex.getMessage());
                // A container whose details cannot be read is left out, so the queue can be
                // shorter than the selection and export simply never covers it.
                continue;
            }

            requests.add(request);
        }

        return requests;
    }

    /**
     * In edit mode the click flips the row's checkbox and the adapter's check state together.
     * Delete is shown while at least one item is checked; Export is shown only when the adapter
     * reports the checked items as exportable. Outside edit mode the container is passed to the
     * details screen.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (isEditMode) {
            // The row view's tag is expected to be the adapter's ViewHolder, set when the adapter
            // builds the row.
            ProductContainersAdapter.ViewHolder viewHolder = (ProductContainersAdapter.ViewHolder) view.getTag();
            boolean isChecked = !viewHolder.cbProductContainer.isChecked();
            viewHolder.cbProductContainer.setChecked(isChecked);
            adapter.setItemChecked(position, isChecked);

            if (adapter.getCheckedItemsCount() == 0) {
                btDelete.setVisible(false);
                btExport.setVisible(false);

            } else {
                if (!btDelete.isVisible())
                    btDelete.setVisible(true);

                if (adapter.areCheckedItemsExportable()) {
                    if (!btExport.isVisible())
                        btExport.setVisible(true);
                } else {
                    if (btExport.isVisible())
                        btExport.setVisible(false);
                }
            }

        } else {
            Intent intent = new Intent(activity, ProductContainerDetailsActivity.class);
            intent.putExtra("InvProductContainer", adapter.getItem(position));
            startActivity(intent);
        }
    }

    /**
     * Outside edit mode, a long press checks the pressed item, sets the menu items to match, and
     * then enters edit mode. Returning true consumes the press, so no ordinary click follows; in
     * edit mode the press is consumed with no effect.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!isEditMode) {
            adapter.setItemChecked(position, true);
            btDelete.setVisible(true);
            if (adapter.areCheckedItemsExportable()) {
                if (!btExport.isVisible())
                    btExport.setVisible(true);
            } else {
                if (btExport.isVisible())
                    btExport.setVisible(false);
            }
            setEditMode(true);
        }

        return true;
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.fabAddProductContainer)
            showFilenameEditTextAlert();
    }

    /**
     * Asks for a name and a type (DC is checked by default) and then opens an empty container on
     * the details screen. The new filename has status 0, meaning not yet exported.
     */
    private void showFilenameEditTextAlert() {

        View view = activity.getLayoutInflater().inflate(R.layout.alert_dialog_edit_text, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);

        final RadioGroup radioProductContainersType = view.findViewById(R.id.radioProductContainerType);

        radioProductContainersType.setVisibility(View.VISIBLE);

        final RadioButton radioButtonIB = view.findViewById(R.id.radioInventory);
        final RadioButton radioButtonPAL = view.findViewById(R.id.radioPAL);
        final RadioButton radioButtonDC = view.findViewById(R.id.radioDC);

        radioButtonDC.setChecked(true);

        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity);

        alertDialog.setView(view);
        alertDialog.setTitle(getString(R.string.ProductContainersFragmentEnterFilename));
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // These button listeners are empty placeholders. The real OK handler is attached in
        // onShow, so an invalid or duplicate name only shows a toast and the dialog stays open.
        alertDialog.setPositiveButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final androidx.appcompat.app.AlertDialog alert = alertDialog.create();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // While the field has focus, the dialog window asks for the soft keyboard to
                    // stay visible; losing focus hides it.
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } else {
                    closeKeyboard(v);
                }
            }
        });

        // Focus is requested before the dialog is shown, so the keyboard comes up as soon as it
        // opens.
        editText.requestFocus();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button positiveButton = alert.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String typeCode = "";
                        String inserted = editText.getText().toString();
                        if (radioButtonDC.isChecked()) {
                            typeCode = "DC";
                        } else if (radioButtonPAL.isChecked()) {
                            typeCode = "PAL";
                        } else if (radioButtonIB.isChecked()) {
                            typeCode = "IB";
                        }
                        // An empty name yields a string that starts with an underscore. The
                        // validity pattern needs at least one character before the first
                        // underscore, so such a name is rejected with a toast.
                        String filename = inserted + "_" + Util.dateToShortDateString(new Date()) + "_0_"+ typeCode;
                        if (isValidFilename(filename)) {
                            if (!fileAlreadyExists(filename)) {

                                closeKeyboard(editText);
                                dialog.dismiss();

                                Intent intent = new Intent(activity, ProductContainerDetailsActivity.class);
                                intent.putExtra("InvProductContainer", new InvProductContainer(filename));
                                intent.putExtra("IsNew", true);
                                startActivity(intent);

                            } else
                                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ProductContainersFragmentFilenameAlreadyExists, inserted), Toast.LENGTH_SHORT);
                        } else
                            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ProductContainersFragmentInvalidFilename, inserted), Toast.LENGTH_SHORT);
                    }
                });

            }
        });

        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Accepts name_date_status, with or without a trailing _type. The status must be 0 or 1, and
     * the date must have the digit shape dd-dd-dddd. The length floor of 14 matches the shortest
     * possible form, and the greedy first group lets titles contain underscores.
     */
    private boolean isValidFilename(String filename) {
        return filename.length() >= (1 + 1 + 10 + 1 + 1) /* one name char + _ + date + _ + status digit */
                && (filename.matches("(.+)(_)(\\d{2}-\\d{2}-\\d{4})(_)(0|1)(_)(.+)") || filename.matches("(.+)(_)(\\d{2}-\\d{2}-\\d{4})(_)(0|1)"));
    }

    /**
     * Checks only for an exact name match, so the same title and date with a different status or
     * type counts as a different file.
     */
    private boolean fileAlreadyExists(String filename) {
        return new File(new File(activity.getExternalFilesDir(null), "Items"), filename).exists();
    }

    /**
     * Hides the keyboard for the given view's window, then clears focus from whatever view the
     * activity reports as focused. Any exception is shown as a long toast instead of being thrown.
     */
    private void closeKeyboard(View view){
        try{
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            View focusedView = activity.getCurrentFocus();
            if(focusedView != null)
                focusedView.clearFocus();
        }
        catch(Exception ex){
            Util.showToastMessage(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Returns true when the back press was used to leave edit mode. It returns false when the
     * fragment did nothing with it.
     */
    public boolean onBackPressed() {

        if (isEditMode) {
            setEditMode(false);
            return true;
        }

        return false;
    }
}
