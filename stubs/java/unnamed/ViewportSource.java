// Declaration for the orphan ViewportState (origin unidentified): gives the viewport.
package unnamed;

public interface ViewportSource {

    Rect2 getViewport();
}
