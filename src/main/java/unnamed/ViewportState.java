/*
 * Captures the source's viewport at construction and starts the origin at point (0, 0).
 */
package unnamed;

public class ViewportState {

	public Rect2 viewport;
	public Point2 origin;
	
	public ViewportState(ViewportSource viewportSource) {
		viewport = viewportSource.getViewport();
		origin = new Point2(0, 0);
	}
	
}
