// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.utils.GeoPoint: a latitude/longitude pair.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {

    public final double lat;
    public final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
