/*
 * Runs the order dialog's countdown on a java.util.Timer thread. The constructor shows the dialog
 * and schedules onTick once a second, starting after a one-second delay. Each tick counts ticks
 * and plays sounds on the timer thread. It posts the button label and the timeout decision to
 * app.mainHandler, because views may only be touched on the main thread. Every run ends through
 * stop, which sets stopped, cancels the timer and silences the alarm. Each posted check returns
 * early once stopped is set, so a tick queued before the stop cannot answer a second time.
 */
package unnamed;

import android.app.Dialog;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import sidemenu.SidemenuSampleActivity;
import telsanix.driver.OsmandApplication;

/**
 * Countdown of the order dialog. It shows app.orderDialog and, unless the config holds "not_top",
 * brings the app to the front. Once a second it counts "(N)" down on the default button and
 * plays the order sound on the first tick and every fourth after, soundCount times in all. At 0
 * the default button is pressed unless the notify thread has sent the answer (else, or without a
 * button, the dialog is closed). A time of -1 means no timeout: only the sound runs. The timer
 * ends when the dialog is gone, and then clears the alarm flag.
 */
public class OrderAlarmTimer {
    public final OsmandApplication app;
    public final Dialog dialog;
    public final Button defaultButton;
    /**
     * Captured before the first tick, so each tick rebuilds the label from the original text;
     * appending to getText() would pile up suffixes such as "OK (3) (2)".
     */
    public final String defaultLabel;
    public final int seconds;
    public final int soundCount;
    public final String config;
    public final Timer timer = new Timer();
    public int ticks = 0;
    public int soundsPlayed = 0;
    /**
     * Counts ticks since the last sound. It is reset to 1 when a sound plays and raised at the end
     * of every tick; 0 means no sound has played yet.
     */
    public int soundCycle = 0;
    public boolean stopped = false;

    public OrderAlarmTimer(OsmandApplication app, Button defaultButton, int time, String title, int soundCount, String config, String soundType, String text) {
        this.app = app;
        this.dialog = app.orderDialog;
        this.defaultButton = defaultButton;
        this.defaultLabel = (defaultButton != null) ? defaultButton.getText().toString() : "";
        // Converts milliseconds to whole seconds, truncating: 15000 gives 15 and 1500 gives 1. A
        // value under 1000 gives 0, so the first tick has rest -1, shows "(0)" and answers at
        // once.
        this.seconds = (time == -1) ? -1 : time / 1000;
        this.soundCount = soundCount;
        this.config = (config != null) ? config : "";
        try {
            if (!this.config.contains("not_top")) {
                app.openActivity(SidemenuSampleActivity.class);
            }
            dialog.show();
        } catch (Exception e) {
            app.logError(e);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        }, 1000, 1000);
    }

    public void onTick() {
        ticks++;
        final int rest = seconds - ticks;
        app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (stopped) {
                        return;
                    }
                    if (!dialog.isShowing()) {
                        stop();
                        return;
                    }
                    if (seconds == -1) {
                        return;
                    }
                    if (defaultButton != null) {
                        defaultButton.setText(defaultLabel + " (" + String.valueOf(Math.max(rest, 0)) + ")");
                    }
                    if (rest <= 0) {
                        stop();
                        // one answer per dialog: the notify thread's, if it has sent, or the button's
                        if (defaultButton != null && (app.notifyThread == null || app.notifyThread.takeAnswer())) {
                            defaultButton.performClick();
                        } else {
                            dialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        });
        // Sounds are played on the timer thread, not posted. They go on when seconds is -1, since
        // only the posted part returns early for that case.
        if (!stopped && soundsPlayed < soundCount) {
            // The first tick sounds, then every fourth tick, e.g. ticks 1, 5, 9.
            if (soundCycle > 4 || soundCycle == 0) {
                soundsPlayed++;
                app.playSound(app.getOrderSound());
                soundCycle = 1;
            }
        }
        soundCycle++;
    }

    public void stop() {
        stopped = true;
        timer.cancel();
        app.alarmActive = false;
        app.stopAlarm();
    }
}
