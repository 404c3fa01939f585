package com.pritafen.android.CatOnScreen;

/**
 * A touch point on the wallpaper; the label is the point's 1-based position among the touches.
 */
public class MyPoint {
    /**
     * Package-private, so classes of this package read x and y directly.
     */
    float x;
    float y;

    public MyPoint(String label, float x, float y) {
        this.x = x;
        this.y = y;
    }
}
