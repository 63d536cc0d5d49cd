/*
 * Holds one pie slice: its fraction of the full circle (0.25 is a quarter), a title used for
 * logging, and its draw color.
 */
package com.fenvotec.space.android.piechart;

public class PieChartData
{
    public float fPercentage;
    
    public int color;
    
    public String strTitle;
    
    public PieChartData(float fPercentage, String strTitle, int color)
    {
        super();
        this.fPercentage = fPercentage;
        this.strTitle = strTitle;
        this.color = color;
    }
}
