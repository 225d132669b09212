/*
 * Draws one filled black circle centred in the view, whose size follows a percentage set from
 * outside and is redrawn on each change.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BreathCircle extends View {

    Paint paint;
    int percentage = 100;

    public BreathCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void initPaint() {
        paint = new Paint(0);
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int radius = Math.min(getWidth(), getHeight());
        // end at 90%, start at 40%
        radius *= (40 + percentage / 2);
        radius /= 2;
        // The multiply comes before both divisions to keep integer precision. For a 200 by 300
        // view at 100 percent, 200 * 90 / 2 / 100 gives a 90 px radius; at 0 percent, 200 * 40 / 2
        // / 100 gives 40 px.
        radius /= 100;
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
        postInvalidate();
    }
}
