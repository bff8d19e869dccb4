/*
 * A marker style base whose fill, stroke and stroke thickness are read from resources, with the
 * subclass choosing which resources when the default style is set up.
 */
package com.dalvotix.dxcharts;

abstract class MarkerStyle extends StyleBase {
    private Integer fill;
    private Integer stroke;
    private Float strokeThickness;

    /**
     * The base initialisation runs first. The three values stay null until this method runs, and
     * after that the getters return them boxed.
     */
    @Override
    void initDefaultStyle(ContextProvider contextProvider, Object... params) {
        super.initDefaultStyle(contextProvider, params);
        fill = getFillFromResources(contextProvider);
        stroke = getStrokeFromResources(contextProvider);
        strokeThickness = getStrokeThicknessFromResources(contextProvider);
    }

    abstract int getFillFromResources(ContextProvider contextProvider);

    abstract int getStrokeFromResources(ContextProvider contextProvider);

    abstract float getStrokeThicknessFromResources(ContextProvider contextProvider);

    Integer getFill() {
        return fill;
    }

    Integer getStroke() {
        return stroke;
    }

    Float getStrokeThickness() {
        return strokeThickness;
    }
}
