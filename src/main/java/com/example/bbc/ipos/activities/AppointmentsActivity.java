package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.AppointmentsFragment;

/**
 * A contact's appointments: the fragment reads the extra "Contact" from this activity's intent.
 */
public class AppointmentsActivity extends BaseAppCompatActivity {
    AppointmentsFragment appointmentsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appointmentsFragment = new AppointmentsFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, appointmentsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!appointmentsFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
