// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.MapController: keeps the map's zoom and overlays (draws nothing).
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapController {

    public final MapView mapView;
    public final OverlayManager overlayManager = new OverlayManager();
    public float zoom = 0f;

    public MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = zoom;
    }

    public float getZoomCurrent() {
        return zoom;
    }

    /**
     * Empty here, as is the animated variant below, so the map never moves; MapKit's controller
     * centres the map on the given point.
     */
    public void setPositionNoAnimationTo(GeoPoint point) {
    }

    public void setPositionAnimationTo(GeoPoint point) {
    }

    /** Zoom at which the span fits a 256-pixel tile world: each level halves the degrees shown. */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        double span = Math.max(Math.abs(latSpan), Math.abs(lonSpan));
        if (span <= 0) {
            return;
        }
        zoom = (float) Math.max(0, Math.min(17, Math.floor(Math.log(360.0 / span) / Math.log(2))));
    }

    public void showJamsButton(boolean show) {
    }

    public void showScaleView(boolean show) {
    }

    public MapLayer getMapLayerByLayerRequestName(String requestName) {
        return new MapLayer(requestName);
    }

    public void setCurrentMapLayer(MapLayer layer) {
    }

    public void notifyRepaint() {
        mapView.invalidate();
    }
}
