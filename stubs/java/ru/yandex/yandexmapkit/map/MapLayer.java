// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.map.MapLayer: a map layer named by its request name ("map", "sat", "pmap").
package ru.yandex.yandexmapkit.map;

public class MapLayer {

    public MapLayer(String requestName) {
    }
}
