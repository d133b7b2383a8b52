/*
 * Shows a large raster map image through the tiled, zoomable subsampling base view and draws POI
 * markers, labels and a distance meter on top of it. setMap loads the image from assets or a URI
 * and can center it on a location. setPoiLists supplies the marker lists; on each redraw,
 * drawOverlay projects them from source-image pixels to view pixels and reports the on-screen ones
 * to a weakly held callback. A single tap picks the item nearest the tap and measures its distance
 * from distancePoi, and drawOverlay then draws that as a line and label. Both drawOverlay and
 * singleTap hold MapItemCache.lock while reading the lists, and getSnapshot saves the current view
 * with a title to a PNG.
 */
package com.torvozo.appframe.map;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RasterMapView extends SubsamplingScaleImageView  {
    /**
     * Receives the non-halo items whose markers fell inside the view on the latest overlay pass;
     * it is not called when that list is empty.
     */
    public interface VisiblePOIsUpdatedCallback {
        public void visiblePOIsUpdated(MapItemList visible_pois);
    }
    private static final String TAG = "RasterMapView";

    private RasterMapInfo mapInfo;
    private MapItem distancePoi;
    private MapItemList[] poiLists;
    private boolean distanceMeter;
    private PointF distanceMeterLocation;
    private double distance;
    private String tint;
    /**
     * Density in dpi that turns dp and sp sizes into pixels by multiplying with screenDensity /
     * DENSITY_DEFAULT (160); it stays at 160 until the constructor reads the real value.
     */
    private int screenDensity = DisplayMetrics.DENSITY_DEFAULT;
    /**
     * Held weakly so the view does not keep its listener alive; once the listener is collected,
     * drawOverlay simply stops reporting.
     */
    private WeakReference<VisiblePOIsUpdatedCallback> visiblePOIsUpdatedCallback;

    /**
     * Passing null removes the listener.
     */
    public void setVisiblePOIsUpdatedCallback(VisiblePOIsUpdatedCallback callback) {
        if (callback != null)
            this.visiblePOIsUpdatedCallback = new WeakReference<>(callback);
        else
            this.visiblePOIsUpdatedCallback = null;
    }

    public RasterMapView(Context context) {
        this(context, null);
    }

    public RasterMapView(Context context, AttributeSet attr) {
        super(context, attr);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenDensity = dm.densityDpi;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = am.getMemoryClass();
        Log.d(TAG, "memoryClass=" + memoryClass);

        // Average of horizontal and vertical physical dpi. Example: xdpi 400 and ydpi 410 give
        // 405, which the cap lowers to 240; with a memory class of 48 or less it is first halved
        // to 202.5 and passed as 202.
        float tile_dpi = (dm.xdpi + dm.ydpi) / 2;
        // reduce tile dpi on devices with low memory class
        if (memoryClass <= 48)
            tile_dpi /= 2;

        // cap minimum tile dpi at 240
        if (tile_dpi > 240)
            tile_dpi = 240;

        super.setMinimumTileDpi((int)tile_dpi);
        Log.d(TAG, "tile_dpi set to " + (int)tile_dpi);

        // With center-crop as the minimum scale, the map cannot be zoomed out so far that it no
        // longer fills the view.
        super.setMinimumScaleType(SCALE_TYPE_CENTER_CROP);
    }
    public RasterMapInfo getMap() { return mapInfo; }
    /**
     * Takes a string that Color.parseColor can read; it changes rendering only when createPaints
     * next runs.
     */
    public void setColor(String tint) {
        this.tint = tint;
    }

    /**
     * A null mapInfo is stored but loads no image. With a center, the image opens at 80% of the
     * maximum scale, centered on the center's pixel position; without one, state stays null and
     * the base view's default placement is used.
     */
    public void setMap(RasterMapInfo mapInfo, Location center) {
        this.mapInfo = mapInfo;
        if (this.mapInfo != null) {
            ImageViewState state = null;
            if (center != null) {
                PointF coord = this.mapInfo.geoToPixelCoordinates(new GeoLocation(
                        center.getLatitude(), center.getLongitude()));
                state = new ImageViewState(
                        super.getMaxScale() * 0.8f,
                        coord,
                        this.getOrientation());
            }
            // Assets are addressed by name and other images by URI string, both taken from
            // getImageFile.
            if (this.mapInfo.getFromAsset()) {
                setImage(ImageSource.asset(this.mapInfo.getImageFile()), state);
            } else {
                setImage(ImageSource.uri(this.mapInfo.getImageFile()), state);
            }

        }
    }

    public MapItemList[] getPOILists() { return poiLists; }
    public void setDistancePoi(MapItem poi) { distancePoi = poi; }
    /**
     * poiLists must already be an array from setPoiLists that has index listNum, otherwise this
     * throws. Replacing one list keeps an existing distance measurement unless resetDistanceMeter
     * is true.
     */
    public void setPoiList(
            int listNum,
            MapItemList maplist,
            boolean resetDistanceMeter) {

        poiLists[listNum] = maplist;
        if (resetDistanceMeter) {
            this.distanceMeterLocation = null;
            this.distance = 0.0;
        }
        invalidate();
    }

    /**
     * Replaces all lists at once and always clears the distance measurement; null slots in the
     * array are skipped when drawing and tapping.
     */
    public void setPoiLists(MapItemList ... mapLists) {
        this.poiLists = mapLists;
        this.distanceMeterLocation = null;
        this.distance = 0.0;
        invalidate();
    }
    /**
     * Only gates drawing of the meter; singleTap still computes a measurement while it is
     * disabled.
     */
    public void enableDistanceMeter(boolean enabled) {
        this.distanceMeter = enabled;
    }

    /**
     * Needs a loaded mapInfo and a non-null center; the location is converted to source pixels
     * before delegating to the base view.
     */
    public final void setScaleAndCenter(float scale, Location center) {
        PointF coord = mapInfo.geoToPixelCoordinates(new GeoLocation(
                center.getLatitude(), center.getLongitude()));
        super.setScaleAndCenter(scale, coord);
    }

    /**
     * The measured point is stored in the old image's source pixels, so it is dropped before the
     * base view resets.
     */
    @Override
    protected void reset(boolean newImage) {
        this.distanceMeterLocation = null;
        this.distance = 0.0;
        super.reset(newImage);
    }

    /**
     * MULTIPLY multiplies each map pixel by the tint, so white areas take the tint color and dark
     * areas stay dark. A string Color.parseColor cannot read throws IllegalArgumentException.
     */
    @Override
    protected void createPaints() {
        super.createPaints();
        if (tint != null) {
            int color = Color.parseColor(tint);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            super.getBitmapPaint().setColorFilter(filter);
        } else {
            super.getBitmapPaint().setColorFilter(null);
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        // Held for the whole pass, so code synchronized on the same lock cannot change the item
        // lists while they are iterated.
        synchronized (MapItemCache.lock) {
            MapItemList visible_pois = new MapItemList();
            if (getPOILists() != null) {
                for (MapItemList maplist : getPOILists()) {
                    if (maplist != null) {
                        // The paint and rectangle are reused for every item in this list.
                        Rect markerBitmapDstRect = new Rect();
                        Paint paint = new Paint();
                        // The visibility test uses the view's own bounds in view pixels, after
                        // each item's source-image pixelLocation is projected.
                        Rect mapviewDisplayRect = new Rect(0, 0,
                                this.getWidth(), this.getHeight());
                        for (MapItem item : maplist) {
                            PointF coord = sourceToViewCoord(item.pixelLocation);
                            if (mapviewDisplayRect.contains(
                                    (int) coord.x,
                                    (int) coord.y)) {
                                // halo markers are not reported as visible POIs
                                if (item.markerType != MapItemMarkerType.CrossHair)
                                    visible_pois.add(item);
                                switch (item.markerType) {
                                    case MapItemMarkerType.CrossHair: // halo
                                        paint.setStyle(Paint.Style.STROKE);
                                        // Sizes are dp times screenDensity / 160; at 480 dpi the
                                        // factor is 3, giving a 4.5 px stroke and rings of radius
                                        // 6 and 15 px.
                                        paint.setStrokeWidth(1.5f * screenDensity / DisplayMetrics.DENSITY_DEFAULT);
                                        paint.setColor(item.markerColor);
                                        canvas.drawCircle(coord.x, coord.y,
                                                2.0f * screenDensity / DisplayMetrics.DENSITY_DEFAULT, paint);
                                        canvas.drawCircle(coord.x, coord.y,
                                                5.0f * screenDensity / DisplayMetrics.DENSITY_DEFAULT, paint);
                                        break;
                                    case MapItemMarkerType.Dot: // filled dot
                                        paint.setStyle(Paint.Style.FILL);
                                        paint.setColor(item.markerColor);
                                        canvas.drawCircle(coord.x, coord.y,
                                                2.0f * screenDensity / DisplayMetrics.DENSITY_DEFAULT,
                                                paint);
                                        break;
                                    case MapItemMarkerType.Bitmap: // bitmap anchored at its bottom center
                                        paint.setStyle(Paint.Style.FILL);
                                        // This type needs a non-null markerBitmap. A 32x48 bitmap at
                                        // (100,200) gets left 84, top 152, right 116, bottom 200.
                                        markerBitmapDstRect.left = (int) (coord.x - item.markerBitmap.getWidth() / 2.0f);
                                        markerBitmapDstRect.top = (int) (coord.y - item.markerBitmap.getHeight());
                                        markerBitmapDstRect.right = (int) (coord.x + item.markerBitmap.getWidth() / 2.0f);
                                        markerBitmapDstRect.bottom = (int) coord.y;
                                        canvas.drawBitmap(item.markerBitmap, null,
                                                markerBitmapDstRect, paint);
                                        break;
                                }
                            }
                            // The label test sits outside the bounds check, so a label is drawn
                            // even when its item's point is off-screen.
                            if ((item.tag != null) && (item.tag.length() > 0)) {
                                drawLabel(canvas, item.tag, coord, 14);
                            }
                        }
                    }
                }
            }
            // The meter needs to be enabled, a reference item set and a location picked by
            // singleTap. It draws a small ring at the picked item, a line back to the reference
            // item and the distance to one decimal, with Locale.US so the decimal mark is always a
            // point.
            if (distanceMeter && distancePoi != null && distanceMeterLocation != null) {
                PointF poiCoord = sourceToViewCoord(distancePoi.pixelLocation);
                PointF meterCoord = sourceToViewCoord(distanceMeterLocation);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * screenDensity / DisplayMetrics.DENSITY_DEFAULT);
                paint.setColor(distancePoi.markerColor);
                canvas.drawCircle(
                        meterCoord.x,
                        meterCoord.y,
                        3.0f * screenDensity / DisplayMetrics.DENSITY_DEFAULT,
                        paint);
                canvas.drawLine(poiCoord.x,
                        poiCoord.y,
                        meterCoord.x,
                        meterCoord.y,
                        paint);
                drawLabel(canvas, String.format(
                        Locale.US, "%.1f %s", distance, mapInfo.getDistanceUnitString()),
                        meterCoord,
                        20);
            }
            // Runs inside the lock on every redraw that finds at least one visible item, each time
            // with a new list.
            if (visible_pois.size() > 0 && visiblePOIsUpdatedCallback != null) {
                VisiblePOIsUpdatedCallback cb = visiblePOIsUpdatedCallback.get();
                if (cb != null)
                    cb.visiblePOIsUpdated(visible_pois);
            }
        }
    }

    /**
     * Draws the label as outlined white text on a translucent black box, placed up and to the
     * right of coord and flipped to stay within the top and right edges.
     */
    private void drawLabel(Canvas canvas, String label, PointF coord, float sp) {
        final int padding = 2;
        // The baseline starts 2 dp to the right of the point and 10 dp above it.
        PointF textstart =
                new PointF(
                        coord.x + (float) padding * screenDensity / DisplayMetrics.DENSITY_DEFAULT,
                        coord.y - (8 + padding) * (float) screenDensity / DisplayMetrics.DENSITY_DEFAULT
                );
        Paint paint = new Paint();
        paint.setTextSize(sp * screenDensity / DisplayMetrics.DENSITY_DEFAULT);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x4f, 0x0, 0x0, 0x0));

        // Bounds come from the actual glyph outline at the text start, so the box fits the
        // rendered glyphs rather than the font's full line height.
        Path p = new Path();
        paint.getTextPath(
                label,
                0,
                label.length(),
                textstart.x,
                textstart.y,
                p);
        RectF labelbox = new RectF();
        p.computeBounds(labelbox, false);

        // Each side grows by the 2 dp padding, and the right side gets 2 more pixels.
        labelbox.left -= (float) padding * screenDensity / DisplayMetrics.DENSITY_DEFAULT;
        labelbox.right += (float) padding * screenDensity / DisplayMetrics.DENSITY_DEFAULT + 2.0f;
        labelbox.top -= (float) padding * screenDensity / DisplayMetrics.DENSITY_DEFAULT;
        labelbox.bottom += (float) padding * screenDensity / DisplayMetrics.DENSITY_DEFAULT;
        // flip the label below the point if it would leave the top edge
        if (labelbox.top < 0) {
            float offset = labelbox.top;
            // Mirrors the box about the point, so the new top is as far below coord.y as the old
            // bottom was above it. Example: coord.y 10 with top -12 and bottom 4 becomes top 16
            // and bottom 32, and the baseline moves down by 28.
            labelbox.offsetTo(labelbox.left, coord.y + (coord.y - labelbox.bottom));
            textstart.y += (labelbox.top - offset);
        }
        // flip the label to the left of the point if it would leave the right edge
        if (labelbox.right > getWidth()) {
            float offset = labelbox.left;
            float currentLabelWidth = labelbox.width();
            // Example: coord.x 300, box left 302 and width 50 in a 320 px view ends at 352, so the
            // box moves to left 246 and right 296, and the text start shifts left by 56.
            labelbox.offsetTo(coord.x - currentLabelWidth - 2*(labelbox.left - coord.x), labelbox.top);
            textstart.x += (labelbox.left - offset);
        }
        canvas.drawRect(labelbox, paint);
        // STROKE on the same paint draws glyph outlines rather than filled text.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        canvas.drawText(label, textstart.x, textstart.y, paint);
    }

    @Override
    protected void singleTap(MotionEvent event) {
        synchronized (MapItemCache.lock) {
            MapItemList[] maplists = getPOILists();
            if (maplists != null) {
                ArrayList<MapItem> items = new ArrayList<>();
                for (MapItemList maplist : maplists) {
                    if (maplist != null) {
                        items.addAll(maplist);
                    }
                }

                // Needs at least two items in total and a reference item, because the reference
                // itself is never a candidate.
                if (items.size() > 1 && this.distancePoi != null) {
                    PointF coord = viewToSourceCoord(new PointF(event.getX(), event.getY()));
                    double min_d = Double.MAX_VALUE;
                    MapItem nearest = null;
                    for (MapItem item : items) {
                        // Compared by identity, so an equal but distinct copy of distancePoi can
                        // still be picked.
                        if (item != this.distancePoi) {
                            double d = Math.hypot(
                                    item.pixelLocation.x - coord.x,
                                    item.pixelLocation.y - coord.y
                            );
                            // Items less than 1 source pixel from the tap are ignored.
                            if (d < min_d && d >= 1) {
                                min_d = d;
                                nearest = item;
                            }
                        }
                    }

                    // The 40 pixel reach is in source-image pixels, so the on-screen reach grows
                    // as the map is zoomed in. A tap with no item in reach clears the measurement,
                    // and mapInfo computes the distance from the two geo locations.
                    if (nearest != null && min_d < 40) {
                        this.distanceMeterLocation = nearest.pixelLocation;
                        this.distance = mapInfo.distance(
                                this.distancePoi.geoLocation,
                                nearest.geoLocation
                        );
                    } else {
                        this.distanceMeterLocation = null;
                        this.distance = 0.0;
                    }
                    // Invalidates in both cases so that drawOverlay adds or removes the meter.
                    invalidate();
                }
            }
        }
    }

    /**
     * Writes the current view plus title as a timestamped PNG in a subfolder of the shared
     * Pictures directory and registers it with the media scanner so galleries list it. Returns the
     * absolute path; any exception, including a null title, is logged and gives null.
     */
    public String getSnapshot(String title){
        try {
            File path = new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES)+"/Salamat");
            File file = new File (path, "salamat_" + DateFormat.format("yyyyMMdd_HHmmss", new Date().getTime()) + ".png");
            path.mkdirs();
            file.createNewFile();

            // The drawing cache holds the view as last rendered, and the title is drawn straight
            // onto that bitmap.
            buildDrawingCache();
            Bitmap bitmap = getDrawingCache();

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(255, 255, 255));
            // Text size and position are raw pixels, not scaled by density.
            paint.setTextSize(15);
            paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
            Rect bounds = new Rect();
            paint.getTextBounds(title, 0, title.length(), bounds);
            canvas.drawText(title, 3, 18, paint);

            FileOutputStream ostream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();
            destroyDrawingCache();

            MediaScannerConnection.scanFile (getContext(), new String[] {file.toString()}, null, null);
            return file.getAbsolutePath();
        } catch (Exception e){
            Log.e(TAG, "getSnapshot crashed", e);
        }
        return null;
    }
}
