/*
 * All state is one static timestamp shared by every caller, so an allowed click on any guarded
 * button blocks all of them for a second.
 */
package unnamed;

import android.os.SystemClock;

/**
 * Debounce for menu buttons: a click is allowed when at least one second has passed since the
 * last allowed click.
 */
public class ClickGuard {
    public static long lastClickTime = 0;

    public static synchronized boolean isAllowed() {
        long now = SystemClock.elapsedRealtime();
        // With the last allowed click at 5000 ms, a click at 5800 is refused and leaves the
        // timestamp alone, while one at 6000 is allowed; elapsedRealtime ignores wall-clock
        // changes.
        if (now - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
