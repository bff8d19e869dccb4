package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.BarcodeScannerFragment;

/**
 * The camera scanner. The fragment reads the extra "ParentActivity", answers its callers with RESULT_OK and
 * adds the flash item to the options menu itself.
 */
public class BarcodeScannerActivity extends BaseAppCompatActivity {
    BarcodeScannerFragment barcodeScannerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        barcodeScannerFragment = new BarcodeScannerFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, barcodeScannerFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // the fragment asks for the camera permission through this activity
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        barcodeScannerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
