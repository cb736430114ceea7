/*
 * Marker interface that extends Okio's Sink and adds no members.
 */
package unnamed;

import okio.Sink;

public interface SinkBase extends Sink {

}
