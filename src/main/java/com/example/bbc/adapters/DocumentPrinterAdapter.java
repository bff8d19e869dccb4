/*
 * Hands a byte array that is already formatted to the Android print framework and reports the
 * outcome to an OnPrintListener. The framework calls onLayout, then onWrite, then onFinish.
 * onLayout describes the job as a document without a page count. onWrite copies the bytes
 * unchanged into the destination descriptor. onFinish reports success only if a write completed,
 * while a failure in writing or closing calls onError instead.
 */
package com.example.bbc.adapters;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import com.example.bbc.interfaces.OnPrintListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DocumentPrinterAdapter extends PrintDocumentAdapter
{
    private static final String TAG = "DocumentPrinterAdapter";
    private final byte[] document;
    private PrintedPdfDocument printedPdfDocument;
    private final OnPrintListener listener;
    /**
     * Set to true only after onWriteFinished; onFinish reads it to decide whether to report
     * success.
     */
    private boolean written;

    public DocumentPrinterAdapter(byte[] document, OnPrintListener listener)
    {
        super();
        this.document = document;
        this.listener = listener;
    }


    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
    {
        // A cancelled layout must be answered through onLayoutCancelled and must return, so no
        // layout result follows.
        if (cancellationSignal.isCanceled())
        {
            callback.onLayoutCancelled();
            return;
        }
        //create a new PrintDocumentInfo to store information about the document
        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("Privacy document").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
        // Passing true marks the layout as changed, so the framework goes on to request the
        // content through onWrite.
        callback.onLayoutFinished(pdi, true);
        return;
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
    {
        OutputStream output = null;
        try
        {
            //create an OutputStream from the supplied ParcelFileDescriptor
            output = new FileOutputStream(destination.getFileDescriptor());
            //write the document data to it
            output.write(document, 0, document.length);
            // The bytes are written whatever the requested pages, so ALL_PAGES is reported in
            // every case.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            written = true;
        } catch (Exception ex)
        {
            //catch and log exception in case of error
            Log.e(TAG, "onWrite: Error printing document", ex);
            ex.printStackTrace();
            // Both the framework and the listener are told of the failure; written stays false, so
            // onFinish reports no success.
            callback.onWriteFailed(ex.getMessage());
            listener.onError("An error occurred");
        }
        finally
        {
            if (output != null)
            {
                try
                {
                    // If closing fails, onError is still called even when written is already true,
                    // so the listener may get both onError and, later, onSuccess.
                    output.close();
                } catch (IOException ex)
                {
                    Log.e(TAG, "onWrite: Error printing document", ex);
                    ex.printStackTrace();
                    listener.onError("An error occurred");
                }
            }
        }
    }

    @Override
    public void onFinish()
    {
        super.onFinish();
        if (written)
            listener.onSuccess();
    }
}
