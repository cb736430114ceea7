/*
 * Keeps the newest fix and its derived fields together. updateLocation is the only writer, and
 * setLocation is an alias. A null fix is ignored, so the previous values remain. latitude and
 * longitude start at 0.0, which is why getCoordinates gives "0,0" before any fix, while
 * getLastCoordinates checks location instead.
 */
package unnamed;

import android.location.Location;

/**
 * Last GPS position of the driver (app.myLocation). Positions go to the server as "lon,lat",
 * longitude first, like the "00;(lon,lat)" status line.
 */
public class MyLocation {
    public Location location;
    public double latitude;
    public double longitude;
    public long time;
    public String positionText = "";
    public String pointLat = "";
    public String pointLon = "";

    public void updateLocation(Location loc) {
        if (loc == null) {
            return;
        }
        location = loc;
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        time = loc.getTime();
        pointLat = String.valueOf(latitude);
        pointLon = String.valueOf(longitude);
        // Computed after latitude and longitude are set, so the text matches this fix.
        positionText = getCoordinates();
    }

    public void setLocation(Location loc) {
        updateLocation(loc);
    }

    public Location getLastLocation() {
        return location;
    }

    /** "lon,lat" of the last position, "0,0" before the first fix. */
    public String getCoordinates() {
        return String.valueOf(longitude) + "," + String.valueOf(latitude);
    }

    public String toMessage() {
        return getCoordinates();
    }

    /** "lon,lat" of the last position, "" before the first fix. */
    public String getLastCoordinates() {
        if (location == null) {
            return "";
        }
        return getCoordinates();
    }

    /**
     * Speed in km/h (the given one when not negative, else the fix's) and accuracy in metres of a
     * fix, as "speed;accuracy"; "0;0" without a fix.
     */
    public String describe(Location loc, double speed) {
        if (loc == null) {
            return "0;0";
        }
        // A negative speed argument means the fix's own speed is used, converted from m/s: 10 m/s
        // × 3.6 = 36 km/h.
        double kmh = speed >= 0 ? speed : loc.getSpeed() * 3.6;
        // Both parts are rounded to whole numbers, so 36.4 km/h and 7.6 m give "36;8".
        return Math.round(kmh) + ";" + Math.round(loc.getAccuracy());
    }
}
