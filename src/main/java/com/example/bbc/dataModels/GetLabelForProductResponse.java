/*
 * Label request result: the base code and message plus the label text.
 */
package com.example.bbc.dataModels;

public class GetLabelForProductResponse extends DefaultResult {
    public String Label;
}
