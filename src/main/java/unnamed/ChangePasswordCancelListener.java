/*
 * Exactly one of fragment and activity is set, by whichever constructor ran, and dialog() takes
 * the dialog from that owner.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import telsanix.activity.myPreferencesActivity;

/**
 * Cancel button of the change-password dialog of either settings screen: closes the dialog.
 */
public class ChangePasswordCancelListener implements View.OnClickListener {
    public DriverSettingsFragment fragment;
    public myPreferencesActivity activity;

    public ChangePasswordCancelListener(DriverSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public ChangePasswordCancelListener(myPreferencesActivity activity) {
        this.activity = activity;
    }

    public Dialog dialog() {
        // The dialog is read at click time, so it must exist on the owner by then; a null fragment
        // means the activity is the owner.
        return fragment != null ? fragment.passwordDialog : activity.dialog;
    }

    @Override
    public void onClick(View v) {
        dialog().dismiss();
    }
}
