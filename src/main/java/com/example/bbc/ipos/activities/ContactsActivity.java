package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.ContactsFragment;

/**
 * Chooses a contact: the fragment reads ShouldReturnContact and ShouldCheckIfContactIsValidForInvoicing from
 * this activity's intent and answers RESULT_OK with "Contact".
 */
public class ContactsActivity extends BaseAppCompatActivity {
    ContactsFragment contactsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contactsFragment = new ContactsFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, contactsFragment).commit();
    }

    // searchable and singleTop: the search comes back here; the first intent is kept for its extras
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        contactsFragment.handleIntent(intent);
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
        if (!contactsFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
