// Declaration for the orphan ViewportState (origin unidentified): an origin point.
package unnamed;

public class Point2 {

    public final int x;
    public final int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
