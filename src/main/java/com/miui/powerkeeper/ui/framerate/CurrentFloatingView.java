/*
 * Draws a scrolling line chart of current samples against time, with the time axis along the
 * bottom and the current axis at the right edge. Callers push samples through updateCurrentData,
 * which appends to mCurrentData and requests a redraw. onDraw then paints the time axis, the
 * current axis and the curve, in that order, all from the size cached in onLayout. The newest
 * sample's time anchors the right edge, and the visible window reaches mTimeTicks times mTimeUnits
 * milliseconds back from it, so the chart scrolls as samples arrive. The setters rescale either
 * axis and redraw.
 */
package com.miui.powerkeeper.ui.framerate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.miui.powerkeeper.R;

import java.util.ArrayList;

public class CurrentFloatingView extends View {
    /**
     * Field initializers run after the View constructor has returned, so getContext() inside
     * dip2px is already set here; the padding reserves the strips for the axis labels on the right
     * and bottom.
     */
    private int X_PADDING = (int) dip2px(24);
    private int Y_PADDING = (int) dip2px(12);

    /**
     * These are cached in onLayout only when the bounds change and stay 0 until the first layout;
     * every drawing routine reads them instead of calling getWidth or getHeight.
     */
    private int mViewWidth, mViewHeight;

    private Paint mPaintCurrent;
    private Paint mPaintCoordinate;
    private Paint mPaintText;

    /**
     * This is milliseconds per time tick; setmTimeUnits takes seconds and multiplies by 1000, so
     * this default matches DEF_TIME_UNITS of 10 seconds.
     */
    private int mTimeUnits = 10 * 1000;
    private int mTimeTicks = 10;

    // mCurrentUnits * 10    40 * 10 = 400ma
    private int mCurrentUnits = 40;
    private int mCurrentTicks = 10;

    public static final int DEF_TIME_TICKS = 10;
    public static final int DEF_TIME_UNITS = 10;
    public static final int DEF_CURRENT_TICKS = 10;
    public static final int DEF_CURRENT_UNITS = 40;

    /**
     * Samples are kept in arrival order, and drawing treats the last element as the newest, so
     * times are expected to rise. The list only grows until resetCurrentData clears it.
     */
    ArrayList<CurrentData> mCurrentData = new ArrayList<>();

    Context mContext;

    public CurrentFloatingView(Context context) {
        this(context, null);
    }

    public CurrentFloatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurrentFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initPaint();
    }
    private void initPaint() {
        mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCurrent.setColor(mContext.getResources().getColor(R.color.current_line,null));
        mPaintCurrent.setStyle(Paint.Style.STROKE);
        mPaintCurrent.setStrokeWidth(dip2px(1));

        mPaintCoordinate = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCoordinate.setColor(mContext.getResources().getColor(R.color.primary_text_inactive,null));
        mPaintCoordinate.setStyle(Paint.Style.STROKE);
        mPaintCoordinate.setStrokeWidth(dip2px(1));

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setColor(mContext.getResources().getColor(R.color.primary_text_inactive,null));
        int textSize = sp2px(10);
        mPaintText.setTextSize(textSize);
        mPaintText.setStrokeWidth(dip2px(1));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            mViewHeight = getHeight();
            mViewWidth = getWidth();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawX(canvas);
        drawY(canvas);
        drawCurrentLine(canvas);
    }

    private void drawCurrentLine(Canvas canvas) {
        Path path = new Path();
        int startTime = 0;
        int startIndex = 0;

        if (mCurrentData.size() <= 1) {
            return;
        }
        // This is the window start. With the defaults the window is 10 x 10000 = 100000 ms, so a
        // newest time of 53000 gives -47000 and every sample is still inside the window.
        startTime = mCurrentData.get(mCurrentData.size() - 1).time - mTimeTicks * mTimeUnits;
        // This skips samples at or before the window start. The newest sample always lies after
        // it, so the search always ends on a valid index.
        for (int i = 0; i < mCurrentData.size(); i++) {
            if (mCurrentData.get(i).time > startTime) {
                startIndex = i;
                break;
            }
        }

        // x maps the window linearly onto 0..width-X_PADDING, and y maps
        // 0..mCurrentTicks*mCurrentUnits onto the plot height, inverted so that a larger current
        // sits higher. For a 500 x 300 px plot, time 53000, start -47000 and current 200 of 400: x
        // = 500*100000/100000 = 500 and y = 300 - 300*200/400 = 150. The arithmetic is integer, so
        // pixels are truncated.
        path.moveTo((mViewWidth - X_PADDING) * (mCurrentData.get(startIndex).time - startTime) / (mTimeUnits * mTimeTicks),
                mViewHeight - Y_PADDING - (mViewHeight - Y_PADDING) * mCurrentData.get(startIndex).current / (mCurrentTicks * mCurrentUnits));
        // The loop starts again at startIndex, so the first segment has zero length.
        for (int i = startIndex; i < mCurrentData.size(); i++) {
            path.lineTo((mViewWidth - X_PADDING) * (mCurrentData.get(i).time - startTime) / (mTimeUnits * mTimeTicks),
                    mViewHeight - Y_PADDING - (mViewHeight - Y_PADDING) * mCurrentData.get(i).current / (mCurrentTicks * mCurrentUnits));
        }
        canvas.drawPath(path, mPaintCurrent);
    }

    private void drawY(Canvas canvas) {
        // ma
        Path path = new Path();
        path.moveTo(mViewWidth - X_PADDING, 0);
        path.lineTo(mViewWidth - X_PADDING, mViewHeight - Y_PADDING);
        canvas.drawPath(path, mPaintCoordinate);

        int currentTicksPerScreen = mViewHeight - Y_PADDING;
        // Tick spacing is the plot height divided by mCurrentTicks with the remainder dropped; for
        // example, 305 px and 10 ticks gives 30 px.
        int ticks = currentTicksPerScreen / mCurrentTicks;
        int temp = mCurrentTicks;
        // temp counts down from mCurrentTicks to 1. The tick at y = ticks*mCurrentTicks near the
        // bottom is labelled 0, and the top tick at y = ticks is labelled
        // (mCurrentTicks-1)*mCurrentUnits, which is 360 with the defaults; this matches the y
        // mapping used for the curve.
        while (temp > 0) {
            canvas.drawLine(mViewWidth - X_PADDING - dip2px(4),
                    ticks * (temp), mViewWidth - X_PADDING,
                    ticks * (temp), mPaintCoordinate);
            int index = (mCurrentTicks - temp);
            String text = (index * mCurrentUnits) + "";
            // Adding half the text height to the baseline centres the label on its tick.
            canvas.drawText(text, mViewWidth - X_PADDING + dip2px(1), ticks * (temp) + getTextHeight(mPaintText, text) / 2, mPaintText);
            temp--;
        }
    }

    private void drawX(Canvas canvas) {
        // time
        Path path = new Path();
        path.moveTo(0, mViewHeight - Y_PADDING);
        path.lineTo(mViewWidth - X_PADDING, mViewHeight - Y_PADDING);
        canvas.drawPath(path, mPaintCoordinate);

        int startTime = 0;
        // As in drawCurrentLine, startTime can be negative while the data is shorter than the
        // window.
        if (mCurrentData.size() > 1) {
            startTime = mCurrentData.get(mCurrentData.size() - 1).time - mTimeTicks * mTimeUnits;
        } else {
            startTime = 0;
        }

        // This is the pixel spacing between time ticks, truncated in the same way as the current
        // axis spacing.
        int ticks = (mViewWidth - X_PADDING) / mTimeTicks;
        // shift the ticks so they stay aligned to whole time units while the chart scrolls
        int offset = ((mTimeUnits - Math.floorMod(startTime, mTimeUnits)) * ticks) / mTimeUnits;
        for (int i = 0; i < mTimeTicks; i++) {
            int tickX = i * ticks + offset;
            canvas.drawLine(tickX, mViewHeight - Y_PADDING - dip2px(4),
                    tickX, mViewHeight - Y_PADDING, mPaintCoordinate);
            // Shows the time at each tick, in seconds. With startTime 53000 and 10 s
            // units this gives "60", "70", ..., and offset puts the first tick 0.7 of a spacing
            // in. A whole-unit startTime gives a full spacing.
            String text = (Math.floorDiv(startTime, mTimeUnits) + i + 1) * mTimeUnits / 1000 + "";
            // Each label is centred on its tick and sits on a baseline 1 dp above the bottom,
            // inside the Y_PADDING strip.
            canvas.drawText(text, tickX - getTextWidth(mPaintText, text) / 2, mViewHeight - dip2px(1), mPaintText);
        }
    }

    private int getTextWidth(Paint textPaint, String text) {
        return (int) textPaint.measureText(text);
    }

    /**
     * This is the height of the text's tight bounding box, not the font's line height, so it
     * varies with the glyphs in text.
     */
    private int getTextHeight(Paint paint, String text) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 1 dp at density 1.5
     * gives 2.0, which becomes 2.
     */
    public int dip2px(int dip) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5);
    }

    public int sp2px(int sp) {
        // scaledDensity also reflects the user's font size setting, so the label text scales with
        // it.
        final float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * Times are in milliseconds, matching mTimeUnits. Because invalidate is called directly, this
     * must run on the UI thread.
     */
    public void updateCurrentData(int time,  int current) {
        mCurrentData.add(new CurrentData(time, current));
        invalidate();
    }
    /**
     * This is the integer mean of every sample since the last reset, truncated toward zero; an
     * empty list returns 0 instead of dividing by zero.
     */
    public int getAverageCurrent() {
        int average = 0;
        if (mCurrentData.size() == 0) {
            return 0;
        }
        for (int i = 0; i < mCurrentData.size(); i++) {
            average += mCurrentData.get(i).current;
        }
        average = average / mCurrentData.size();
        return average;
    }

    /**
     * Both time setters feed the window length and tick spacing divisions, so they expect positive
     * values.
     */
    public void setmTimeTicks(int timesTicks) {
        mTimeTicks = timesTicks;
        invalidate();
    }

    public void setmTimeUnits(int timesUnits) {
        mTimeUnits = timesUnits * 1000;
        invalidate();
    }

    /**
     * The current scale is mCurrentTicks*mCurrentUnits, 10*40 = 400 with the defaults. Both values
     * are divisors in the y mapping, so they expect positive values.
     */
    public void setmCurrentUnits(int mCurrentUnits) {
        this.mCurrentUnits = mCurrentUnits;
        invalidate();
    }

    public void setmCurrentTicks(int mCurrentTicks) {
        this.mCurrentTicks = mCurrentTicks;
        invalidate();
    }

    public void resetCurrentData() {
        mCurrentData.clear();
        invalidate();
    }

    class CurrentData {
        CurrentData(int time, int current) {
            this.time = time;
            this.current = current;
        }
        private int time;
        private int current;
    }

}
