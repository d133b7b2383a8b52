/*
 * Stand-in for the tiled-image view that RasterMapView extends. The app stood on its own variant
 * of that library, which can't be had; no tiled renderer is rebuilt here. This view loads the
 * whole bitmap, draws it at one scale and translation (view = source * scale + translation), then
 * calls drawOverlay, and passes single taps to singleTap.
 */
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class SubsamplingScaleImageView extends View {
    private static final String TAG = "SubsamplingScaleImageView";

    public static final int SCALE_TYPE_CENTER_INSIDE = 1;
    public static final int SCALE_TYPE_CENTER_CROP = 2;
    public static final int ORIENTATION_0 = 0;

    private Bitmap bitmap;
    private int sWidth;
    private int sHeight;
    private int minimumScaleType = SCALE_TYPE_CENTER_INSIDE;
    private float maxScale = 2F;
    // Scale and translation; null translation until the view has a size and an image.
    private float scale;
    private PointF vTranslate;
    // State to open at once the view has a size; null opens at the minimum scale.
    private ImageViewState pendingState;
    private Paint bitmapPaint;
    private final GestureDetector detector;

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                singleTap(e);
                return true;
            }
        });
    }

    /** The whole image is drawn at once, so there are no tiles to size. */
    public void setMinimumTileDpi(int minimumTileDpi) {
    }

    public void setMinimumScaleType(int scaleType) {
        this.minimumScaleType = scaleType;
        vTranslate = null;
        invalidate();
    }

    public float getMaxScale() {
        return maxScale;
    }

    public int getOrientation() {
        return ORIENTATION_0;
    }

    public final int getSWidth() {
        return sWidth;
    }

    public final int getSHeight() {
        return sHeight;
    }

    public void setImage(ImageSource source, ImageViewState state) {
        reset(true);
        try {
            if (source.asset != null) {
                InputStream in = getContext().getAssets().open(source.asset);
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(source.path);
            }
        } catch (IOException e) {
            Log.e(TAG, "setImage: cannot read the image", e);
        }
        if (bitmap != null) {
            sWidth = bitmap.getWidth();
            sHeight = bitmap.getHeight();
        }
        pendingState = state;
        invalidate();
    }

    public final void setScaleAndCenter(float scale, PointF sCenter) {
        pendingState = new ImageViewState(scale, sCenter, ORIENTATION_0);
        vTranslate = null;
        invalidate();
    }

    public void recycle() {
        reset(true);
    }

    /** Clears the scale and translation, and with newImage the image too. */
    protected void reset(boolean newImage) {
        scale = 0F;
        vTranslate = null;
        pendingState = null;
        if (newImage) {
            bitmap = null;
            sWidth = 0;
            sHeight = 0;
        }
    }

    /** Makes the paint the image is drawn with; called each time the image is drawn. */
    protected void createPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
    }

    protected Paint getBitmapPaint() {
        return bitmapPaint;
    }

    /** Called after the image is drawn. */
    protected void drawOverlay(Canvas canvas) {
    }

    /** Called on a single tap. */
    protected void singleTap(MotionEvent event) {
    }

    private float minScale() {
        float sx = getWidth() / (float) sWidth;
        float sy = getHeight() / (float) sHeight;
        return minimumScaleType == SCALE_TYPE_CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    /** Places the image once it and the view's size are known; false until then. */
    private boolean ready() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        if (vTranslate == null) {
            float min = minScale();
            float target = pendingState != null ? pendingState.getScale() : min;
            scale = Math.min(Math.max(target, min), Math.max(maxScale, min));
            PointF center = pendingState != null && pendingState.getCenter() != null
                    ? pendingState.getCenter() : new PointF(sWidth / 2F, sHeight / 2F);
            vTranslate = new PointF(fit(getWidth(), sWidth, center.x), fit(getHeight(), sHeight, center.y));
        }
        return true;
    }

    // Translation on one axis that centres the source point, kept so the image covers the view.
    private float fit(int viewSize, int sourceSize, float sCenter) {
        float scaled = sourceSize * scale;
        if (scaled <= viewSize) {
            return (viewSize - scaled) / 2F;
        }
        return Math.min(0F, Math.max(viewSize - scaled, viewSize / 2F - sCenter * scale));
    }

    public final PointF sourceToViewCoord(PointF s) {
        if (s == null || !ready()) {
            return null;
        }
        return new PointF(s.x * scale + vTranslate.x, s.y * scale + vTranslate.y);
    }

    public final PointF viewToSourceCoord(PointF v) {
        if (v == null || !ready()) {
            return null;
        }
        return new PointF((v.x - vTranslate.x) / scale, (v.y - vTranslate.y) / scale);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (vTranslate != null && oldw > 0 && oldh > 0) {
            // Keep the source point at the centre when the view changes size.
            pendingState = new ImageViewState(scale, new PointF((oldw / 2F - vTranslate.x) / scale,
                    (oldh / 2F - vTranslate.y) / scale), ORIENTATION_0);
        }
        vTranslate = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ready()) {
            return;
        }
        createPaints();
        canvas.save();
        canvas.translate(vTranslate.x, vTranslate.y);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0F, 0F, bitmapPaint);
        canvas.restore();
        drawOverlay(canvas);
    }
}
