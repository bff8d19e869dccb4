package com.dalvotix.dxcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays pie series (side by side when there are several) with their legend, and lets the user select slices
 * by tapping them (see {@link #setSelectionMode(SelectionMode)}).
 */
public class PieChart extends ChartBase {
    private static final int[] DEFAULT_PALETTE = {
            0xFF5B9BD5, 0xFFED7D31, 0xFFA5A5A5, 0xFFFFC000, 0xFF4472C4, 0xFF70AD47
    };
    private static final Pattern LABEL_PLACEHOLDER = Pattern.compile("\\{(VP|V|A)(?:\\$([^}]*))?\\}");
    private static final String DEFAULT_LABEL_PATTERN = "{V}";
    private static final float START_ANGLE = -90f;
    private static final int DEFAULT_TEXT_COLOR = 0xFF404040;
    private static final float LEGEND_TEXT_SIZE_SP = 14f;
    private static final float LABEL_TEXT_SIZE_SP = 12f;

    private final ArrayList<PieSeries> mSeries = new ArrayList<PieSeries>();
    private PieChartStyle mStyle;
    private int mSelectedSeries = -1;
    private final ArrayList<Integer> mSelectedPoints = new ArrayList<Integer>();
    private Float mDefaultConnectorThickness;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addSeries(PieSeries series) {
        if (series != null && !mSeries.contains(series)) {
            mSeries.add(series);
            attachElement(series);
            nativeAddSeries(getNativeChart(), series.getNativeSeries());
            invalidate();
        }
    }

    public void removeAllSeries() {
        for (PieSeries series : mSeries)
            detachElement(series);
        mSeries.clear();
        nativeRemoveAllSeries(getNativeChart());
        clearSelection(false);
        invalidate();
    }

    public PieChartStyle getStyle() {
        return mStyle;
    }

    public void setStyle(PieChartStyle style) {
        if (mStyle != style) {
            detachElement(mStyle);
            mStyle = style;
            attachElement(mStyle);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Integer background = mStyle != null ? mStyle.getBackgroundColor() : null;
        if (background != null)
            canvas.drawColor(background);
        RectF plot = layoutPlotArea(canvas);
        for (int s = 0; s < mSeries.size(); s++)
            drawSeries(canvas, s, getPieGeometry(s, plot), background);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getSelectionMode() == SelectionMode.NONE || !isEnabled())
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int[] hit = hitTest(event.getX(), event.getY());
            if (hit != null)
                select(hit[0], hit[1]);
            else
                clearSelection(true);
            performClick();
        }
        return true;
    }

    // The area left to the pies once the legend is placed; draws the legend when a canvas is given.
    private RectF layoutPlotArea(Canvas canvas) {
        RectF plot = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        Legend legend = getLegend();
        if (legend == null)
            return plot;
        ArrayList<String> texts = new ArrayList<String>();
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (PieSeries series : mSeries) {
            PieSeriesData data = series.getData();
            int count = data != null ? data.getDataCount() : 0;
            for (int i = 0; i < count; i++) {
                String text = data.getLabel(i);
                texts.add(text != null ? text : "");
                colors.add(getPointColor(i));
            }
        }
        if (texts.isEmpty())
            return plot;

        float textSize = toPixels(TypedValue.COMPLEX_UNIT_SP, LEGEND_TEXT_SIZE_SP);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(DEFAULT_TEXT_COLOR);
        float pad = textSize / 2, marker = textSize, gap = textSize / 2, line = textSize * 1.6f;
        boolean leftToRight = legend.getOrientation() == LegendOrientation.LEFT_TO_RIGHT;
        float[] xs = new float[texts.size()];
        float[] ys = new float[texts.size()];
        float x = 0, y = 0, width = 0, maxRowWidth = plot.width() - 2 * pad;
        for (int i = 0; i < texts.size(); i++) {
            float itemWidth = marker + gap + mTextPaint.measureText(texts.get(i));
            if (leftToRight) {
                if (x > 0 && x + itemWidth > maxRowWidth) {
                    x = 0;
                    y += line;
                }
                xs[i] = x;
                ys[i] = y;
                width = Math.max(width, x + itemWidth);
                x += itemWidth + textSize;
            } else {
                xs[i] = 0;
                ys[i] = y;
                width = Math.max(width, itemWidth);
                y += line;
            }
        }
        width += 2 * pad;
        float height = (leftToRight ? y + line : y) + 2 * pad;

        float left;
        switch (legend.getHorizontalPosition()) {
            case LEFT_OUTSIDE:
            case LEFT:
                left = plot.left;
                break;
            case CENTER:
                left = plot.centerX() - width / 2;
                break;
            default:
                left = plot.right - width;
        }
        float top;
        switch (legend.getVerticalPosition()) {
            case TOP_OUTSIDE:
            case TOP:
                top = plot.top;
                break;
            case CENTER:
                top = plot.centerY() - height / 2;
                break;
            default:
                top = plot.bottom - height;
        }

        if (canvas != null) {
            LegendStyle style = legend.getStyle();
            Integer background = style != null ? style.getBackgroundColor() : null;
            mPaint.setStyle(Paint.Style.FILL);
            if (background != null) {
                mPaint.setColor(background);
                canvas.drawRect(left, top, left + width, top + height, mPaint);
            }
            for (int i = 0; i < texts.size(); i++) {
                float itemLeft = left + pad + xs[i];
                float itemTop = top + pad + ys[i];
                mPaint.setColor(colors.get(i));
                canvas.drawRect(itemLeft, itemTop + (line - marker) / 2, itemLeft + marker, itemTop + (line + marker) / 2, mPaint);
                canvas.drawText(texts.get(i), itemLeft + marker + gap,
                        itemTop + line / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
            }
        }

        if (legend.getVerticalPosition() == LegendVerticalPosition.TOP_OUTSIDE)
            plot.top += height;
        else if (legend.getVerticalPosition() == LegendVerticalPosition.BOTTOM_OUTSIDE)
            plot.bottom -= height;
        else if (legend.getHorizontalPosition() == LegendHorizontalPosition.LEFT_OUTSIDE)
            plot.left += width;
        else if (legend.getHorizontalPosition() == LegendHorizontalPosition.RIGHT_OUTSIDE)
            plot.right -= width;
        return plot;
    }

    // {centre x, centre y, radius, hole radius} of the series' pie.
    private float[] getPieGeometry(int seriesIndex, RectF plot) {
        PieSeries series = mSeries.get(seriesIndex);
        PieSeriesData data = series.getData();
        float cellWidth = plot.width() / mSeries.size();
        float cellLeft = plot.left + seriesIndex * cellWidth;
        float hMargin = toPixels(TypedValue.COMPLEX_UNIT_DIP, 8), vMargin = hMargin;
        PieSeriesLabel label = series.getLabel();
        if (label != null && data != null && label.getPosition() != PieSeriesLabelPosition.INSIDE) {
            setUpLabelPaint(label);
            double total = getTotal(data);
            float widest = 0;
            for (int i = 0; i < data.getDataCount(); i++) {
                if (data.getValue(i) > 0)
                    widest = Math.max(widest, mTextPaint.measureText(getLabelText(label, data, i, total)));
            }
            hMargin += widest + mTextPaint.getTextSize();
            vMargin += mTextPaint.getTextSize();
        }
        float radius = Math.min(cellWidth - 2 * hMargin, plot.height() - 2 * vMargin) / 2;
        radius = Math.max(radius, Math.min(cellWidth, plot.height()) / 6);
        float hole = series instanceof DonutSeries ? radius * ((DonutSeries) series).getHoleRadius() : 0;
        return new float[]{cellLeft + cellWidth / 2, plot.centerY(), Math.max(radius, 0), hole};
    }

    private void drawSeries(Canvas canvas, int seriesIndex, float[] geometry, Integer background) {
        PieSeries series = mSeries.get(seriesIndex);
        PieSeriesData data = series.getData();
        float cx = geometry[0], cy = geometry[1], r = geometry[2], hole = geometry[3];
        double total = data != null ? getTotal(data) : 0;
        if (r <= 0 || total <= 0)
            return;
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        float start = START_ANGLE;
        for (int i = 0; i < data.getDataCount(); i++) {
            double value = data.getValue(i);
            if (!(value > 0))
                continue;
            float sweep = (float) (value / total * 360);
            int color = getPointColor(i);
            boolean selected = seriesIndex == mSelectedSeries && mSelectedPoints.contains(i);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(selected && getSelectionBehavior() == SelectionBehavior.COLOR ? lighten(color) : color);
            canvas.drawArc(mRect, start, sweep, true, mPaint);
            if (selected && getSelectionBehavior() == SelectionBehavior.HATCH)
                drawHatch(canvas, cx, cy, r, start, sweep);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(toPixels(TypedValue.COMPLEX_UNIT_DIP, 1));
            mPaint.setColor(Color.WHITE);
            canvas.drawArc(mRect, start, sweep, true, mPaint);
            start += sweep;
        }
        if (hole > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(background != null ? background : Color.WHITE);
            canvas.drawCircle(cx, cy, hole, mPaint);
        }
        drawLabels(canvas, series.getLabel(), data, total, cx, cy, r);
    }

    private void drawHatch(Canvas canvas, float cx, float cy, float r, float start, float sweep) {
        mPath.reset();
        mPath.moveTo(cx, cy);
        mPath.arcTo(mRect, start, sweep);
        mPath.close();
        canvas.save();
        canvas.clipPath(mPath);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(toPixels(TypedValue.COMPLEX_UNIT_DIP, 2));
        mPaint.setColor(0x99FFFFFF);
        float step = toPixels(TypedValue.COMPLEX_UNIT_DIP, 8);
        for (float d = -2 * r; d < 2 * r; d += step)
            canvas.drawLine(cx + d - r, cy + r, cx + d + r, cy - r, mPaint);
        canvas.restore();
    }

    private void drawLabels(Canvas canvas, PieSeriesLabel label, PieSeriesData data, double total, float cx, float cy, float r) {
        if (label == null)
            return;
        setUpLabelPaint(label);
        float textSize = mTextPaint.getTextSize();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getConnectorThickness(label));
        float start = START_ANGLE;
        for (int i = 0; i < data.getDataCount(); i++) {
            double value = data.getValue(i);
            if (!(value > 0))
                continue;
            float sweep = (float) (value / total * 360);
            double middle = Math.toRadians(start + sweep / 2);
            start += sweep;
            float cos = (float) Math.cos(middle), sin = (float) Math.sin(middle);
            float edgeX = cx + cos * r, edgeY = cy + sin * r;
            float x, y;
            mPaint.setColor(getPointColor(i));
            switch (label.getPosition()) {
                case INSIDE:
                    x = cx + cos * r * 0.6f;
                    y = cy + sin * r * 0.6f;
                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    break;
                case TWO_COLUMNS:
                    x = cos >= 0 ? cx + r + textSize : cx - r - textSize;
                    y = edgeY;
                    mTextPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawLine(edgeX, edgeY, cos >= 0 ? x - textSize / 4 : x + textSize / 4, y, mPaint);
                    break;
                default:
                    x = cx + cos * (r + textSize);
                    y = cy + sin * (r + textSize);
                    mTextPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawLine(edgeX, edgeY, cx + cos * (r + textSize * 0.8f), cy + sin * (r + textSize * 0.8f), mPaint);
            }
            canvas.drawText(getLabelText(label, data, i, total), x,
                    y - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }
    }

    private void setUpLabelPaint(PieSeriesLabel label) {
        TextStyle textStyle = label.getStyle() != null ? label.getStyle().getTextStyle() : null;
        Float size = textStyle != null ? textStyle.getSize() : null;
        Integer color = textStyle != null ? textStyle.getColor() : null;
        mTextPaint.setTextSize(size != null ? size : toPixels(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP));
        mTextPaint.setColor(color != null ? color : DEFAULT_TEXT_COLOR);
    }

    private float getConnectorThickness(PieSeriesLabel label) {
        Float thickness = label.getStyle() != null ? label.getStyle().getConnectorThickness() : null;
        if (thickness != null)
            return thickness;
        if (mDefaultConnectorThickness == null) {
            PieSeriesLabelStyle defaultStyle = new PieSeriesLabelStyle();
            defaultStyle.initDefaultStyle(this);
            mDefaultConnectorThickness = defaultStyle.getConnectorThickness() != null
                    ? defaultStyle.getConnectorThickness() : toPixels(TypedValue.COMPLEX_UNIT_DIP, 1);
        }
        return mDefaultConnectorThickness;
    }

    private static String getLabelText(PieSeriesLabel label, PieSeriesData data, int index, double total) {
        String pattern = label.getTextPattern() != null ? label.getTextPattern() : DEFAULT_LABEL_PATTERN;
        double value = data.getValue(index);
        Matcher matcher = LABEL_PLACEHOLDER.matcher(pattern);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            if ("VP".equals(matcher.group(1))) {
                replacement = FormatHelper.formatDecimal(total > 0 ? value / total * 100 : 0, matcher.group(2));
            } else if ("V".equals(matcher.group(1))) {
                replacement = FormatHelper.formatDecimal(value, matcher.group(2));
            } else {
                String argument = data.getLabel(index);
                replacement = argument != null ? argument : "";
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    // {series index, point index} of the slice under the point, or null.
    private int[] hitTest(float x, float y) {
        RectF plot = layoutPlotArea(null);
        for (int s = 0; s < mSeries.size(); s++) {
            PieSeriesData data = mSeries.get(s).getData();
            float[] geometry = getPieGeometry(s, plot);
            double distance = Math.hypot(x - geometry[0], y - geometry[1]);
            double total = data != null ? getTotal(data) : 0;
            if (total <= 0 || distance > geometry[2] || distance < geometry[3])
                continue;
            double angle = Math.toDegrees(Math.atan2(y - geometry[1], x - geometry[0])) - START_ANGLE;
            angle = (angle % 360 + 360) % 360;
            double start = 0;
            int last = -1;
            for (int i = 0; i < data.getDataCount(); i++) {
                double value = data.getValue(i);
                if (!(value > 0))
                    continue;
                start += value / total * 360;
                last = i;
                if (angle < start)
                    return new int[]{s, i};
            }
            if (last >= 0)
                return new int[]{s, last};
        }
        return null;
    }

    private void select(int seriesIndex, int pointIndex) {
        int[] points = new int[]{pointIndex};
        if (getSelectionKind() == SelectionKind.SERIES) {
            PieSeriesData data = mSeries.get(seriesIndex).getData();
            points = new int[data.getDataCount()];
            for (int i = 0; i < points.length; i++)
                points[i] = i;
        }
        if (getSelectionMode() == SelectionMode.MULTIPLE && seriesIndex == mSelectedSeries) {
            if (mSelectedPoints.contains(pointIndex)) {
                for (int point : points)
                    mSelectedPoints.remove(Integer.valueOf(point));
                if (mSelectedPoints.isEmpty())
                    mSelectedSeries = -1;
                raiseSelectionChanged(SelectionAction.DESELECT.ordinal(), -1, null, seriesIndex, points);
            } else {
                for (int point : points) {
                    if (!mSelectedPoints.contains(point))
                        mSelectedPoints.add(point);
                }
                raiseSelectionChanged(SelectionAction.SELECT.ordinal(), seriesIndex, points, -1, null);
            }
        } else {
            // single selection (or another series): the tapped points replace the selection
            int deselectedSeries = mSelectedSeries;
            int[] deselectedPoints = toArray(mSelectedPoints);
            if (deselectedSeries == seriesIndex && Arrays.equals(deselectedPoints, points))
                deselectedSeries = -1;
            mSelectedSeries = seriesIndex;
            mSelectedPoints.clear();
            for (int point : points)
                mSelectedPoints.add(point);
            raiseSelectionChanged(SelectionAction.SELECT.ordinal(), seriesIndex, points,
                    deselectedSeries, deselectedSeries >= 0 ? deselectedPoints : null);
        }
        invalidate();
    }

    private void clearSelection(boolean notify) {
        if (mSelectedSeries < 0)
            return;
        int series = mSelectedSeries;
        int[] points = toArray(mSelectedPoints);
        mSelectedSeries = -1;
        mSelectedPoints.clear();
        invalidate();
        if (notify)
            raiseSelectionChanged(SelectionAction.RESET.ordinal(), -1, null, series, points);
    }

    private int getPointColor(int pointIndex) {
        int[] palette = mStyle != null && mStyle.getPalette() != null && mStyle.getPalette().length > 0
                ? mStyle.getPalette() : DEFAULT_PALETTE;
        return palette[pointIndex % palette.length];
    }

    private static double getTotal(PieSeriesData data) {
        double total = 0;
        for (int i = 0; i < data.getDataCount(); i++) {
            double value = data.getValue(i);
            if (value > 0)
                total += value;
        }
        return total;
    }

    private static int lighten(int color) {
        return Color.argb(Color.alpha(color),
                (Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
    }

    private static int[] toArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }

    private float toPixels(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    native long nativeCreateChart();
    native void nativeAddSeries(long nativeChart, long nativeSeries);
    native void nativeRemoveAllSeries(long nativeChart);
}
