/*
 * Runs the app's main screen: a navigation drawer whose choice decides which fragment fills the
 * single content frame, with the enabled modules deciding the visible entries and the first
 * screen. A drawer choice only records the new fragment in its field and nulls the other fragment
 * fields. The actual swap waits until the drawer has finished closing. The same fields then decide
 * where back presses, new search intents and permission results go, each method checking them in
 * its own fixed order. On every resume it makes sure the store and countries are loaded, and on
 * the first resume it checks the fiscal open day, creating it with a server or user-entered amount
 * and offering a retry alert whenever a request fails.
 */
package com.example.bbc.ipos.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.bbc.dataModels.CheckOpenDayClosureRequest;
import com.example.bbc.dataModels.CheckOpenDayClosureResponse;
import com.example.bbc.dataModels.CreateOpenDayClosureRequest;
import com.example.bbc.dataModels.DefaultResult;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.AppointmentsFragment;
import com.example.bbc.ipos.fragments.BarcodeScannerFragment;
import com.example.bbc.ipos.fragments.ClinicalStatusFragment;
import com.example.bbc.ipos.fragments.ContactsFragment;
import com.example.bbc.ipos.fragments.LabelsFragment;
import com.example.bbc.ipos.fragments.ProductContainersFragment;
import com.example.bbc.ipos.fragments.ProductFamiliesFragment;
import com.example.bbc.ipos.fragments.ReportsFragment;
import com.example.bbc.ipos.fragments.SettingsFragment;
import com.example.bbc.ipos.fragments.ShoppingCartFragment;
import com.example.bbc.ipos.fragments.WorkOrdersFragment;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.AlertUtils;
import com.example.bbc.utility.Util;
import com.google.android.material.navigation.NavigationView;

import java.util.UUID;

/**
 * Each fragment field below also marks the current screen, so code that adds a screen must set its
 * field, null the others in onNavigationItemSelected, and add it to the checks in openSelectedItem
 * and, where needed, onBackPressed.
 */
public class MainActivity extends BaseAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    DrawerLayout drawer;
    ShoppingCartFragment shoppingCartFragment;
    ProductFamiliesFragment productFamiliesFragment;
    ReportsFragment reportsFragment;
    ActionBarDrawerToggle toggle;
    MenuItem shoppingCartItem;
    ClinicalStatusFragment clinicalStatusFragment;
    WorkOrdersFragment workOrdersFragment;
    AppointmentsFragment appointmentsFragment;
    ContactsFragment contactsFragment;
    BarcodeScannerFragment barcodeScannerFragment;
    SettingsFragment settingsFragment;
    /**
     * Holds the product-container screen chosen from the drawer, and is the field onBackPressed
     * consults for that screen.
     */
    ProductContainersFragment inventoriesFragment;
    /**
     * Assigned only in onCreate, to the same instance as inventoriesFragment; drawer selections
     * never assign or clear it.
     */
    ProductContainersFragment productContainersFragment;
    LabelsFragment labelsFragment;
    /**
     * Set when a drawer entry is chosen and consumed in onDrawerClosed, so the fragment swap
     * happens after the close animation rather than during it.
     */
    boolean isItemSelected = false;
    /**
     * Stays true until the first onResume finishes, which limits the open-day check to the first
     * resume of this activity instance.
     */
    boolean isInitialLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This is the platform android.app FragmentManager, the same one openSelectedItem uses, so
        // every content swap goes through one manager.
        FragmentManager fragmentManager = getFragmentManager();

        // The success callback is empty; the module branches below read
        // Settings.Instance.availableModules right away rather than from this callback.
        State.Instance.getAvailableModules(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
            }

            @Override
            public void onError(String errorDetails) {
                Util.showSimpleAlert(MainActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage));
            }
        }, getApplicationContext());

        // bindControls must run before setListeners, because it creates the toggle that
        // setListeners registers; in the other order the toggle would be null.
        bindControls();
        setListeners();
        // The up button shows the drawer icon; onOptionsItemSelected hands its taps to the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The branches pick the first screen by priority: label app, then POS, then product
        // containers, then logistics. For example, modules containing both "mobilePOS" and
        // "mobileProductContainer" open the shopping cart. If no branch matches, no fragment is
        // placed.
        if (Settings.Instance.isLabelApp) {
            labelsFragment = new LabelsFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, labelsFragment).commit();
        } else if (Settings.Instance.availableModules.contains("mobilePOS")) {
            shoppingCartFragment = new ShoppingCartFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, shoppingCartFragment).commit();
        } else if (Settings.Instance.availableModules.contains("mobileProductContainer")) {
            // Both fields get the same instance, so back presses routed through
            // inventoriesFragment reach this screen too.
            inventoriesFragment = productContainersFragment = new ProductContainersFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, productContainersFragment).commit();
        } else if (Settings.Instance.availableModules.contains("mobileLogistics")) {
            // Logistics has its own main activity, so this one finishes and hands over instead of
            // placing a fragment.
            Intent intent = new Intent(MainActivity.this, LogisticMainActivity.class);
            MainActivity.this.finish();
            MainActivity.this.startActivity(intent);
        } else if (Settings.Instance.availableModules.contains("No Modules Available")) {
            // Only an alert is shown here; the content frame stays empty.
            AlertUtils.showAlert(this, getResources().getString(R.string.NoModulesAlert));
        }
    }

    /**
     * Wires the drawer: registers this activity for item clicks, sets which items are visible, and
     * builds the toggle that reacts to sliding and closing.
     */
    private void bindControls() {
        drawer = findViewById(R.id.mainDrawer);
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // Set availability of drawer items
        setDrawerItems(navigationView);

        // The toggle subclass adds three behaviours to the standard one: it hides the keyboard
        // while sliding, refreshes the cart count in the title, and runs the deferred navigation
        // once the drawer has closed.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.GeneralOpen, R.string.GeneralClose) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // getCurrentFocus is null when no view has focus, and then there is no keyboard
                // window to hide.
                View view = MainActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The super call keeps the toggle icon animating with the slide.
                super.onDrawerSlide(drawerView, slideOffset);

                // While the drawer slides, show the number of products in the shopping cart title
                if (slideOffset != 0 && !Settings.Instance.isLabelApp) {
                    int cartItemsNumber = State.Instance.shoppingCart.getProductsNumber();
                    if (cartItemsNumber == 0) {
                        shoppingCartItem.setTitle(R.string.GeneralShoppingCart); // no items
                    } else {
                        shoppingCartItem.setTitle(getString(R.string.GeneralShoppingCart) + "(" + cartItemsNumber + ")");
                    }
                }
            }

            // This also fires when the drawer is closed without a choice; the flag is then false
            // and the current screen stays.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (isItemSelected) {
                    // The flag is reset before opening, so a later close without a new choice does
                    // not reopen the screen.
                    isItemSelected = false;
                    openSelectedItem();
                }

            }
        };
    }

    /**
     * Hides every module entry, shows them again per enabled module, then hides the optical-only
     * entries for stores that are not optical clients.
     */
    private void setDrawerItems(NavigationView navigationView) {
        // Get drawer items
        MenuItem contactsItem = navigationView.getMenu().findItem(R.id.contacts);
        MenuItem productsItem = navigationView.getMenu().findItem(R.id.products);
        MenuItem reportsItem = navigationView.getMenu().findItem(R.id.reports);
        MenuItem prodContainersItem = navigationView.getMenu().findItem(R.id.productContainers);
        MenuItem scannerItem = navigationView.getMenu().findItem(R.id.barcodeScanner);

        MenuItem woItem = navigationView.getMenu().findItem(R.id.workOrders);
        MenuItem clinicalStatusItem = navigationView.getMenu().findItem(R.id.prescriptions);
        MenuItem appointmentsItem = navigationView.getMenu().findItem(R.id.appointments);
        // Kept in a field so the drawer slide handler can rewrite its title with the cart count.
        shoppingCartItem = navigationView.getMenu().findItem(R.id.shoppingCart);
        MenuItem labelsItem = navigationView.getMenu().findItem(R.id.labels);

        // Associating username
        if (navigationView.getHeaderCount() > 0) {
            TextView tvUsername = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvUsername);
            tvUsername.setText(Settings.Instance.username);
        }

        // Hide all
        shoppingCartItem.setVisible(false);
        contactsItem.setVisible(false);
        productsItem.setVisible(false);
        reportsItem.setVisible(false);
        prodContainersItem.setVisible(false);
        scannerItem.setVisible(false);
        woItem.setVisible(false);
        clinicalStatusItem.setVisible(false);
        appointmentsItem.setVisible(false);
        labelsItem.setVisible(false);

        // Show the proper items in drawer
        if (Settings.Instance.availableModules.contains("mobileProductContainer")) {
            prodContainersItem.setVisible(true);
            labelsItem.setVisible(true);
        }
        // The POS module shows eight entries, including the three optical ones that the next block
        // may hide again.
        if (Settings.Instance.availableModules.contains("mobilePOS")) {
            shoppingCartItem.setVisible(true);
            contactsItem.setVisible(true);
            productsItem.setVisible(true);
            reportsItem.setVisible(true);
            scannerItem.setVisible(true);
            woItem.setVisible(true);
            clinicalStatusItem.setVisible(true);
            appointmentsItem.setVisible(true);
        }

        // Hide optical items
        if (!Settings.Instance.isLabelApp && !Settings.Instance.storeSetup.IsOpticalClient) {
            woItem.setVisible(false);
            clinicalStatusItem.setVisible(false);
            appointmentsItem.setVisible(false);
        }
    }

    /**
     * The toggle must be registered as a drawer listener for its slide and close overrides to run;
     * syncState matches the icon to the drawer's current open or closed state.
     */
    private void setListeners() {
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result means the tap was the drawer icon and the toggle has opened or closed the
        // drawer.
        if (toggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the new intent so later getIntent calls return it, then forwards it to the first
     * current screen among contacts, product families and work orders, the screens with a
     * searchView; at most one of them receives it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (contactsFragment != null) contactsFragment.handleIntent(intent);
        else if (productFamiliesFragment != null) productFamiliesFragment.handleIntent(intent);
        else if (workOrdersFragment != null) workOrdersFragment.handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and is only closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Each fragment's onBackPressed returning false means it did not consume the press,
            // and the default handling runs. Screens other than cart, contacts, appointments and
            // inventories always get the default.
            if (shoppingCartFragment != null) {
                if (!shoppingCartFragment.onBackPressed()) {
                    super.onBackPressed();
                }
            } else if (contactsFragment != null) {
                if (!contactsFragment.onBackPressed()) {
                    super.onBackPressed();
                }
            } else if (appointmentsFragment != null) {
                if (!appointmentsFragment.onBackPressed()) {
                    super.onBackPressed();
                }
            } else if (inventoriesFragment != null) {
                if (!inventoriesFragment.onBackPressed()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Set first so the drawer close on the last lines triggers openSelectedItem; the log-out
        // branch returns before that close.
        isItemSelected = true;

        int id = item.getItemId();

        // Clears the stored intent, so getIntent returns null for the screen about to open.
        setIntent(null);

        // Collapses any open search view on the outgoing screen before it is replaced.
        if (productFamiliesFragment != null && productFamiliesFragment.searchView != null)
            productFamiliesFragment.searchView.onActionViewCollapsed();
        if (contactsFragment != null && contactsFragment.searchView != null)
            contactsFragment.searchView.onActionViewCollapsed();
        if (workOrdersFragment != null && workOrdersFragment.searchView != null)
            workOrdersFragment.searchView.onActionViewCollapsed();

        // Each branch creates a new instance even when the current entry is chosen again, and
        // nulls the other fields so that openSelectedItem, which checks in a fixed order, finds
        // only the new one. For example, choosing reports while contacts is shown nulls
        // contactsFragment and leaves only reportsFragment set.
        if (id == R.id.contacts) {
            contactsFragment = new ContactsFragment();
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.prescriptions) {
            clinicalStatusFragment = new ClinicalStatusFragment();
            contactsFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.workOrders) {
            workOrdersFragment = new WorkOrdersFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.products) {
            productFamiliesFragment = new ProductFamiliesFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.shoppingCart) {
            shoppingCartFragment = new ShoppingCartFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.reports) {
            reportsFragment = new ReportsFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.appointments) {
            appointmentsFragment = new AppointmentsFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.productContainers) {
            inventoriesFragment = new ProductContainersFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            barcodeScannerFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.barcodeScanner) {
            barcodeScannerFragment = new BarcodeScannerFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            labelsFragment = null;
            settingsFragment = null;
        } else if (id == R.id.labels) {
            labelsFragment = new LabelsFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            barcodeScannerFragment = null;
            settingsFragment = null;
        } else if (id == R.id.settings) {
            settingsFragment = new SettingsFragment();
            contactsFragment = null;
            clinicalStatusFragment = null;
            workOrdersFragment = null;
            productFamiliesFragment = null;
            shoppingCartFragment = null;
            reportsFragment = null;
            appointmentsFragment = null;
            inventoriesFragment = null;
            labelsFragment = null;
            barcodeScannerFragment = null;
        } else if (id == R.id.logOut) {
            // Log out clears the saved password, reloads settings from the updated preferences,
            // replaces the shared State (dropping the cached cart, store and countries), and
            // returns to login.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Putting a null value in a SharedPreferences editor removes the key.
            editor.putString("password_preference", null);
            // commit writes synchronously, so the password is already gone when loadSettings reads
            // the preferences next.
            editor.commit();

            Settings.Instance.loadSettings(getApplicationContext());
            State.Instance = new State();

            goToLoginActivity();
            return true;
        }

        final Intent intent = getIntent();
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setIntent(null);
        }

        // Returns true so the item is shown as selected; the screen itself opens once the drawer
        // has closed.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Finishes this activity before starting login, so back from login does not return to this
     * screen.
     */
    private void goToLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Replaces the content frame with the first non-null fragment field in this order; when every
     * field is null nothing changes.
     */
    private void openSelectedItem() {
        FragmentManager fragmentManager = getFragmentManager();

        if (contactsFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, contactsFragment).commit();
        else if (clinicalStatusFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, clinicalStatusFragment).commit();
        else if (workOrdersFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, workOrdersFragment).commit();
        else if (productFamiliesFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, productFamiliesFragment).commit();
        else if (shoppingCartFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, shoppingCartFragment).commit();
        else if (reportsFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, reportsFragment).commit();
        else if (appointmentsFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, appointmentsFragment).commit();
        else if (inventoriesFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, inventoriesFragment).commit();
        else if (barcodeScannerFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, barcodeScannerFragment).commit();
        else if (labelsFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, labelsFragment).commit();
        else if (settingsFragment != null)
            fragmentManager.beginTransaction().replace(R.id.content_frame, settingsFragment).commit();
    }

    /**
     * Results reach the scanner screen only while it is the current screen; otherwise only the
     * default handling runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (barcodeScannerFragment != null) {
            barcodeScannerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * loadInitialData runs on every resume, and the flag is cleared afterwards so the open-day
     * check happens only on the first pass.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadInitialData();

        isInitialLoading = false;
    }

    /**
     * A label app loads only the store; countries and the open-day check apply only to the other
     * modes.
     */
    private void loadInitialData() {
        loadStore();
        if (!Settings.Instance.isLabelApp) {
            loadCountries();
            if (isInitialLoading) checkOpenDayClosure();
        }
    }

    /**
     * Loads the store only when none is cached. A false result or an error both lead to a retry
     * alert.
     */
    private void loadStore() {
        if (State.Instance.store == null) {
            State.Instance.loadStore(this, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    // The success object is cast to a boolean flag that says whether the store was
                    // loaded.
                    boolean isLoadSuccessful = (boolean) object;
                    if (!isLoadSuccessful) {
                        showLoadStoreErrorAlert();
                    }
                }

                @Override
                public void onError(String errorDetails) {
                    showLoadStoreErrorAlert();
                }
            });
        }
    }

    private void showLoadStoreErrorAlert() {
        // The retry button calls loadStore again, which checks State.Instance.store for null once
        // more before sending a new request.
        Util.showRetryActionAlert(this, getString(R.string.GeneralError), getString(R.string.GeneralLoadStoreError),
                (dialog, which) -> loadStore(), null);
    }

    private void loadCountries() {
        // Countries are fetched only when the cached list is empty, so later resumes normally skip
        // the request.
        if (State.Instance.countries.size() == 0) {
            State.Instance.loadCountries(this, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    // do nothing - loading finished ok
                }

                @Override
                public void onError(String errorDetails) {
                    // A null or empty error text falls back to the default message.
                    String errorMessage = errorDetails == null || errorDetails.isEmpty()
                            ? getString(R.string.ErrorDefaultMessage) : errorDetails;
                    Util.showSimpleAlert(MainActivity.this, getString(R.string.GeneralError),
                            errorMessage);
                }
            });
        }
    }

    /**
     * Builds the request from the current settings; UUID.fromString throws if userId is not a
     * valid UUID string.
     */
    private void checkOpenDayClosure() {
        CheckOpenDayClosureRequest requestModel = new CheckOpenDayClosureRequest();
        requestModel.UserId = UUID.fromString(Settings.Instance.userId);
        requestModel.StoreId = Settings.Instance.storeId;
        requestModel.CashRegister = Settings.Instance.cashRegister;

        State.Instance.checkOpenDayClosure(this, requestModel, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                CheckOpenDayClosureResponse responseModel = (CheckOpenDayClosureResponse) object;

                // A ResultCode of 0 counts as success; a null response or any other code shows the
                // retry alert.
                if (responseModel == null || responseModel.ResultCode != 0) {
                    showCheckOpenFiscalDayErrorAlert();
                } else {
                    // When the open day already exists nothing more is done.
                    if (!responseModel.IsOpenDayCreated) {
                        // If the store asks for the opening cash, the user types it into a signed
                        // decimal field prefilled with the server's Amount. Otherwise the server's
                        // Amount is sent as is.
                        if (Settings.Instance.storeSetup.RequestOpenDayCash) {
                            int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
                            Util.requestInputFromUser(MainActivity.this, getString(R.string.GeneralInsertOpenDayAmount),
                                    inputType, 2, Util.doubleToStringWithTwoDecimalPlaces(responseModel.Amount),
                                    input -> {
                                        // The typed text is converted with Util.tryParseDouble,
                                        // and its result is sent without a further check.
                                        Double amount = Util.tryParseDouble(input, 2);
                                        createOpenDayClosure(amount);
                                    }, null);
                        } else {
                            createOpenDayClosure(responseModel.Amount);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorDetails) {
                showCheckOpenFiscalDayErrorAlert();
            }
        });
    }

    /**
     * Retry reruns the whole check, including any prompt for the amount.
     */
    private void showCheckOpenFiscalDayErrorAlert() {
        Util.showRetryActionAlert(this, getString(R.string.GeneralError),
                getString(R.string.CouldNotCheckOpenDayClosure), (dialog, which) -> checkOpenDayClosure(), null);
    }

    // Param either received when starting day or inputted by user.
    private void createOpenDayClosure(Double amount) {
        // Uses the same user, store and cash register as the check, so both requests refer to the
        // same open day.
        CreateOpenDayClosureRequest requestModel = new CreateOpenDayClosureRequest();
        requestModel.UserId = UUID.fromString(Settings.Instance.userId);
        requestModel.StoreId = Settings.Instance.storeId;
        requestModel.CashRegister = Settings.Instance.cashRegister;
        requestModel.Amount = amount;

        State.Instance.createOpenDayClosure(this, requestModel, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                DefaultResult responseModel = (DefaultResult) object;
                // Uses the same success rule as the check: a null response or a nonzero ResultCode
                // fails.
                if (responseModel == null || responseModel.ResultCode != 0) {
                    showCreateOpenFiscalDayErrorAlert(amount);
                }
            }

            @Override
            public void onError(String errorDetails) {
                showCreateOpenFiscalDayErrorAlert(amount);
            }
        });
    }

    /**
     * Retry resends the captured amount, so the user is not asked to type it again.
     */
    private void showCreateOpenFiscalDayErrorAlert(Double amount) {
        Util.showRetryActionAlert(this, getString(R.string.GeneralError),
                getString(R.string.CouldNotCreateOpenDayClosure), (dialog, which) -> createOpenDayClosure(amount), null);
    }
}
