/*
 * An Android view base that owns a native chart handle and mirrors the selection settings into it.
 * The static block constructs a NativeLibraryLoader before any instance exists. The constructor
 * reads the render mode from the layout attributes and then asks the subclass for the native
 * chart. Attached elements share one listener that invalidates the view on any property change, so
 * changes to the legend, series or styles redraw the chart. Selection changes reported from native
 * code reach the listener on the main thread.
 */
package com.dalvotix.dxcharts;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * The base of the chart views: wraps the native chart and holds the legend and the selection settings.
 */
public abstract class ChartBase extends View implements ContextProvider {
    static {
        new NativeLibraryLoader();
    }

    private final NativeObjectWrapper mNativeChart;
    private RenderMode mRenderMode = RenderMode.SURFACE;
    private Legend mLegend;
    private SelectionMode mSelectionMode = SelectionMode.NONE;
    private SelectionKind mSelectionKind = SelectionKind.POINT;
    private SelectionBehavior mSelectionBehavior = SelectionBehavior.COLOR;
    private SelectionChangedListener mSelectionChangedListener;

    private final NotifyPropertyChanged mElementListener = new NotifyPropertyChanged() {
        @Override
        public void onPropertyChanged(Object sender, PropertyChangedArgs e) {
            invalidate();
        }
    };

    public ChartBase(Context context) {
        this(context, null);
    }

    public ChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * UIHandler is initialised before the native chart is created. nativeCreateChart is overridden
     * by a subclass and called from this constructor, so it runs before the subclass's field
     * initialisers.
     */
    public ChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        UIHandler.init(context);
        if (attrs != null) {
            // Attributes are read only when a layout supplies them; otherwise the SURFACE default
            // stays. The TypedArray is recycled in the finally block even if parsing throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartBase, defStyleAttr, 0);
            try {
                // A missing attribute yields 0, which RenderMode.parse converts.
                mRenderMode = RenderMode.parse(a.getInt(R.styleable.ChartBase_dxRenderMode, 0));
            } finally {
                a.recycle();
            }
        }
        mNativeChart = new NativeObjectWrapper(nativeCreateChart());
    }

    abstract long nativeCreateChart();

    long getNativeChart() {
        return mNativeChart.getObject();
    }

    /**
     * Gets the render mode set by the dxRenderMode attribute of the chart's layout.
     */
    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Uses an identity comparison. The old legend is detached so its changes stop redrawing this
     * view. Both detach and attach accept null, so a legend can be cleared.
     */
    public void setLegend(Legend legend) {
        if (mLegend != legend) {
            detachElement(mLegend);
            mLegend = legend;
            attachElement(mLegend);
            invalidate();
        }
    }

    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    /**
     * Null is ignored. The ordinal is what native code receives, so reordering the SelectionMode
     * constants changes the meaning of the value passed.
     */
    public void setSelectionMode(SelectionMode mode) {
        if (mode != null && mSelectionMode != mode) {
            mSelectionMode = mode;
            nativeSetSelectionMode(getNativeChart(), mode.ordinal());
        }
    }

    public SelectionKind getSelectionKind() {
        return mSelectionKind;
    }

    public void setSelectionKind(SelectionKind kind) {
        if (kind != null && mSelectionKind != kind) {
            mSelectionKind = kind;
            nativeSetSelectionKind(getNativeChart(), kind.ordinal());
        }
    }

    public SelectionBehavior getSelectionBehavior() {
        return mSelectionBehavior;
    }

    /**
     * Unlike the mode and kind setters, this one also redraws the view, because a change of
     * behavior changes how the chart is painted.
     */
    public void setSelectionBehavior(SelectionBehavior behavior) {
        if (behavior != null && mSelectionBehavior != behavior) {
            mSelectionBehavior = behavior;
            nativeSetSelectionBehavior(getNativeChart(), behavior.ordinal());
            invalidate();
        }
    }

    public void setSelectionChangedListener(SelectionChangedListener listener) {
        mSelectionChangedListener = listener;
    }

    void attachElement(ChartElement element) {
        if (element != null)
            element.addListener(mElementListener);
    }

    void detachElement(ChartElement element) {
        if (element != null)
            element.removeListener(mElementListener);
    }

    /**
     * Tells the listener about a change of the selection (called by the native renderer).
     */
    void raiseSelectionChanged(int action, int selectedSeries, int[] selectedPoints,
                               int deselectedSeries, int[] deselectedPoints) {
        // The info is built on the caller's thread. The listener field is read only when the
        // Runnable runs, so a listener replaced before a posted run is the one that gets called.
        final SelectionChangedInfo info = new SelectionChangedInfo(action, selectedSeries, selectedPoints,
                deselectedSeries, deselectedPoints);
        Runnable notifier = new Runnable() {
            @Override
            public void run() {
                SelectionChangedListener listener = mSelectionChangedListener;
                if (listener != null)
                    listener.onSelectionChanged(info);
            }
        };
        // Runs at once on the main thread; from any other thread the notifier is posted to the
        // view so the listener runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            notifier.run();
        else
            post(notifier);
    }

    static native void nativeCreateScreenMapping(float density);

    native void nativeSetSelectionMode(long nativeChart, int mode);
    native void nativeSetSelectionKind(long nativeChart, int kind);
    native void nativeSetSelectionBehavior(long nativeChart, int behavior);
}
