/*
 * Image view whose height follows its drawable's aspect ratio at the width the parent offers.
 */
package com.dalralix.bleappphone.Graphics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ProportionalImageView extends AppCompatImageView {

    public ProportionalImageView(Context context, AttributeSet att) {
        super(context, att);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // getSize ignores the spec's mode, so the width is taken as given even under AT_MOST
            // or UNSPECIFIED.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 1080 with a 400 by 200 drawable gives 1080 * 200 / 400 = 540; integer
            // division drops any fraction.
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
