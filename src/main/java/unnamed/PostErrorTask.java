/*
 * Must run on the main thread, since it builds a dialog; worker threads post it to a handler.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows an error alert (title, message, OK) on the given activity; posted from worker threads.
 */
public class PostErrorTask implements Runnable {
    public final Activity activity;
    public final String title;
    public final String message;

    public PostErrorTask(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // A finishing activity can no longer show a window, so the alert is dropped; the OK button
        // only closes it.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }
}
