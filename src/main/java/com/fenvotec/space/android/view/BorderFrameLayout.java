/*
 * A FrameLayout whose background is always a BorderDrawable, which draws borders per side and
 * wraps any other background set on the view. The constructor reads each side's size and color
 * from XML attributes, then installs the drawable through setBackgroundDrawable. The override
 * recognises its own drawable and forwards any other drawable into it, so the border is never
 * replaced.
 */
package com.fenvotec.space.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fenvotec.space.android.R;

public class BorderFrameLayout extends FrameLayout {

    private BorderDrawable borderDrawable;

    public BorderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The field may already have been created if the superclass constructor called the
        // overridden setBackgroundDrawable.
        if (borderDrawable == null) {
            borderDrawable = new BorderDrawable();
        }

        if (attrs != null) {
            TypedArray arr = this.getResources().obtainAttributes(attrs, R.styleable
                    .BorderFrameLayout);
            // Dimensions are truncated to whole pixels. A missing attribute gives width 0 and
            // black.
            int value = (int) arr.getDimension(R.styleable.BorderFrameLayout_left_border_width, 0);
            int color = arr.getColor(R.styleable.BorderFrameLayout_left_border_left, Color.BLACK);
            borderDrawable.setLeftBorder(value, color);

            value = (int) arr.getDimension(R.styleable.BorderFrameLayout_top_border_height, 0);
            color = arr.getColor(R.styleable.BorderFrameLayout_top_border_color, Color.BLACK);
            borderDrawable.setTopBorder(value, color);

            value = (int) arr.getDimension(R.styleable.BorderFrameLayout_right_border_width, 0);
            color = arr.getColor(R.styleable.BorderFrameLayout_right_border_color, Color.BLACK);
            borderDrawable.setRightBorder(value, color);

            value = (int) arr.getDimension(R.styleable.BorderFrameLayout_bottom_border_height, 0);
            color = arr.getColor(R.styleable.BorderFrameLayout_bottom_border_color, Color.BLACK);
            borderDrawable.setBottomBorder(value, color);
        }

        Drawable d = this.getBackground();
        if (d != null) {
            borderDrawable.setBackground(borderDrawable);
        }
        // Passing the border drawable itself takes the override's first branch, which installs it
        // as the real background.
        this.setBackgroundDrawable(borderDrawable);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable d) {
        // An identity check separates the view's own drawable from backgrounds set by callers.
        if (d == borderDrawable) {
            super.setBackgroundDrawable(borderDrawable);
        } else {
            if (borderDrawable == null) {
                borderDrawable = new BorderDrawable();
            }

            // Any other drawable, null included, becomes the BorderDrawable's inner background
            // instead of replacing the view's background.
            borderDrawable.setBackground(d);
        }
    }

    public BorderFrameLayout(Context context) {
        // Null attributes skip the attribute reading, so BorderDrawable keeps its own defaults.
        this(context, null);
    }
}
