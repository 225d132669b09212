// Replacement for MPAndroidChart's BarChart (not served): a small View that draws the bars it is
// given. Each bar may carry an extra part, drawn on top in a second colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] values = new float[0];
    private float[] extra = new float[0];
    private float maximum = 1;
    private int barColor = Color.rgb(0x4C, 0xAF, 0x50);
    private int extraColor = Color.rgb(0xFF, 0xC1, 0x07);
    private int lineColor = Color.GRAY;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** extra may be null or shorter than values. */
    public void setData(float[] values, float[] extra) {
        this.values = values;
        this.extra = extra == null ? new float[0] : extra;
        invalidate();
    }

    /** The value that fills the whole height; a line marks it. */
    public void setMaximum(float maximum) {
        this.maximum = maximum;
        invalidate();
    }

    public void setColors(int barColor, int extraColor, int lineColor) {
        this.barColor = barColor;
        this.extraColor = extraColor;
        this.lineColor = lineColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = values.length;
        // With no values nothing is drawn; MPAndroidChart's BarChart shows a no-data text instead.
        if (n == 0) {
            return;
        }
        float top = Math.max(maximum, 1);
        for (int i = 0; i < n; i++) {
            top = Math.max(top, values[i] + (i < extra.length ? extra[i] : 0));
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left0 = getPaddingLeft();
        float bottom = getPaddingTop() + h;
        float slot = w / n;
        for (int i = 0; i < n; i++) {
            float left = left0 + i * slot + slot * 0.15f;
            float right = left0 + (i + 1) * slot - slot * 0.15f;
            float baseTop = bottom - h * values[i] / top;
            paint.setColor(barColor);
            canvas.drawRect(left, baseTop, right, bottom, paint);
            if (i < extra.length && extra[i] > 0) {
                paint.setColor(extraColor);
                canvas.drawRect(left, baseTop - h * extra[i] / top, right, baseTop, paint);
            }
        }
        paint.setColor(lineColor);
        float y = bottom - h * maximum / top;
        canvas.drawRect(left0, y - 1, left0 + w, y + 1, paint);
    }
}
