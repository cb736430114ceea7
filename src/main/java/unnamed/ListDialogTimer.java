/*
 * The ticks run on a java.util.Timer thread once a second, after a one-second delay. Counters and
 * sound are handled on that thread, and all dialog work is posted to the worksheet's handler.
 * ticks starts from the value passed in, so the countdown can continue from a count already spent.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import telsanix.activity.Worksheet;

/**
 * Countdown of the list dialog: once a second the title shows the seconds left as "(N)", and the
 * order sound plays on the first tick and every fourth after, soundCount times in all. At 0 the
 * dialog is closed; the default command is sent by the app's NotifyThread. A time below 0 means
 * no timeout. Starts itself and ends when the dialog is gone.
 */
public class ListDialogTimer {
    public final Worksheet worksheet;
    public final AlertDialog dialog;
    public final int seconds;
    public final String title;
    public final int soundCount;
    public final Timer timer = new Timer();
    public int ticks;
    public int soundsPlayed = 0;
    public int soundCycle = 0;

    public ListDialogTimer(Worksheet worksheet, AlertDialog dialog, int ticks, int time, String title, String message, int soundCount) {
        this.worksheet = worksheet;
        this.dialog = dialog;
        this.ticks = ticks;
        // Milliseconds become whole seconds, so 30500 gives 30. Any negative time becomes -1,
        // which marks no timeout.
        this.seconds = (time < 0) ? -1 : time / 1000;
        this.title = title;
        this.soundCount = soundCount;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        }, 1000, 1000);
    }

    public void onTick() {
        ticks++;
        // For example, seconds 30 after tick 28 gives 2, shown as "(2)". Math.max keeps the title
        // from showing a negative number.
        final int rest = seconds - ticks;
        worksheet.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog closed some other way, such as by a button, stops the timer here
                    // within one tick.
                    if (!dialog.isShowing()) {
                        timer.cancel();
                        return;
                    }
                    // With no timeout the title is left alone, but the timer keeps ticking and
                    // playing sounds until the dialog closes.
                    if (seconds == -1) {
                        return;
                    }
                    dialog.setTitle(title + " (" + String.valueOf(Math.max(rest, 0)) + ")");
                    if (rest <= 0) {
                        timer.cancel();
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    worksheet.app.logError(e);
                }
            }
        });
        if (soundsPlayed < soundCount) {
            // soundCycle is 0 only before the first tick. Trace: tick 1 plays and leaves it at 2,
            // ticks 2–4 raise it to 5, and tick 5 plays again. Sounds therefore fall on ticks 1,
            // 5, 9 and so on.
            if (soundCycle > 4 || soundCycle == 0) {
                soundsPlayed++;
                worksheet.app.playSound(worksheet.app.getOrderSound());
                soundCycle = 1;
            }
        }
        soundCycle++;
    }
}
