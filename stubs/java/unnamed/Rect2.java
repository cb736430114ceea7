// Declaration for the orphan ViewportState (origin unidentified): a viewport rectangle.
package unnamed;

public class Rect2 {
}
