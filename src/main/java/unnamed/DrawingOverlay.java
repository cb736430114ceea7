/*
 * Collects a freehand stroke in screen pixels and turns it into map coordinates when the finger
 * lifts. onTouchEvent grows path (what draw paints) and pixels (what gets converted) together, so
 * the visible line and the stored points always match. On lift, the pixels go through the map's
 * projection as it is at that moment and become GeoPoints. Drawing then switches itself off, so
 * each new outline needs drawingEnabled set again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import telsanix.activity.goHomeActivity;

/**
 * Freehand drawing of the go-home area. While drawingEnabled is set, the finger path is taken
 * instead of panning the map and drawn as a line. When the finger is lifted, the path becomes the
 * activity's points and its polygon, and drawing stops.
 */
public class DrawingOverlay extends Overlay {

    public boolean drawingEnabled = false;
    public goHomeActivity activity;
    public Path path = new Path();
    /**
     * Each entry is {x, y} in screen pixels of the current stroke. These are converted to geo
     * points only when the finger lifts, never while moving.
     */
    public ArrayList<float[]> pixels = new ArrayList<float[]>();
    public Paint paint = new Paint();

    public DrawingOverlay(Context context, goHomeActivity activity) {
        super(context);
        this.activity = activity;
        paint.setColor(0xFF00FF00);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Nothing is painted on the shadow pass or while drawing is off, so a finished or
        // abandoned stroke disappears at once.
        if (shadow || !drawingEnabled) return;
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Returning false lets the map handle the touch normally, for example panning.
        if (!drawingEnabled) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards any earlier stroke that was never lifted.
                path.reset();
                pixels.clear();
                path.moveTo(x, y);
                pixels.add(new float[] {x, y});
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                pixels.add(new float[] {x, y});
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                pixels.add(new float[] {x, y});
                Projection projection = mapView.getProjection();
                ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
                for (float[] p : pixels) {
                    // Coordinates are cut to int before projecting, so 120.7 becomes 120. A small
                    // loss of precision comes from this.
                    IGeoPoint g = projection.fromPixels((int) p[0], (int) p[1]);
                    points.add(new GeoPoint(g.getLatitude(), g.getLongitude()));
                }
                // Local state is cleared before calling the activity, so the overlay stops drawing
                // and the next stroke starts empty.
                drawingEnabled = false;
                path.reset();
                pixels.clear();
                activity.points = points;
                activity.drawPolygon();
                break;
        }
        // Other actions, such as cancel, change nothing but are still consumed. Every handled
        // event forces a redraw so the line follows the finger.
        mapView.invalidate();
        return true;
    }
}
