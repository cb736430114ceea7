/*
 * Runs on the thread of the handler it is posted to and touches only the work screen's dialog;
 * without a work screen or dialog it does nothing.
 */
package unnamed;

import android.widget.TextView;

import telsanix.driver.AdditionService;
import telsanix.mycityd.R;

/**
 * Posted while the downtime dialog shows and no fix has come for more than 5 s: the dialog's
 * title says that there is no GPS signal and its sums turn red (AdditionService.updateDowntimeTitle
 * sets them back).
 */
public class SignalLostRunnable implements Runnable {
    public AdditionService service;

    public SignalLostRunnable(AdditionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            if (service.app.workScreen != null && service.app.workScreen.dialog != null) {
                String title = service.app.getResString(R.string.key_no_gps);
                service.app.workScreen.dialog.setTitle(title);
                // Both sum views must be in the dialog. A missing one throws into the catch after
                // the title has already changed, leaving one or both colours as they were.
                TextView view = (TextView) service.app.workScreen.dialog.findViewById(R.id.textSummProstoi);
                ((TextView) service.app.workScreen.dialog.findViewById(R.id.textSummItogo))
                        .setTextColor(0xffff0000);
                view.setTextColor(0xffff0000);
            }
        } catch (Exception e) {
            service.app.logError(e);
        }
    }
}
