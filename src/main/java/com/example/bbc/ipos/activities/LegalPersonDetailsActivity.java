package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.view.MenuItem;

import com.example.bbc.ipos.R;

/**
 * Scheda Azienda: the individual person's card (extras ContactId, ParentActivity) shows a legal person too;
 * only editing opens the legal person's screen.
 */
public class LegalPersonDetailsActivity extends IndividualPersonDetailsActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.btEdit) {
            Intent intent = new Intent(getApplicationContext(), LegalPersonEditActivity.class);
            intent.putExtra("IsNew", false);
            intent.putExtra("Contact", contact);
            startActivityForResult(intent, EDIT_FINISH_CODE);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
