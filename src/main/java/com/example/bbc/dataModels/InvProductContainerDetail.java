/*
 * One container row, parsed from or built as barcode, quantity and validity.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class InvProductContainerDetail implements Serializable {

    public String Barcode;

    public int Quantity;

    public boolean IsValid;


    /**
     * Gson honours these flags only when built to exclude fields without Expose.
     */
    @Expose(serialize = false, deserialize = false)
    public boolean IsChecked = false;

    /**
     * Barcode ends at the first separator and validity begins after the last, with the quantity
     * between; e.g. ABC,3,1 gives ABC, 3 and true. A line with no separator leaves null, 0 and
     * false.
     */
    public InvProductContainerDetail(String line) {

        int count = line.length();
        int indexOfComma1 = line.indexOf(InvProductContainer.FIELD_SEPARATOR);
        int indexOfComma2 = line.lastIndexOf(InvProductContainer.FIELD_SEPARATOR);

        if (indexOfComma1 != -1)
            this.Barcode = line.substring(0, indexOfComma1);

        // Se la riga nel file di testo è formattata correttamente è possibile che
        // indexOfComma2 sia diverso da -1
        if (indexOfComma2 != -1) {
            this.Quantity = Integer.valueOf(line.substring(indexOfComma1 + 1, indexOfComma2));
            this.IsValid = line.substring(indexOfComma2 + 1, count).equals("1");
        }
    }

    public InvProductContainerDetail(String barcode, int quantity, boolean isValid) {
        this.Barcode = barcode;
        this.Quantity = quantity;
        this.IsValid = isValid;
    }

    /**
     * Quantity defaults to 1.
     */
    public InvProductContainerDetail(String barcode, boolean isValid) {
        this(barcode, 1, isValid);
    }
}
