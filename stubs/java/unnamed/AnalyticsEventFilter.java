// Declaration for the orphan AnalyticsEventForwarder: stands in for the analytics connector's event-name filter.
package unnamed;

import java.util.HashSet;
import java.util.Set;

public class AnalyticsEventFilter {

    public static final Set<String> BLOCKED_NAMES = new HashSet<String>();
}
