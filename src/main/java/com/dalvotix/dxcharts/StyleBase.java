/*
 * Base for styles; its default initializer does nothing until a subclass overrides it.
 */
package com.dalvotix.dxcharts;

public abstract class StyleBase extends ChartElement {
    void initDefaultStyle(ContextProvider context, Object... params) {

    }
}
