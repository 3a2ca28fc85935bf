/*
 * Shows the most recent frame-rate samples as vertical bars, one every 8 px from the left edge.
 * Each bar is coloured when it is added, by comparing its value with the poor and bad thresholds.
 * Bar and threshold heights are scaled by mMaxRefreshRate, so a sample equal to it fills the full
 * height. setRefreshRate moves the thresholds, and addFps appends a sample, keeps only the newest
 * FPS_LIST_CAPACITY_SIZE and redraws.
 */
package com.miui.powerkeeper.ui.framerate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.view.View;

import java.util.LinkedList;

public class FPSChartView extends View {
    private class FPSInfo {
        private int mFps;
        private int mColor;

        public FPSInfo(int fps, int color) {
            this.mFps = fps;
            this.mColor = color;
        }

        /**
         * Each bar gets its own solid Paint, so the dash effect on mPaint applies only to the
         * threshold lines.
         */
        public void draw(Canvas canvas, int index) {
            Paint rectPaint = new Paint();
            rectPaint.setColor(mColor);
            rectPaint.setStrokeWidth(3);
            canvas.drawLine(8 * index, getHeight(), 8 * index,
                    getHeight() - (getHeight() * mFps / mMaxRefreshRate), rectPaint);
        }

    }

    static final int FPS_LIST_CAPACITY_SIZE = 50;
    int mPoorFpsThreshold = 50;
    int mBadFpsThreshold = 30;
    int mMaxRefreshRate = 60;
    Paint mPaint;
    float mTextSize = 15;

    private LinkedList<FPSInfo> mFPSList = new LinkedList<>();

    public FPSChartView(Context context) {
        super(context);

        mPaint = new Paint();
        mPaint.setStrokeWidth(3);
        mPaint.setTextSize(mTextSize);
        // Threshold lines are drawn as dashes 4 px on and 4 px off.
        PathEffect Effects = new DashPathEffect(new float[]{4, 4}, 0);
        mPaint.setPathEffect(Effects);
    }

    private void drawThresholdLine(int color, int fps, Canvas canvas) {
        mPaint.setColor(0xFF999999);
        // The label starts 3 text sizes from the right edge, and the line stops 4 text sizes from
        // it, leaving room for the text.
        canvas.drawText(fps + "hz", getWidth() - 3 * mTextSize,
                getHeight() - getHeight() * fps / mMaxRefreshRate, mPaint);

        mPaint.setColor(color);
        canvas.drawLine(0, getHeight() - getHeight() * fps / mMaxRefreshRate, getWidth() - 4 * mTextSize,
                getHeight() - getHeight() * fps / mMaxRefreshRate, mPaint);
    }

    private int getColor(int fps) {
        if (fps >= mPoorFpsThreshold) {
            return 0xFF339900;
        } else if (fps >= mBadFpsThreshold) {
            return 0xFFFF9900;
        } else {
            return 0xFFCC0000;
        }
    }

    public void addFps(int fps) {
        FPSInfo fpsInfo = new FPSInfo(fps, getColor(fps));
        mFPSList.add(fpsInfo);
        if (mFPSList.size() > FPS_LIST_CAPACITY_SIZE) {
            mFPSList.removeFirst();
        }

        invalidate();
    }


    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the background and calls onDraw first, so the chart is drawn on top.
        // Bars are numbered from 1, which places the first one at x = 8.
        super.draw(canvas);

        drawThresholdLine(0xFFFF9900, mPoorFpsThreshold, canvas);
        drawThresholdLine(0xFFCC0000, mBadFpsThreshold, canvas);

        int i = 1;
        for (FPSInfo fpsInfo : mFPSList) {
            fpsInfo.draw(canvas, i);
            i++;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The scale only ever grows, while the thresholds follow the latest rate. A rate of 120 gives
     * thresholds of 100 and 60; a later rate of 60 gives 50 and 30, against a scale still at 120.
     * Bars already added keep their colours.
     */
    public void setRefreshRate(final int refreshRate) {
        if (refreshRate > mMaxRefreshRate) {
            mMaxRefreshRate = refreshRate;
        }
        mPoorFpsThreshold = refreshRate * 5 / 6;
        mBadFpsThreshold = refreshRate / 2;
    }
}
