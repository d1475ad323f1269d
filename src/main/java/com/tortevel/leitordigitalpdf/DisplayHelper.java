/*
 * Converts dp values to pixels and reports the screen size in pixels, caching the first
 * DisplayMetrics it reads in static fields shared by all three methods.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayHelper
{
    /**
     * Filled on first use by any of the three methods and never replaced afterwards.
     */
    private static DisplayMetrics metrics;
    private static Float scale; 

    public static int dpToPixel(int dp, Activity activity)
    {
        if(metrics == null)
        {
            metrics = activity.getResources().getDisplayMetrics();
        }
        
        if(scale == null)
        {
            scale = metrics.density;
        }
        
        // Truncates toward zero: 10 dp at density 1.5 gives 15 pixels, and 3 dp at 1.5 gives 4.
        return (int) (dp * scale);
    }

    public static int getScreenWidth(Context context)
    {
        if(metrics == null)
        {
            metrics = context.getResources().getDisplayMetrics();
        }
        
        if(scale == null)
        {
            scale = metrics.density;
        }
        
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        if(metrics == null)
        {
            metrics = context.getResources().getDisplayMetrics();
        }
        
        if(scale == null)
        {
            scale = metrics.density;
        }
        
        return metrics.heightPixels;
    }
}
