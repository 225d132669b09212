package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewCurvedFont extends AppCompatTextView {

    public TextViewCurvedFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Widen the measured width by an eighth of the text size on the right.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first so the measured width exists.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        // Example: text size 40 px adds 5 px; the cast truncates, so sizes below 8 px add nothing.
        int extra = (int) (getTextSize() / 8.0f);
        setMeasuredDimension(w + extra, getMeasuredHeight());
    }
}
