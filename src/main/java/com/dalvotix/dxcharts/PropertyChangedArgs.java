/*
 * An immutable change event that carries the enum naming the changed property.
 */
package com.dalvotix.dxcharts;

class PropertyChangedArgs {
    private final Enum<?> property;

    PropertyChangedArgs(Enum<?> property) {
        this.property = property;
    }

    Enum<?> getProperty() {
        return property;
    }
}
