/*
 * Lots result extending the base code and message; Lots starts as an empty list.
 */
package com.example.bbc.dataModels;

import java.util.ArrayList;
import java.util.List;

public class GetLotsForProductResult extends DefaultResult {

    public List<Lot> Lots = new ArrayList<>();
}
