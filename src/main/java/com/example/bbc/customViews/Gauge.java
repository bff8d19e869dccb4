/*
 * Draws a half-circle gauge: an upper arc, five tick marks labelled in 45-degree steps, one
 * coloured needle per added indicator, and a filled dot at the centre. init converts the dp
 * defaults to pixels and builds the paints. onMeasure picks the view size and passes it to
 * recalculateSizes, which fixes the radius, the centre and the tick positions that onDraw later
 * reads, so drawing relies on a measure pass having run first. Callers add or clear indicators and
 * then call redraw to repaint and re-measure.
 */
package com.example.bbc.customViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class Gauge extends View{

    /**
     * Stroke width of the arc; init overwrites every pixel default below with a dp-based value.
     */
    float ellipseWidth = 5;
    float circleCenterX;
    float circleCenterY;
    float circleDiameter;
    float circleRadius;

    int textPadding = 20;
    float textSize = 50;

    /**
     * Percentage of the view's smaller side used for the arc's size; 80 turns a 270 px height into
     * 216.
     */
    int radiusPercentage = 80;
    /**
     * The tick loop, the label arrays and the index-based branches in onDraw and the padding
     * helpers all assume five ticks at 45-degree steps.
     */
    int numberOfSegments = 5;

    /**
     * Length of each tick mark; onDraw draws half of it on each side of the tick point.
     */
    float segmentHeight = 20;
    float segmentWidth = 10;



    /**
     * Screen points of the ticks from left through top to right, rebuilt on each recalculateSizes
     * call.
     */
    List<Point> segmentsPoints = new ArrayList<>();

    boolean isCWDirection = false;

    /**
     * Tick labels listed left to right: clockwise reads 0 at the left end, counter-clockwise reads
     * 180 there.
     */
    String cwDirection[] = new String[]{"0", "45", "90", "135", "180"};
    String ccwDirection[] = new String[]{"180", "135", "90", "45", "0"};

    float indicatorsWidth = 5;

    Paint circlePaint;
    Paint segmentPaint;
    Paint textPaint;
    Paint circleCentrePaint;

    RectF oval;

    List<Indicator> indicators = new ArrayList<>();

    public Gauge(Context context) {
        super(context);
        init();
    }

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Gauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setCWDirection(boolean isCW){
        isCWDirection = isCW;
    }

    public void setIndicator(int color, int angle){
        indicators.add(new Indicator(color, angle));
    }

    public void removeIndicators(){
        indicators.clear();
    }

    /**
     * invalidate repaints, and requestLayout makes onMeasure run again, which recomputes sizes and
     * tick points.
     */
    public void redraw(){
        invalidate();
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void init()
    {
        ellipseWidth = dpToPx(2);
        textPadding = dpToPx(5);
        textSize = dpToPx(17);

        segmentHeight = dpToPx(5);
        segmentWidth = dpToPx(2);
        indicatorsWidth = dpToPx(2);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(ellipseWidth);

        segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        segmentPaint.setColor(Color.BLACK);
        segmentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        segmentPaint.setStrokeWidth(segmentWidth);

        textPaint = new Paint(Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        circleCentrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleCentrePaint.setColor(Color.BLACK);
        circleCentrePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        oval = new RectF();
    }

    /**
     * Converts dp to whole pixels for this display; at a density of 2.0, 17 dp gives 34 px.
     */
    private int dpToPx(int dp) {
        Resources r = getContext().getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the window service is available, the size comes from the display and the measure
        // specs are ignored: half the display width wide and a quarter of it high.
        float height, width;
        // Size the gauge relative to the display width when available
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
            Display display= wm.getDefaultDisplay();
            Rect size = new Rect();
            display.getRectSize(size);
            width = size.width() / 2f;
            height = size.width() / 4f;

            recalculateSizes(width,height);
            setMeasuredDimension((int) width, (int) height);
        }
        else {
            // Without a window manager the width is resolved against the parent's spec and the
            // height is half of it.
            int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
            width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);
            height = width/2;
            recalculateSizes(width,height);
            setMeasuredDimension((int) width, (int) width/2);
        }
    }

    /**
     * Example for a 540 by 270 view: the scaled size is 0.8 * 270 = 216, and since 540 >= 2 * 270
     * it is used as the radius itself. The centre is (270, 270 - 27 = 243), which leaves 27 px
     * above the arc and below the centre. In a narrower view the radius is halved instead.
     */
    private void recalculateSizes(float width, float height) {
        float min = Math.min(width, height);
        float max = Math.max(width, height);

        circleDiameter = radiusPercentage / 100f * min;
        if(width >= height*2){
            circleRadius = circleDiameter;
        }
        else{
            circleRadius = circleDiameter / 2f;
        }

        circleCenterX = width / 2f;
        circleCenterY = (height + (height - circleRadius)/ (-2f));

        segmentsPoints.clear();

        // 180 / 4 = 45, so the loop yields angles 180, 225, 270, 315 and 360, which are five
        // points running from the left end over the top to the right end.
        int step = 180 / (numberOfSegments - 1);
        for(int i = 180; i <= 360; i+= step){
            segmentsPoints.add(getPoint(i, circleRadius, circleCenterX, circleCenterY));
        }

        for(Indicator indicator: indicators){
            indicator.width = circleRadius;
        }
    }

    /**
     * Screen y grows downward, so angles between 180 and 360 have a negative sine and land above
     * the centre; 270 gives the top point.
     */
    private Point getPoint(int angle, float radius, float centerX, float centerY){
        Point newPoint = new Point();
        newPoint.x = (int) Math.round(centerX + radius * Math.cos(Math.toRadians(angle)));
        newPoint.y = (int) Math.round(centerY + radius * Math.sin(Math.toRadians(angle)));
        return newPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        oval.set(circleCenterX - circleRadius, circleCenterY - circleRadius, circleCenterX + circleRadius, circleCenterY + circleRadius);
        // Sweeps 180 degrees from the left point through the top to the right point, giving the
        // upper half of the circle.
        canvas.drawArc(oval, 180, 180, false, circlePaint);

        String values[] = isCWDirection ? cwDirection : ccwDirection;

        float segmentPaintSpaceX = segmentHeight / 2;

        for(int i = 0; i < segmentsPoints.size(); i++) {
            Point p = segmentsPoints.get(i);

            float x = getTextPaddingX(values[i], i);
            float y = getTextPaddingY(values[i], i);

            // Each tick is oriented along the radius: horizontal at both ends, vertical at the top
            // (index 2), and diagonal at 45 and 135 degrees (indices 1 and 3). Labels at the
            // left-side ticks go to the right of the mark and those at the right-side ticks go to
            // its left, so they sit inside the arc.
            if(i == 0 || i == segmentsPoints.size() - 1){
                canvas.drawLine(p.x - segmentPaintSpaceX, p.y, p.x + segmentPaintSpaceX, p.y, segmentPaint);
                if(i == 0){
                    canvas.drawText(values[i], p.x + segmentPaintSpaceX + x, p.y + y, textPaint);
                }
                else{
                    canvas.drawText(values[i], p.x - segmentPaintSpaceX - x, p.y + y, textPaint);
                }
            }
            else{
                if(i == 2){
                    canvas.drawLine(p.x, p.y - segmentPaintSpaceX, p.x, p.y + segmentPaintSpaceX, segmentPaint);
                    canvas.drawText(values[i], p.x - segmentPaintSpaceX * 2, p.y + segmentPaintSpaceX + y, textPaint);
                }
                else if(i == 1){
                    canvas.drawLine(p.x - segmentPaintSpaceX, p.y - segmentPaintSpaceX, p.x + segmentPaintSpaceX, p.y + segmentPaintSpaceX, segmentPaint);
                    canvas.drawText(values[i], p.x + segmentPaintSpaceX + x, p.y + segmentPaintSpaceX + y, textPaint);
                }
                else if(i == 3){
                    canvas.drawLine(p.x + segmentPaintSpaceX, p.y - segmentPaintSpaceX, p.x - segmentPaintSpaceX, p.y + segmentPaintSpaceX, segmentPaint);
                    canvas.drawText(values[i], p.x - segmentPaintSpaceX - x, p.y + segmentPaintSpaceX + y, textPaint);
                }
            }
        }

        for(int i = 0; i < indicators.size(); i++)
        {
            // Maps the indicator value to a drawing angle. Clockwise adds 180, so 0 points left,
            // 90 up and 180 right; counter-clockwise uses 360 minus the value, so 0 points right
            // and 180 left. Both match the label order.
            int angle;
            if(isCWDirection){
                angle = indicators.get(i).angle + 180;
            }
            else{
                angle = 360 - indicators.get(i).angle;
            }
            Point p = getPoint(angle, circleRadius, circleCenterX, circleCenterY);
            canvas.drawLine(circleCenterX, circleCenterY, p.x, p.y, indicators.get(i).paint);
        }

        // The centre dot's radius is a fifteenth of the arc radius, drawn last so it covers where
        // the needles start.
        canvas.drawCircle(circleCenterX, circleCenterY, circleRadius / 15f, circleCentrePaint);
    }

    /**
     * Vertical offset that pushes a label below its tick: half the text size at the two ends, half
     * the text size plus padding at the diagonals, and a full text size plus padding at the top.
     */
    private float getTextPaddingY(String s, int i) {
        float result = textSize;
        if(i == 0 || i == 4){
            result = textSize / 2;
        }
        else if(i == 1 || i == 3){
            result = textSize / 2 + textPadding;
        }
        else{
            result = textPadding + textSize;
        }

        return result;
    }

    /**
     * Estimates label width as half the text size per character; for the right-side ticks that
     * width plus padding shifts the text left. At 34 px text and 10 px padding, "180" gives 3 * 34
     * / 2 + 10 = 61.
     */
    private float getTextPaddingX(String s, int i) {
        float result = textSize;
        if(i == 2){
            result = (textSize * s.length()) / 2f;
        }
        else if(i == 3 || i == 4){
            result = (textSize * s.length()) / 2f + textPadding;
        }
        else{
            result = textPadding;
        }
        return result;
    }

    /**
     * A needle in the given colour at a gauge value in degrees; its stroke width is fixed from
     * indicatorsWidth when the indicator is created.
     */
    public class Indicator{
        Paint paint;
        float width;
        int angle;

        public Indicator(int color, int angle){
            this.width = indicatorsWidth;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(width);
            this.angle = angle;
        }
    }
}
