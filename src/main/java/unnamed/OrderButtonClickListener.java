package unnamed;

import android.view.View;
import android.widget.TextView;

import telsanix.activity.Worksheet;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Answer button of the order dialog ("label:cmd"). The press is logged. Offline, anything but
 * "ok" gives the connection-lost alert and the dialog stays. Nothing is sent once the notify thread
 * has sent the dialog's timed command. Otherwise "get" commands go out as
 * "05:" with '&' turned into ';', all others as "02:" (after the waiting notice). Taking the order
 * (prinyat=, beru predv, dau=) starts the delivery timer. In an input dialog the typed text is
 * added to the command. Then the notify thread is cleared and woken, and the dialog closes.
 */
public class OrderButtonClickListener implements View.OnClickListener {
    public final Worksheet worksheet;
    public final String action;
    public final String label;
    /** The notify thread still waiting when the dialog was built: this dialog's timed command. */
    public final NotifyThread dialogTimer;

    public OrderButtonClickListener(Worksheet worksheet, String action, String label) {
        this.worksheet = worksheet;
        this.action = action;
        this.label = label;
        NotifyThread thread = worksheet.app.notifyThread;
        this.dialogTimer = thread != null && thread.isAlive() ? thread : null;
    }

    @Override
    public void onClick(View view) {
        OsmandApplication app = worksheet.app;
        try {
            app.logAction(app.getResString(R.string.pressed_button), label);
            if (!app.isConnected() && !action.equals("ok")) {
                worksheet.showAlert(app.getResString(R.string.error), app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost));
                return;
            }
            String command = action;
            if ("input".equals(worksheet.inputMode) && app.orderDialog != null) {
                TextView editInput = (TextView) app.orderDialog.findViewById(R.id.editInput);
                if (editInput != null) {
                    command = command + editInput.getText().toString();
                }
            }
            if (dialogTimer != null && !dialogTimer.takeAnswer()) {
                // one answer per dialog: the notify thread has sent the timed command already
            } else if (command.contains("get")) {
                app.sendCommand("05:" + command.replaceAll("&", ";"));
            } else {
                worksheet.openMap();
                app.sendCommand("02:" + command);
            }
            if (command.contains("prinyat=") || command.contains("beru predv") || command.contains("dau=")) {
                long timeStart = worksheet.getAcceptedTime(command, System.currentTimeMillis());
                worksheet.startDriverTimer(timeStart);
                app.setPref("timeStartDriver", String.valueOf(timeStart));
            }
        } catch (Exception e) {
            app.logError(e);
        }

        NotifyThread notifyThread = app.notifyThread;
        if (notifyThread != null) {
            synchronized (notifyThread) {
                app.notifyThread.command = "";
                app.notifyThread.interrupt();
                app.notifyThread.notify();
            }
        }
        app.alarmActive = false;
        app.stopAlarm();
        if (app.orderDialog != null) {
            app.orderDialog.dismiss();
        }
    }
}
