/*
 * Stand-in for the saved state of the tiled-image view: a scale and the source point at the
 * centre of the view (the orientation is always 0 here).
 */
package com.davemorrissey.labs.subscaleview;

import android.graphics.PointF;

public class ImageViewState {
    private final float scale;
    private final PointF center;

    public ImageViewState(float scale, PointF center, int orientation) {
        this.scale = scale;
        this.center = center;
    }

    public float getScale() {
        return scale;
    }

    public PointF getCenter() {
        return center;
    }
}
