/*
 * Shows one stored document of a contact and lets the user email or print it. onCreate reads the
 * contact, document id and name from the launching intent. It uses the name's extension to pick a
 * viewer and hide the other one, then requests the document through State. handleDocument decodes
 * the returned Base64 data into the shared byte array, which both the email and print buttons need
 * before they act. The EmailHelper from a send is kept so onActivityResult can delete its
 * temporary attachment when the email app returns.
 */
package com.example.bbc.ipos.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.print.PrintManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.print.PrintHelper;

import com.example.bbc.adapters.DocumentPrinterAdapter;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.Document;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.EmailHelper;
import com.example.bbc.utility.Util;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.List;

public class DocumentDetailsActivity extends BaseAppCompatActivity implements View.OnClickListener {
    Contact contact;
    FileType fileType;
    /**
     * Decoded file bytes, null until a load succeeds; onClick ignores both buttons while this is
     * null.
     */
    byte[] document;
    /**
     * Kept as a field so onActivityResult can reach the helper of the last send.
     */
    EmailHelper emailHelper;

    ImageButton btPrint;
    ImageButton btEmail;
    PDFView pdfDocument;
    WebView wvDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindControls, because findViewById returns views only from
        // the current content view.
        this.setContentView(R.layout.activity_document_details);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.bindControls();

        this.setListeners();

        Intent intent = this.getIntent();
        this.contact = (Contact) intent.getSerializableExtra("Contact");

        // The id selects which document the request returns; the name only drives the title and
        // the file type check.
        final String documentId = intent.getStringExtra("DocumentId");

        final String documentName = intent.getStringExtra("DocumentName");

        this.setTitle(documentName);

        // isFileTypeSupported also sets fileType and hides the unused viewer, so it has to run
        // before any response reaches handleDocument.
        if (this.isFileTypeSupported(documentName)) {
            State.Instance.loadDocuments(this,
                this.contact.ContactId.toString(),
                documentId,
                new OnRequestListener() {
                    @Override
                    public void onSuccessfulResponse(final Object response, State.RequestType requestType) {
                        if (response != null) {
                            // Only the first entry is used; an empty list, a null response or
                            // missing BinaryData all end in the same default error toast.
                            List<Document> documentList = (List<Document>)response;

                            if (documentList.size() > 0) {
                                Document serverDocument = documentList.get(0);

                                if (serverDocument.BinaryData != null) {
                                    handleDocument(serverDocument);
                                }
                                else {
                                    Util.showToastMessage(
                                        getApplicationContext(),
                                        getString(R.string.ErrorDefaultMessage),
                                        Toast.LENGTH_SHORT);
                                }
                            }
                            else {
                                Util.showToastMessage(
                                    getApplicationContext(),
                                    getString(R.string.ErrorDefaultMessage),
                                    Toast.LENGTH_SHORT);
                            }
                        }
                        else {
                            Util.showToastMessage(
                                getApplicationContext(),
                                getString(R.string.ErrorDefaultMessage),
                                Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onError(final String error) {
                        Util.showToastMessage(
                            getApplicationContext(),
                            getString(R.string.ErrorDefaultMessage),
                            Toast.LENGTH_SHORT);
                    }
                });
        }
        else {
            // With no supported type no document is ever loaded, so the buttons are also disabled
            // rather than left idle.
            this.btPrint.setEnabled(false);
            this.btEmail.setEnabled(false);
            Util.showToastMessage(
                this.getApplicationContext(),
                this.getString(R.string.DocumentDetailsActivityTypeNotSupported),
                Toast.LENGTH_SHORT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow behaves like the back key; any other item goes to the base
        // handling.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private void bindControls() {
        this.btEmail = (ImageButton)this.findViewById(R.id.btEmail);
        this.btPrint = (ImageButton)this.findViewById(R.id.btPrint);
        this.pdfDocument = (PDFView)this.findViewById(R.id.pdfDocument);
        this.wvDocument = (WebView) this.findViewById(R.id.wvDocument);
        // Opens images at twice their size, and pinch zoom stays enabled while the on-screen zoom
        // buttons are hidden.
        this.wvDocument.setInitialScale(200);
        this.wvDocument.getSettings().setBuiltInZoomControls(true);
        this.wvDocument.getSettings().setDisplayZoomControls(false);
    }

    private void setListeners() {
        this.btEmail.setOnClickListener(this);
        this.btPrint.setOnClickListener(this);
    }

    /**
     * Matching is case-insensitive and finds the extension anywhere in the name, checked in the
     * order PNG, JPG, JPEG, PDF. For example, "scan.pdf.png" contains ".PNG", so it is treated as
     * PNG. For images the PDF view is hidden, and for PDFs the WebView is hidden.
     */
    private boolean isFileTypeSupported(final String fileName) {
        if (fileName != null && !fileName.isEmpty() && fileName.contains(".")) {
            if (fileName.toUpperCase().contains(".PNG")) {
                this.pdfDocument.setVisibility(View.GONE);
                this.fileType = FileType.PNG;
                return true;
            }
            else if (fileName.toUpperCase().contains(".JPG")) {
                this.pdfDocument.setVisibility(View.GONE);
                this.fileType = FileType.JPEG;
                return true;
            }
            else if (fileName.toUpperCase().contains(".JPEG")) {
                this.pdfDocument.setVisibility(View.GONE);
                this.fileType = FileType.JPEG;
                return true;
            }
            else if (fileName.toUpperCase().contains(".PDF")) {
                this.wvDocument.setVisibility(View.GONE);
                this.fileType = FileType.PDF;
                return true;
            }
            else {
                return false;
            }
        }

        return false;
    }

    private void handleDocument(Document serverDocument) {
        // These raw bytes are what email and print use. The image viewer instead reuses the
        // original Base64 text directly.
        this.document = Base64.decode(serverDocument.BinaryData, Base64.DEFAULT);

        if (this.fileType == FileType.PDF) {
            this.pdfDocument.fromBytes(this.document).load();
        }
        else {
            String htmlCode;
            if (this.fileType == FileType.PNG) {
                htmlCode = "<html><body><img src='data:image/png;base64,@ImageString' /></body></html>";
            } else {
                htmlCode = "<html><body><img src='data:image/jpeg;base64,@ImageString' /></body></html>";
            }

            // The server's Base64 string goes straight into the data URI, so the image does not
            // need to be encoded again.
            htmlCode = htmlCode.replace("@ImageString", serverDocument.BinaryData);

            // An empty base URL is passed because the page has no external resources; the image
            // lives entirely in the data URI.
            this.wvDocument.loadDataWithBaseURL("", htmlCode, "text/html", "utf-8", "");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btEmail) {
            if (this.document != null) {
                this.sendDocumentByMail();
            }
        }
        else if (id == R.id.btPrint) {
            if (this.document != null) {
                this.printDocument();
            }
        }
    }

    /**
     * A new helper is created for each send, replacing any earlier one in the field.
     */
    private void sendDocumentByMail() {
        this.emailHelper = new EmailHelper(
            this,
            this.contact.Email,
            this.getString(R.string.DocumentDetailsEmailSubject),
            this.getString(R.string.DocumentDetailsEmailMessage, this.contact.getFullName())
        );

        try {
            String extension = this.getExtension();
            // The attachment is named "Document" and takes the suffix from getExtension. For
            // example, a JPEG gives "Document" with ".jpg".
            this.emailHelper.createAttachmentFile(this.document, "Document", extension, null);
            this.emailHelper.sendEmail();
        }
        catch (Exception exc) {
            // Any failure while creating or sending removes the attachment file. The toast then
            // shows the exception message, or the default error if that message is null or empty.
            this.emailHelper.deleteAttachment();

            if (exc.getMessage() != null && !exc.getMessage().isEmpty()) {
                Util.showToastMessage(
                    this.getApplicationContext(),
                    exc.getMessage(),
                    Toast.LENGTH_SHORT);
            }
            else {
                Util.showToastMessage(
                    this.getApplicationContext(),
                    this.getString(R.string.ErrorDefaultMessage),
                    Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns "" only when fileType is unset. That cannot happen here, because document is decoded
     * only after isFileTypeSupported has set the type.
     */
    private String getExtension() {
        String extension = "";

        if (this.fileType == FileType.PDF) {
            extension = ".pdf";
        }
        else if (this.fileType == FileType.JPEG) {
            extension = ".jpg";
        }
        else if (this.fileType == FileType.PNG) {
            extension = ".png";
        }

        return extension;
    }

    private void printDocument() {
        try {
            // PDFs go through the system print framework with a custom adapter over the raw bytes;
            // images are decoded into a bitmap for PrintHelper.
            if (this.fileType == FileType.PDF) {
                PrintManager printManager = (PrintManager)this.getSystemService(Context.PRINT_SERVICE);

                String jobName = "Document";

                if (printManager != null) {
                    printManager.print(
                        jobName,
                        new DocumentPrinterAdapter(
                            this.document,
                            new OnPrintListener() {
                                // A successful print needs no feedback; only errors reported by
                                // the adapter show a toast.
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(String error) {
                                    Util.showToastMessage(
                                        getApplicationContext(),
                                        getString(R.string.DocumentDetailsActivityPrintDocumentError),
                                        Toast.LENGTH_SHORT);
                                }
                            }),
                        null);
                }
                else {
                    Util.showToastMessage(
                        this.getApplicationContext(),
                        getString(R.string.ErrorNoPrintServiceFound),
                        Toast.LENGTH_SHORT);
                }
            }
            else {
                PrintHelper photoPrinter = new PrintHelper(this);
                // SCALE_MODE_FIT shrinks or enlarges the whole image to fit the page without
                // cropping.
                photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                Bitmap bmpDocument = BitmapFactory.decodeByteArray(document, 0, document.length);
                photoPrinter.printBitmap("Document", bmpDocument);
            }
        }
        catch (Exception exc) {
            Util.showToastMessage(
                this.getApplicationContext(),
                getString(R.string.DocumentDetailsActivityPrintDocumentError),
                Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the email app: the temporary attachment is no longer needed
        if (requestCode == EmailHelper.SEND_EMAIL_REQUEST_CODE
            && this.emailHelper != null) {
            this.emailHelper.deleteAttachment();
        }
    }

    /**
     * Both ".jpg" and ".jpeg" names map to JPEG, which getExtension always writes back as ".jpg".
     */
    enum FileType {
        PDF,
        PNG,
        JPEG
    }
}
