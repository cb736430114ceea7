// Declaration for the orphan MapRequest: stands in for the MapsWithMe API's MWMPoint (a point of a map request and its style).
package unnamed;

/**
 * One point of a MapsWithMe request (MapRequest.points): position, name, id and display style.
 * Not the map screens' GeoPoint.
 */
public class MwmPoint {

    public double lat;
    public double lon;
    public String name;
    public String id;
    public Style style;

    /** Point style; its name goes into the request URL. */
    public static class Style {
        public String name;
    }
}
