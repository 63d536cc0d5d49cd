/*
 * Draws a filled pie chart from a list of slices, each with a fraction of the circle and a color.
 * The constructor reads the layout_width attribute and converts it to pixels for the chart's side,
 * and onSizeChanged later replaces that side with the measured width. update copies the slices and
 * rebuilds the drawing bounds from the current side, so a call made after layout picks up the
 * measured size. onDraw then sweeps the slices clockwise from the top of the circle.
 */
package com.fenvotec.space.android.piechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.fenvotec.space.android.utility.SpaceLog;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends View
{
    private static final String TAG = PieChart.class.getName();
    
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private List<PieChartData> mItems = new ArrayList<PieChartData>();
    
    /**
     * Side length in pixels of the square bounds, taken from the layout attribute and later from
     * the view width.
     */
    private int rect = 200;
    
    /**
     * Bounds actually drawn into, 400 by 400 until update() is called; only update() rebuilds them
     * from rect, so a size change alone does not resize the pie.
     */
    private RectF rectf = new RectF(0, 0, 400, 400);
    
    public PieChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        String size = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "layout_width");
        rect = dip2px(context, size);
    }

    public void update(List<PieChartData> items)
    {
    	rectf = new RectF(0, 0, rect, rect);
        // Clearing first means a null or empty list leaves the chart blank on the next draw.
        mItems.clear();
        if (null != items && !items.isEmpty())
        {
            mItems.addAll(items);
        }
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float start = 270f;
        int count = mItems.size();
        for(int i = 0; i < count; i ++)
        {
            PieChartData item = mItems.get(i);
            paint.setColor(item.color);
            float sweep;
            // 270 degrees is the top of the circle. Example with fractions 0.25 and 0.75: the
            // first sweep is 90 and start becomes 360, then the last sweep is 360 - 360 + 270 =
            // 270, ending at 630, which is one full turn from the start.
            if (i != (count - 1))
            {
                sweep = 360 * item.fPercentage;
            }
            else
            {
            	// last slice fills whatever is left of the circle
            	sweep = 360 - start + 270;
            }
            SpaceLog.d(TAG, "name:" + item.strTitle + "   color:" + item.color + " arc:" + sweep);
            canvas.drawArc(rectf, start, sweep, true, paint);
            start += sweep;
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        rect = w;
    }
    
    
    private int dip2px(Context context, String dipValue)
    {
    	// Strips dip, dp and px, and uses "600" when the value is empty. Example: "200dp" at
    	// density 2.0 gives (int)(400 + 0.5) = 400. Text that is still not a number makes
    	// Float.parseFloat throw NumberFormatException.
    	dipValue = !TextUtils.isEmpty(dipValue) ? dipValue.replaceAll("dip", "").replaceAll("dp", "").replaceAll("px", "") : "600";
        final float scale = context.getResources().getDisplayMetrics().density;
        int px = (int)((Float.parseFloat(dipValue) * scale + 0.5f));
        return px;
    }
}
