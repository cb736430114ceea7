// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.overlay.OverlayItem: a drawable placed at a point.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {

    public final GeoPoint geoPoint;
    public final Drawable drawable;
    public int offsetX;
    public int offsetY;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
