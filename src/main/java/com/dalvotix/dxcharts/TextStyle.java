/*
 * Each setter stores its value and notifies listeners with the matching Property, but only when
 * the value differs.
 */
package com.dalvotix.dxcharts;

/**
 * The colour and the size (in pixels) of a text.
 */
public class TextStyle extends StyleBase {
    enum Property {COLOR, SIZE}

    /**
     * Boxed, so colour and size start as null and may be set back to null.
     */
    private Integer color;
    private Float size;

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        if (CompareHelper.areNotEquals(this.color, color)) {
            this.color = color;
            notifyListeners(Property.COLOR);
        }
    }

    public Float getSize() {
        return size;
    }

    public void setSize(Float size) {
        if (CompareHelper.areNotEquals(this.size, size)) {
            this.size = size;
            notifyListeners(Property.SIZE);
        }
    }
}
