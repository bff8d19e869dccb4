/*
 * Null-aware equality: two nulls are equal and one null is unequal; otherwise value1.equals
 * decides, and areNotEquals negates the result.
 */
package com.dalvotix.dxcharts;

class CompareHelper {

    static <T> boolean areEquals(T value1, T value2) {
        if (value1 == null && value2 != null || value1 != null && value2 == null)
            return false;
        else if (value1 == null && value2 == null)
            return true;
        return value1.equals(value2);
    }

    static <T> boolean areNotEquals(T value1, T value2) {
       return !areEquals(value1, value2);
    }
}
