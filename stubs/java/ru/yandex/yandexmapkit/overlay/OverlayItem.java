// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.overlay.OverlayItem: a drawable placed at a point.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {

    public final GeoPoint geoPoint;

    /**
     * The drawable is dropped here; MapKit's OverlayItem draws it at the point.
     */
    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
    }

    public void setOffsetX(int offsetX) {
    }

    public void setOffsetY(int offsetY) {
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
