/*
 * Lists the documents of the contact passed in the launching intent and opens either a document's
 * details or the add-document screen. onCreate sets up the views, adapter and listeners in that
 * order, because the adapter and listeners attach to the bound views. The documents are fetched
 * again in every onResume, so returning from adding or viewing a document refreshes the list. A
 * tapped row passes the contact, document id and name on to DocumentDetailsActivity.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.bbc.adapters.DocumentsAdapter;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.Document;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class DocumentsActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    Contact contact;
    DocumentsAdapter adapter;

    ListView lvDocuments;
    FloatingActionButton fabAddDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_documents);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.bindControls();

        this.setAdapters();

        this.setListeners();

        this.contact = (Contact) this.getIntent().getSerializableExtra("Contact");

        // The subtitle is skipped when no contact was passed.
        if (this.contact != null) {
            this.getSupportActionBar().setSubtitle(this.contact.getFullName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // No document id is passed here, unlike the details screen, and the whole response is
        // handed to the adapter.
        State.Instance.loadDocuments(this, this.contact.ContactId.toString(), null, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(final Object response, State.RequestType requestType) {
                if (response != null) {
                    adapter.setDocuments((List<Document>)response);
                }
                else {
                    // A null response or an error both empty the list. Stale rows are not kept.
                    adapter.clearDocuments();
                }

                // Without this call the ListView would not redraw with the new data.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(final String error) {
                Util.showToastMessage(
                    getApplicationContext(),
                    getString(R.string.ErrorDefaultMessage),
                    Toast.LENGTH_SHORT);

                adapter.clearDocuments();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private void bindControls() {
        this.lvDocuments = (ListView)this.findViewById(R.id.lvDocuments);
        this.fabAddDocument = (FloatingActionButton)this.findViewById(R.id.fabAddDocument);
    }

    private void setAdapters() {
        this.adapter = new DocumentsAdapter(this);
        this.lvDocuments.setAdapter(this.adapter);
    }

    private void setListeners() {
        this.lvDocuments.setOnItemClickListener(this);
        this.fabAddDocument.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Document document = this.adapter.getItem(position);

        Intent intent = new Intent(this, DocumentDetailsActivity.class);
        intent.putExtra("Contact", this.contact);
        intent.putExtra("DocumentId", document.DocumentId);
        // The name is required downstream, because the details screen decides the file type from
        // its extension.
        intent.putExtra("DocumentName", document.Name);

        this.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabAddDocument) {
            Intent intent = new Intent(this, AddDocumentActivity.class);
            // The contact is passed on so the new document can be attached to it; it reappears
            // here through the onResume reload.
            intent.putExtra("Contact", this.contact);
            this.startActivity(intent);
        }
    }
}
