/*
 * A callback that receives the changed object and the enum naming the changed property.
 */
package com.dalvotix.dxcharts;

interface NotifyPropertyChanged {
    void onPropertyChanged(Object sender, PropertyChangedArgs e);
}
