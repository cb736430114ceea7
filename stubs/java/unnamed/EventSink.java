// Declaration for the orphan AnalyticsEventForwarder: stands in for the analytics connector's listener holder.
package unnamed;

public class EventSink {

    public Object receiver;
}
