/*
 * Lets the user search for a receipt printer or a label printer and returns the chosen one to the
 * calling activity. The DeviceType extra picks the mode and defaults to PRINTER. That mode runs
 * Epson ePOS2 discovery with a filter, while LABEL_PRINTER runs Zebra discovery behind a progress
 * dialog. Discovery callbacks go through runOnUiThread before they touch the adapter or the
 * dialog. Tapping a row puts a PrinterInfo or the DiscoveredPrinter into the result intent with
 * RESULT_OK and finishes. The restart button clears the list and runs stop, then start, and
 * onDestroy stops Epson discovery.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.example.bbc.adapters.DeviceDiscoverAdapter;
import com.example.bbc.customViews.CustomProgressDialog;
import com.example.bbc.dataModels.PrinterInfo;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.printers.ZebraLabelPrinter;
import com.example.bbc.utility.Util;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

public class DeviceDiscoverActivity extends BaseAppCompatActivity
{
    private static final String TAG = "DiscoverPrinterActivity";

    ListView lvPrinters;
    Button btRestart;

    /**
     * PRINTER or LABEL_PRINTER; any other value starts no discovery, and tapping a row then
     * returns an intent with no extras.
     */
    String deviceType;
    /**
     * Built only in PRINTER mode and passed to Discovery.start.
     */
    FilterOption filterOptions;
    DeviceDiscoverAdapter adapter;

    CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_printer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deviceType=getIntent().getStringExtra("DeviceType");

        if(deviceType==null)
        {
            deviceType="PRINTER";
        }

        if(deviceType.equals("PRINTER"))
        {
            setTitle(getString(R.string.GeneralSearchPrinter));

            filterOptions = new FilterOption();
            filterOptions.setDeviceType(Discovery.TYPE_PRINTER);
            filterOptions.setEpsonFilter(Discovery.FILTER_NAME);
        }
        else if(deviceType.equals("LABEL_PRINTER"))
        {
            setTitle(getString(R.string.GeneralSearchLabelPrinter));
        }

        bindControls();
        setAdapters();
        setListeners();
        startDiscovery();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==android.R.id.home)
        {
            onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private void bindControls()
    {
        lvPrinters=findViewById(R.id.lvPrinters);
        btRestart=findViewById(R.id.btRestart);
    }
    private void setAdapters()
    {
        adapter=new DeviceDiscoverAdapter(this, deviceType);
        lvPrinters.setAdapter(adapter);
    }
    private void setListeners()
    {
        lvPrinters.setOnItemClickListener((adapterView, view, position, id) ->
        {
            Intent intent = new Intent();

            // The adapter holds a different item type in each mode, so the cast must match
            // deviceType.
            if(deviceType.equals("PRINTER"))
            {
                DeviceInfo deviceInfo=(DeviceInfo)adapter.getItem(position);
                PrinterInfo info=new PrinterInfo(deviceInfo);
                intent.putExtra("PrinterInfo", info);
            }
            else if(deviceType.equals("LABEL_PRINTER"))
            {
                DiscoveredPrinter label=(DiscoveredPrinter)adapter.getItem(position);
                intent.putExtra("LabelPrinter", label);
            }

            setResult(RESULT_OK, intent);
            finish();
        });

        btRestart.setOnClickListener(v ->
        {
            // The list is emptied before restarting, so devices from the earlier run are not
            // listed twice.
            adapter.clear();

            // In PRINTER mode Epson discovery is stopped before it starts again; in LABEL_PRINTER
            // mode stopDiscovery does nothing.
            stopDiscovery();
            startDiscovery();
        });
    }

    private void startDiscovery()
    {
        try
        {
            if(deviceType.equals("PRINTER"))
            {
                Discovery.start(this, filterOptions, discoveryListener);
            }
            else if(deviceType.equals("LABEL_PRINTER"))
            {
                showProgressDialog();
                ZebraLabelPrinter.discoverPrinters(discoveryHandler);
            }
        }
        catch (Exception e)
        {
            // Any failure to start, including an Epos2Exception, ends in the same generic message.
            Util.showToastMessage(getApplicationContext(),getString(R.string.ErrorDefaultMessage),Toast.LENGTH_SHORT);
        }
    }
    private void stopDiscovery()
    {
        if(deviceType.equals("PRINTER"))
        {
            // Retries while the discovery is still processing
            while(true)
            {
                try
                {
                    Discovery.stop();
                    break;
                }
                catch(Epos2Exception e)
                {
                    // The loop ends on a successful stop, or on any error other than
                    // ERR_PROCESSING, which is shown and logged.
                    if(e.getErrorStatus() != Epos2Exception.ERR_PROCESSING)
                    {
                        Util.showToastMessage(getApplicationContext(),getString(R.string.ErrorDefaultMessage),Toast.LENGTH_SHORT);
                        Log.e(TAG, "onStopDiscovery: "+e.getMessage());
                        break;
                    }
                }
            }
        }
    }

    private void showProgressDialog()
    {
        // Each call makes a new dialog, and the field keeps only the latest one.
        progressDialog=new CustomProgressDialog(this,getString(R.string.StateSearching));
        progressDialog.show();
    }
    private void hideProgressDialog()
    {
        // Null after onDestroy, or before any label search has started.
        if(progressDialog!=null)
        {
            progressDialog.dismiss();
        }
    }

    private final DiscoveryListener discoveryListener = new DiscoveryListener()
    {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo)
        {
            // Each device is posted to the UI thread before it is added, because the adapter backs
            // the ListView.
            runOnUiThread(new Runnable()
            {
                @Override
                public synchronized void run() {
                    adapter.addItem(deviceInfo);
                }
            });
        }
    };

    DiscoveryHandler discoveryHandler = new DiscoveryHandler()
    {
        @Override
        public void foundPrinter(DiscoveredPrinter printer)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public synchronized void run() {
                    adapter.addItem(printer);
                }
            });
        }

        @Override
        public void discoveryFinished()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public synchronized void run() {
                    hideProgressDialog();
                }
            });
        }

        @Override
        public void discoveryError(final String message) {
            runOnUiThread(new Runnable()
            {
                @Override
                public synchronized void run()
                {
                    hideProgressDialog();

                    String msg=message;

                    // A null or empty message falls back to the generic error text.
                    if(msg==null || msg.isEmpty())
                    {
                        msg=getString(R.string.ErrorDefaultMessage);
                    }

                    Util.showSimpleAlert(DeviceDiscoverActivity.this,getString(R.string.GeneralError),msg);
                }
            });
        }
    };

    @Override
    public void onDestroy()
    {
        // The dialog is dismissed with the activity, and clearing the field means a late callback
        // that calls hideProgressDialog skips the dismiss.
        hideProgressDialog();
        progressDialog=null;
        super.onDestroy();
        // Epson discovery is stopped as the activity goes away, so Discovery no longer reports
        // devices to it.
        stopDiscovery();
    }
}
