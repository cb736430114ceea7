/*
 * Repackages accepted analytics events as a bundle that holds the name, the timestamp and the
 * params, and sends that bundle to the sink's receiver under code 3.
 */
package unnamed;

import android.os.Bundle;

public final class AnalyticsEventForwarder implements EventHooks.Listener {
   public final EventSink eventSink;

   public AnalyticsEventForwarder(EventSink eventSink) {
      this.eventSink = eventSink;
   }

   @Override
   public final void onEvent(String origin, String name, Bundle params, long timeStampMillis) {
      // Events with a null origin, a "crash" origin or a blocked name are dropped without any
      // notice.
      if (origin != null && !origin.equals("crash") && !AnalyticsEventFilter.BLOCKED_NAMES.contains(name)) {
    	  Bundle eventBundle = new Bundle();
         eventBundle.putString("name", name);
         eventBundle.putLong("timestampInMillis", timeStampMillis);
         eventBundle.putBundle("params", params);
         ((EventReceiver) this.eventSink.receiver).send(3, eventBundle);
      }
   }
}
