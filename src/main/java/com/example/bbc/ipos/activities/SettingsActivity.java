/*
 * Hosts SettingsFragment in the shared fragment-host layout for use before anyone has signed in.
 * It tells the fragment this through the "IsUserLoggedIn" argument set to false. The action bar's
 * up arrow behaves like the back button.
 */
package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.SettingsFragment;

/**
 * The settings before login (admin sign-in on the login screen).
 */
public class SettingsActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle arguments = new Bundle();
        arguments.putBoolean("IsUserLoggedIn", false);

        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setArguments(arguments);
        // The replace swaps whatever fragment is in content_frame, so only one SettingsFragment is
        // shown.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, settingsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
