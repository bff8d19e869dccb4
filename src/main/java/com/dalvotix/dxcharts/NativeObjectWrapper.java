/*
 * Holds a native object handle, compares it with other handles in native code and frees the native
 * object when the garbage collector finalizes the wrapper.
 */
package com.dalvotix.dxcharts;

class NativeObjectWrapper {
    private long _pObject;

    NativeObjectWrapper(long pObject) {
        _pObject = pObject;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            nativeDeleteObject(_pObject);
        } finally {
            super.finalize();
        }
    }

    long getObject() {
        return _pObject;
    }

    boolean compare(long pNativeObject){
        return nativeCompareObjects(_pObject, pNativeObject);
    }
    native void nativeDeleteObject(long pObject);
    native boolean nativeCompareObjects(long pObject, long pNativeObject);
}
