/*
 * Reads the default display's size once, in the constructor, and keeps it for the getters, so
 * later rotation or resizing is not reflected. Width and height come from Display.getSize, while
 * the float pair is the metrics' pixel count divided by density. For example, 1080 pixels at
 * density 3.0 gives 360.
 */
package com.obrolin.askadoctor.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil {
    Context context;
    WindowManager windowManager;
    /**
     * Filled by getMetrics in the constructor; it is not re-read afterwards.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();
    Display display;
    Point point = new Point();
    int width;
    int height;
    float widthInPixels, heightInPixels;

    public ScreenUtil(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        display = windowManager.getDefaultDisplay();
        display.getSize(point);


        width = point.x;
        height = point.y;

        // Dividing by density converts raw pixels to density-independent units, despite the field
        // name.
        widthInPixels = displayMetrics.widthPixels / displayMetrics.density;
        heightInPixels = displayMetrics.heightPixels / displayMetrics.density;
        
    }

    public int getWidth()
    {
        return width;
    }
    public int getHeight(){
        return height;
    }
    public float getWidthInPixels(){
        return widthInPixels;
    }
    public float getHeightInPixels(){
        return heightInPixels;
    }
}
