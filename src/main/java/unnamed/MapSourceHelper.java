/*
 * Reads the "mapType" setting afresh on each call, both to pick tiles and to style the route; an
 * unknown value falls back to Mapnik OSM tiles. buildRoute parses the route points, puts the line
 * into the map's overlay list and redraws. The address and distance methods only build display
 * text. getTileSource, drawRoute and formatDestination are plain aliases of createTileSource,
 * buildRoute and describePoint.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import android.graphics.Color;
import android.location.Location;

import telsanix.driver.OsmandApplication;

/**
 * Map helpers of the osmdroid screens (app.mapHelper): the tile source for the "mapType"
 * setting, the order route line and the address texts.
 */
public class MapSourceHelper {
    public OsmandApplication app;
    /** Map types as stored in the "mapType" setting; the screens list and store these names. */
    public String[] mapTypes = new String[] { "OSM", "Google", "Google-Hybrid", "Google-Sat", "2Gis" };
    /**
     * Both names point to the same array object as mapTypes, so changing an element changes all
     * three.
     */
    public String[] mapTypeNames = mapTypes;
    public String[] names = mapTypes;

    public MapSourceHelper(OsmandApplication app) {
        this.app = app;
    }

    /** Online tiles addressed by x, y and zoom in the URL pattern. */
    public static class UrlTileSource extends OnlineTileSourceBase {
        public String pattern;

        public UrlTileSource(String name, String pattern) {
            // Tiles are 256 pixels for zoom 0 to 19. The pattern is also passed as the only base
            // URL.
            super(name, 0, 19, 256, ".png", new String[] { pattern });
            this.pattern = pattern;
        }

        @Override
        public String getTileURLString(long index) {
            // The pattern's three %d slots are filled in x, y, zoom order, so x=5, y=3, zoom 4
            // fill them as 5, 3, 4.
            return String.format(pattern, MapTileIndex.getX(index), MapTileIndex.getY(index),
                    MapTileIndex.getZoom(index));
        }
    }

    public ITileSource createTileSource() {
        // Upper-casing lets "google-sat" and "Google-Sat" match the same branch.
        String type = app.getSetting("mapType").toUpperCase();
        if (type.equals("GOOGLE")) {
            return new UrlTileSource("Google", "https://mt0.google.com/vt/lyrs=m&x=%d&y=%d&z=%d");
        } else if (type.equals("GOOGLE-HYBRID")) {
            return new UrlTileSource("Google-Hybrid", "https://mt0.google.com/vt/lyrs=y&x=%d&y=%d&z=%d");
        } else if (type.equals("GOOGLE-SAT")) {
            return new UrlTileSource("Google-Sat", "https://mt0.google.com/vt/lyrs=s&x=%d&y=%d&z=%d");
        } else if (type.equals("2GIS")) {
            return new UrlTileSource("2Gis", "https://tile2.maps.2gis.com/tiles?x=%d&y=%d&z=%d");
        }
        // "OSM" and any value not matched above get Mapnik.
        return TileSourceFactory.MAPNIK;
    }

    public ITileSource getTileSource() {
        return createTileSource();
    }

    /**
     * Draws the route from a JSON array of "[lng,lat]" strings as overlay 3 of the map (white,
     * 4 px, on satellite and hybrid maps). Bad JSON gives an empty route.
     */
    public Polyline buildRoute(String pointsJson, MapView mapView) {
        Polyline line = new Polyline();
        String type = app.getSetting("mapType").toUpperCase();
        // Only these two types get a white 4 px line; every other type keeps the Polyline's
        // default paint.
        if (type.equals("GOOGLE-SAT") || type.equals("GOOGLE-HYBRID")) {
            line.getPaint().setColor(Color.WHITE);
            line.getPaint().setStrokeWidth(4);
        }
        ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
        try {
            JSONArray ja = new JSONArray(pointsJson);
            for (int i = 0; i < ja.length(); i++) {
                // An entry such as "[30.5,50.4]" splits on the comma and loses its brackets. That
                // gives longitude 30.5 and latitude 50.4, stored as GeoPoint(50.4, 30.5).
                String[] str = ja.getString(i).split(",");
                double longitude = Double.parseDouble(str[0].replace("[", ""));
                double latitude = Double.parseDouble(str[1].replace("]", ""));
                geoPoints.add(new GeoPoint(latitude, longitude));
            }
        } catch (Exception e) {
            app.logError(e);
            // One bad entry discards all points already read, so the route is either complete or
            // empty.
            geoPoints.clear();
        }
        line.setPoints(geoPoints);
        // Index 3 is treated as the route's slot. With more than three overlays it is replaced in
        // place; otherwise the line is appended, which lands at index 3 only when exactly three
        // overlays exist.
        if (mapView.getOverlays().size() > 3) {
            mapView.getOverlays().set(3, line);
        } else {
            mapView.getOverlays().add(line);
        }
        mapView.invalidate();
        return line;
    }

    public Polyline drawRoute(String pointsJson, MapView mapView) {
        return buildRoute(pointsJson, mapView);
    }

    public String formatAddressPart(String part) {
        // The literal "null" counts as empty, because optString yields that text for a JSON null
        // value.
        if (part.equals("") || part.equals("null")) {
            return "";
        }
        // Every kept part carries a trailing ", ". For example, city "Kyiv" and street "Main" with
        // nothing else give "Kyiv, Main, ".
        return part + ", ";
    }

    /**
     * Joins the non-empty city, street, number, entrance, org_city, org_name, org_street,
     * org_number and all_name of an address, each followed by ", "; a missing key is skipped.
     */
    public String formatAddress(JSONObject address) {
        String adr = "";
        try {
            adr = formatAddressPart(address.optString("city"))
                    + formatAddressPart(address.optString("street"))
                    + formatAddressPart(address.optString("number"))
                    + formatAddressPart(address.optString("entrance"))
                    + formatAddressPart(address.optString("org_city"))
                    + formatAddressPart(address.optString("org_name"))
                    + formatAddressPart(address.optString("org_street"))
                    + formatAddressPart(address.optString("org_number"))
                    + formatAddressPart(address.optString("all_name"));
        } catch (Exception e) {
            app.logError(e);
        }
        return adr;
    }

    /**
     * Line about the destination point: its distance from the driver's last position, as
     * "🏁 12.3 км\n". "" for 0,0 or before the first fix.
     */
    public String describePoint(double lon, double lat) {
        if (lon == 0.0 && lat == 0.0) {
            return "";
        }
        Location last = app.getLastLocation();
        if (last == null) {
            return "";
        }
        float[] result = new float[1];
        // distanceBetween takes latitude first, so the method's lon, lat argument order is swapped
        // here; result[0] is in metres.
        Location.distanceBetween(last.getLatitude(), last.getLongitude(), lat, lon, result);
        // Metres become km with one decimal: 12345 / 100 = 123.45, rounded to 123, then / 10 gives
        // 12.3.
        return "\ud83c\udfc1 " + Math.round(result[0] / 100.0) / 10.0 + " км\n";
    }

    public String formatDestination(double lon, double lat) {
        return describePoint(lon, lat);
    }
}
