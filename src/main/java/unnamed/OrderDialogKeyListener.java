/*
 * Attached to the order dialog so that the back key answers the order rather than cancelling it.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import telsanix.activity.Worksheet;

/**
 * Back key in the order dialog: answers with the default ("ms:cmd" status) through
 * Worksheet.onOrderDialogButton instead of closing the dialog. Other keys are passed on.
 */
public class OrderDialogKeyListener implements DialogInterface.OnKeyListener {
    public final Worksheet worksheet;
    public final String status;
    public final String[] actions;

    public OrderDialogKeyListener(Worksheet worksheet, String statusValue, String status, String[] actions) {
        this.worksheet = worksheet;
        this.status = status;
        this.actions = actions;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Both the down and the up event of back are consumed below, but only the up event
        // answers. One press therefore sends one answer, and the dialog never sees back and cannot
        // close itself.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            worksheet.onOrderDialogButton(dialog, status, actions);
        }
        return true;
    }
}
