/*
 * Map event that carries the source map view and its x and y scroll offsets, all fixed at
 * construction.
 */
package unnamed;

import org.osmdroid.events.MapEvent;
import org.osmdroid.views.MapView;

public class ScrollEvent implements MapEvent {

	public MapView source;
	public int scrollX, scrollY;
	
	public ScrollEvent(MapView source, int scrollX, int scrollY) {
		this.source = source;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}
	
	@Override
	public String toString() {
		return "ScrollEvent [source=" + source + "" + scrollX + "" + scrollY + "]";
	}
	
}
