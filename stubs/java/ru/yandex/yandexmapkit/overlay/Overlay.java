// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.overlay.Overlay: a list of items on a map (draws nothing).
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {

    public final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public Overlay(MapController mapController) {
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    public void clearOverlayItems() {
        items.clear();
    }
}
