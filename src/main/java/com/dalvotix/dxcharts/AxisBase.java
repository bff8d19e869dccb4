/*
 * Keeps a Java axis in step with its native axis. The constructor builds the label text provider,
 * creates the native axis with it, and installs the first range. Listeners watch the range, the
 * strips and the constant lines, and each change is forwarded by the element's index in its list.
 * The Java lists and the native lists therefore have to stay in the same order. Adding an element
 * appends it, registers the listener, adds a native slot and pushes every property once; removing
 * one undoes the listener and deletes the native slot at the same index.
 */
package com.dalvotix.dxcharts;

import java.util.ArrayList;

/**
 * The base of the chart's axes: wraps the native axis and passes it the changes of its range, strips and constant lines.
 */
public abstract class AxisBase extends ChartElement {
    private final ArrayList<StripBase> mStrips = new ArrayList<StripBase>();
    private final ArrayList<ConstantLineBase> mConstantLines = new ArrayList<ConstantLineBase>();
    private AxisLabelTextFormatter mLabelTextFormatter;
    private RangeBase mRange;

    /**
     * Forwards only changes that come from the current range and carry a RangeBase property.
     * Events from a replaced range, or with any other enum, are dropped.
     */
    private final NotifyPropertyChanged mRangeListener = new NotifyPropertyChanged() {
        @Override
        public void onPropertyChanged(Object sender, PropertyChangedArgs e) {
            if (sender == mRange && e.getProperty() instanceof RangeBase.Property)
                onRangeChanged(mRange, (RangeBase.Property) e.getProperty());
        }
    };

    /**
     * The strip's list position is the index the native side uses for it. A strip that is no
     * longer in the list is ignored.
     */
    private final NotifyPropertyChanged mStripListener = new NotifyPropertyChanged() {
        @Override
        public void onPropertyChanged(Object sender, PropertyChangedArgs e) {
            int index = mStrips.indexOf(sender);
            if (index >= 0)
                applyStripChanging(mStrips.get(index), index, e.getProperty());
        }
    };

    /**
     * Works the same way as the strip listener, using the constant-line list.
     */
    private final NotifyPropertyChanged mConstantLineListener = new NotifyPropertyChanged() {
        @Override
        public void onPropertyChanged(Object sender, PropertyChangedArgs e) {
            int index = mConstantLines.indexOf(sender);
            if (index >= 0)
                applyConstantLineChanging(mConstantLines.get(index), index, e.getProperty());
        }
    };

    private final IAxisLabelTextProvider mLabelTextProvider;
    private final NativeObjectWrapper mNativeAxis;

    /**
     * The order matters here. The provider must exist before the native axis is created with it,
     * and the native axis must exist before setRangeInternal replays every range property through
     * onRangeChanged. These abstract methods are called from this constructor, so the overrides
     * run before the subclass's own field initialisers.
     */
    AxisBase() {
        mLabelTextProvider = createLabelTextProvider();
        mNativeAxis = new NativeObjectWrapper(createNativeAxis(mLabelTextProvider));
        setRangeInternal(createAxisRange());
    }

    abstract long createNativeAxis(IAxisLabelTextProvider labelTextProvider);

    abstract IAxisLabelTextProvider createLabelTextProvider();

    abstract RangeBase createAxisRange();

    abstract void onRangeChanged(RangeBase range, RangeBase.Property property);

    long getNativeAxis() {
        return mNativeAxis.getObject();
    }

    /**
     * Gets or sets the formatter of the axis labels' texts (null: the default format).
     */
    public AxisLabelTextFormatter getLabelTextFormatter() {
        return mLabelTextFormatter;
    }

    public void setLabelTextFormatter(AxisLabelTextFormatter formatter) {
        mLabelTextFormatter = formatter;
    }

    RangeBase getRangeInternal() {
        return mRange;
    }

    /**
     * A null range or the same range is ignored. The old range's listener is removed first so that
     * its later changes are not forwarded. Every property is then replayed so the native axis
     * matches the new range at once.
     */
    void setRangeInternal(RangeBase range) {
        if (range == null || range == mRange)
            return;
        if (mRange != null)
            mRange.removeListener(mRangeListener);
        mRange = range;
        mRange.addListener(mRangeListener);
        for (RangeBase.Property property : RangeBase.Property.values())
            onRangeChanged(mRange, property);
    }

    /**
     * Null and duplicate strips are ignored. The index is taken after the append, so it is the
     * last slot, matching the slot nativeAddStrip appends. For example, with two strips already
     * present, the new strip gets index 2 and all its properties are pushed to slot 2.
     */
    void addStripInternal(StripBase strip) {
        if (strip == null || mStrips.contains(strip))
            return;
        mStrips.add(strip);
        strip.addListener(mStripListener);
        int index = mStrips.size() - 1;
        nativeAddStrip(getNativeAxis());
        for (StripBase.Property property : StripBase.Property.values())
            applyStripChanging(strip, index, property);
    }

    /**
     * Unknown strips are ignored. Removing a strip shifts every later strip down by one on both
     * sides, so their later notifications use the new indexes.
     */
    void removeStripInternal(StripBase strip) {
        int index = mStrips.indexOf(strip);
        if (index < 0)
            return;
        strip.removeListener(mStripListener);
        mStrips.remove(index);
        nativeRemoveStrip(getNativeAxis(), index);
    }

    /**
     * Only the two limit-enabled flags reach native code here; any other property passes without a
     * native call.
     */
    void applyStripChanging(StripBase sender, int senderIndex, Enum<?> attribute) {
        if (attribute == StripBase.Property.MIN_LIMIT_ENABLED)
            nativeSetStripMinLimitEnabled(getNativeAxis(), senderIndex, sender.isMinLimitEnabled());
        else if (attribute == StripBase.Property.MAX_LIMIT_ENABLED)
            nativeSetStripMaxLimitEnabled(getNativeAxis(), senderIndex, sender.isMaxLimitEnabled());
    }

    /**
     * Follows the same steps and index rule as addStripInternal, using the constant-line list and
     * native calls.
     */
    void addConstantLineInternal(ConstantLineBase line) {
        if (line == null || mConstantLines.contains(line))
            return;
        mConstantLines.add(line);
        line.addListener(mConstantLineListener);
        int index = mConstantLines.size() - 1;
        nativeAddConstantLine(getNativeAxis());
        for (ConstantLineBase.Property property : ConstantLineBase.Property.values())
            applyConstantLineChanging(line, index, property);
    }

    void removeConstantLineInternal(ConstantLineBase line) {
        int index = mConstantLines.indexOf(line);
        if (index < 0)
            return;
        line.removeListener(mConstantLineListener);
        mConstantLines.remove(index);
        nativeRemoveConstantLine(getNativeAxis(), index);
    }

    void applyConstantLineChanging(ConstantLineBase sender, int senderIndex, Enum<?> attribute) {
    }

    native long nativeCreateNumericAxis(boolean isValueAxis, IAxisLabelTextProvider labelTextProvider);

    native void nativeSetWholeRange(long nativeInstance, double[] range);
    native void nativeSetVisualRange(long nativeInstance, double[] range);
    native void nativeSetSideMargin(long nativeInstance, double value);

    native void nativeAddStrip(long nativeInstance);
    native void nativeRemoveStrip(long nativeInstance, int index);
    native void nativeSetStripMinLimit(long nativeInstance, int index, double value);
    native void nativeSetStripMaxLimit(long nativeInstance, int index, double value);
    native void nativeSetStripMinLimitEnabled(long nativeInstance, int index, boolean value);
    native void nativeSetStripMaxLimitEnabled(long nativeInstance, int index, boolean value);

    native void nativeAddConstantLine(long nativeInstance);
    native void nativeRemoveConstantLine(long nativeInstance, int index);
    native void nativeSetConstantLineAxisValue(long nativeInstance, int index, double value);

    native double nativeGetGridOffset(long nativeInstance);
    native void nativeSetGridOffset(long nativeInstance, double value);
}
