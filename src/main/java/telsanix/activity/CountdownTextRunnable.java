/*
 * On the worksheet's handler thread, sets the photo button's text to the localized prompt followed
 * by the remaining seconds in parentheses.
 */
package telsanix.activity;

import android.widget.Button;

import unnamed.TextBuilder;

import telsanix.mycityd.R;

public class CountdownTextRunnable implements Runnable {
    public final CountdownTask task;

    public CountdownTextRunnable(CountdownTask task) {
        this.task = task;
    }

    public void run() {
        String text = task.s.app.getResString(R.string.to_make_a_photo);
        Button buttonfoto = task.s.findViewById(R.id.buttonfoto);
        // The remaining count is read from the shared photoTimerCount when this runs, and
        // CountdownTask increments that counter right after posting this runnable.
        buttonfoto.setText(
                TextBuilder.concat(text, " (")
                        .append(task.seconds - task.s.photoTimerCount)
                        .append(")")
                        .toString()
        );
    }
}
