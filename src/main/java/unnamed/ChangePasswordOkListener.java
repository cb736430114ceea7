/*
 * Takes the dialog from whichever owner was passed, gathers its EditTexts by walking the view tree
 * in layout order, and validates before anything is sent. The server command goes out before the
 * password is stored locally.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import telsanix.activity.myPreferencesActivity;
import telsanix.driver.OsmandApplication;

/**
 * OK button of the change-password dialog of either settings screen: the dialog's two text
 * fields (new password, repeated) must be equal and non-empty; then the new password goes to the
 * dispatch server ("05 new_pass=<password>"), the app stores it and the dialog closes.
 */
public class ChangePasswordOkListener implements View.OnClickListener {
    public DriverSettingsFragment fragment;
    public myPreferencesActivity activity;

    public ChangePasswordOkListener(DriverSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public ChangePasswordOkListener(myPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A set fragment wins; otherwise the activity's dialog is used.
        Dialog dialog = fragment != null ? fragment.passwordDialog : activity.dialog;
        OsmandApplication app = (OsmandApplication) dialog.getContext().getApplicationContext();
        ArrayList<EditText> fields = new ArrayList<EditText>();
        collect(dialog.getWindow().getDecorView(), fields);
        // Fields are taken in tree order: the first is the password and the second the repeat.
        // Both are trimmed, so " abc " and "abc" count as equal.
        String pass = fields.size() > 0 ? fields.get(0).getText().toString().trim() : "";
        // With a single field the repeat defaults to the password itself, so only emptiness is
        // checked; with no field pass is "" and the toast shows.
        String repeat = fields.size() > 1 ? fields.get(1).getText().toString().trim() : pass;
        if (pass.length() == 0 || !pass.equals(repeat)) {
            Toast.makeText(dialog.getContext(), "Пароли не совпадают", Toast.LENGTH_LONG).show();
            return;
        }
        app.sendCommand("05 new_pass=" + pass);
        app.setPassword(pass);
        dialog.dismiss();
    }

    /**
     * Depth-first walk: an EditText is collected and not descended into, and other ViewGroups are
     * searched child by child in index order.
     */
    private static void collect(View view, ArrayList<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
