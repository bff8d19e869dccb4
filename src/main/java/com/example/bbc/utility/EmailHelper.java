/*
 * Builds an ACTION_SEND intent from the recipient, subject and body given at construction and
 * starts the mail app with it. createAttachmentFile must run before sendEmail for a file to be
 * attached, and each call replaces the previous attachment. The file stays on disk until
 * deleteAttachment or the next createAttachmentFile removes it.
 */
package com.example.bbc.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Sends an e-mail through the device's mail app, optionally with one attachment written to a file.
public class EmailHelper {

    // request code of the mail app, answered in the activity's onActivityResult
    public static final int SEND_EMAIL_REQUEST_CODE = 50;

    private final Activity activity;
    private final String to;
    private final String subject;
    private final String body;
    /**
     * Last file written by createAttachmentFile, or null; sendEmail picks the intent type from it.
     */
    private File attachment;

    public EmailHelper(Activity activity, String to, String subject, String body) {
        this.activity = activity;
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    // Writes data to <directory>/<name><extension>; directory null = the app's cache directory
    public void createAttachmentFile(byte[] data, String name, String extension, File directory) throws IOException {
        if (data == null) {
            throw new IOException("No data to attach");
        }

        if (directory == null) {
            // Uses the external cache directory first and falls back to the internal cache when
            // the external one is unavailable.
            directory = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory.getAbsolutePath());
        }

        // Normalizes the extension: "pdf" becomes ".pdf", and null or empty adds nothing.
        if (extension == null) {
            extension = "";
        } else if (!extension.isEmpty() && !extension.startsWith(".")) {
            extension = "." + extension;
        }

        // Removes the earlier file first, so each helper keeps at most one attachment file.
        deleteAttachment();
        File file = new File(directory, name + extension);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        }
        // Set only after the write succeeds, so a failed write leaves attachment null.
        attachment = file;
    }

    public void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if (attachment != null) {
            intent.setType(getMimeType(attachment));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // message/rfc822 is the MIME type of an e-mail message.
            intent.setType("message/rfc822");
        }

        activity.startActivityForResult(intent, SEND_EMAIL_REQUEST_CODE);
    }

    public void deleteAttachment() {
        if (attachment != null) {
            // A failed delete is logged, not thrown, and the field is cleared either way.
            if (attachment.exists() && !attachment.delete()) {
                Util.logException(new IOException("Could not delete " + attachment.getAbsolutePath()));
            }
            attachment = null;
        }
    }

    /**
     * Example: "report.PDF" looks up "pdf"; a name with no dot or an extension the map does not
     * know gives application/octet-stream.
     */
    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
