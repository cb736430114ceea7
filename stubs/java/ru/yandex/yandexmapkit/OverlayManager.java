// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.OverlayManager: the overlays on a map (each kept once).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {

    public final List<Overlay> overlays = new ArrayList<Overlay>();

    public void addOverlay(Overlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
    }
}
