/*
 * A source of a context and its resources; ChartBase fulfils it through View's own methods.
 */
package com.dalvotix.dxcharts;

import android.content.Context;
import android.content.res.Resources;

interface ContextProvider {
    Context getContext();

    Resources getResources();
}
