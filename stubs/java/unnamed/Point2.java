// Declaration for the orphan ViewportState (origin unidentified): an origin point.
package unnamed;

public class Point2 {

    public Point2(int x, int y) {
    }
}
