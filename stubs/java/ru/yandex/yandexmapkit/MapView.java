// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.MapView: a map view that draws nothing and holds its MapController.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public final MapController mapController = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here; MapKit shows or hides the map's own on-screen buttons.
     */
    public void showBuiltInScreenButtons(boolean show) {
    }

    public MapController getMapController() {
        return mapController;
    }
}
