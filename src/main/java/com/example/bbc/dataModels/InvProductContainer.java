/*
 * Represents a saved inventory product container whose metadata lives entirely in its file name
 * and whose rows live in the file as comma-separated lines. The String constructor parses a name
 * into title, date, export status and optional type code. getFilename rebuilds that name, so a
 * container round-trips through it. readDetails turns each line into an InvProductContainerDetail,
 * and writeDetails writes rows back in the form that detail parser reads.
 */
package com.example.bbc.dataModels;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InvProductContainer implements Serializable {

    public Status status;
    public String title;
    public String date;

    public String productContainerTypeCode;

    public boolean isChecked = false;



    private final static String TAG = "InvProductContainer";
    /**
     * The old form has no type code and the new form adds one after a further underscore. Both
     * require a date shaped as two digits, two digits and four digits, and a status of 0 or 1.
     */
    public final static String FILENAME_PATTERN_OLD = "(.+)(_)(\\d{2}-\\d{2}-\\d{4})(_)(0|1)";
    public final static String FILENAME_PATTERN_NEW = "(.+)(_)(\\d{2}-\\d{2}-\\d{4})(_)(0|1)(_)(.+)";
    public final static int FILENAME_MIN_LENGTH = 14;
    public final static char FIELD_SEPARATOR = ',';

    // File name format: title_date_status[_typeCode]
    public InvProductContainer(String filename) {
        // Split at the separators the filename patterns name, so a title may hold underscores
        String[] parts = (filename.matches(FILENAME_PATTERN_NEW) ? filename.replaceFirst(FILENAME_PATTERN_NEW, "$1/$3/$5/$7")
                : filename.replaceFirst(FILENAME_PATTERN_OLD, "$1/$3/$5")).split("/");

        // A name matching neither pattern is left unchanged and usually splits into one part, so
        // no branch runs and every field stays null.
        if (parts.length == 3) {
            String state = parts[2];
            // 0 means not exported; the other accepted value, 1, means exported.
            this.status = state.equals("0") ? Status.NOT_EXPORTED : Status.EXPORTED;
            this.date = parts[1];

            this.title = parts[0];
        } else if (parts.length == 4) {
            this.productContainerTypeCode = parts[3];
            String state = parts[2];
            this.status = state.equals("0") ? Status.NOT_EXPORTED : Status.EXPORTED;
            this.date = parts[1];

            this.title = parts[0];
        }

    }

    public InvProductContainer(String title, String date, Status status) {
        this.title = title;
        this.date = date;
        this.status = status;
    }

    public String getFilename() {
        String state = (status == Status.NOT_EXPORTED) ? "0" : "1";
        // A null type code yields the old form title_date_state, which the String constructor
        // parses back; otherwise the code is appended after an underscore.
        return title + '_' + date + '_' + state + (productContainerTypeCode != null ? "_" + productContainerTypeCode : "");
    }

    public static List<InvProductContainerDetail> readDetails(File productContainersDir, String filename) throws Exception {
        List<InvProductContainerDetail> productContainerDetails = new ArrayList<>();
        FileInputStream stream = null;
        BufferedReader reader = null;
        try {
            File file = new File(productContainersDir, filename);
            stream = new FileInputStream(file);
            // Each line becomes one detail, so an empty file yields an empty list; no character
            // set is named, so the platform default applies.
            reader = new BufferedReader(new InputStreamReader(stream));
            String str = reader.readLine();
            while (str != null) {
                InvProductContainerDetail detail = new InvProductContainerDetail(str);
                productContainerDetails.add(detail);
                str = reader.readLine();
            }

        } catch (Exception ex) {
            // Any open or parse failure is rethrown wrapped in a plain Exception, while close
            // failures below are only logged.
            throw new Exception(ex);
        } finally {
            try {
                if (reader != null)
                    reader.close();
                if (stream != null)
                    stream.close();
            } catch (Exception ex) {
                Log.e(TAG, "readDetails: Error closing streams: " + ex.getMessage());
            }
        }
        return productContainerDetails;
    }

    public static void writeDetails(List<InvProductContainerDetail> productContainerDetails, File file) throws Exception {
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try {
            stream = new FileOutputStream(file);
            writer = new OutputStreamWriter(stream);
            for (InvProductContainerDetail detail : productContainerDetails) {
                String validProduct = (!detail.IsValid) ? "0" : "1";
                // Each row is written as barcode, quantity and 1 or 0 for validity, e.g. ABC,3,1;
                // the file is overwritten, not appended.
                writer.write(detail.Barcode + FIELD_SEPARATOR + detail.Quantity + FIELD_SEPARATOR + validProduct + System.lineSeparator());
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            try {
                if (writer != null)
                    writer.close();
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                Log.e(TAG, "writeDetails: Error closing streams: " + e.getMessage());
            }
        }
    }

    public enum Status {
        EXPORTED,
        NOT_EXPORTED
    }
}
