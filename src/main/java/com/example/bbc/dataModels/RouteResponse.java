/*
 * Result that adds the picking items, empty rather than null by default, to the default result
 * fields.
 */
package com.example.bbc.dataModels;

import java.util.ArrayList;
import java.util.List;

public class RouteResponse extends DefaultResult {
    public List<PickingItem> Items = new ArrayList<>();
}
