/*
 * Relies on GetNullIndexRating returning -1 once every item is rated, and on labels sharing the
 * ratings' indices.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import telsanix.activity.RatingStarActivity;

/**
 * Answer button of the rating screen ("label:cmd"). While an item is still unrated its label is
 * shown and nothing is sent. Otherwise "02:cmd;" plus the joined ratings is sent, the command is
 * marked as sent and the screen closes.
 */
public class ButtonClickListener implements View.OnClickListener {
    public final RatingStarActivity activity;
    public final String command;

    public ButtonClickListener(RatingStarActivity activity, String label, String command) {
        this.activity = activity;
        this.command = command;
    }

    @Override
    public void onClick(View view) {
        // -1 means every item is rated; any other value indexes activity.labels, and that text
        // becomes the hint.
        int index = activity.GetNullIndexRating();
        if (index != -1) {
            Toast.makeText(activity, activity.labels[index], Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.app.sendCommand("02:" + command + ";" + activity.Rating());
            // commandSent is set only when sendCommand did not throw, but the screen closes either
            // way.
            activity.commandSent = true;
        } catch (Exception e) {
            activity.app.logError(e);
        }
        activity.finish();
    }
}
