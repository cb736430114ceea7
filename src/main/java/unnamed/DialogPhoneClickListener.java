/*
 * Passes its fixed text and the worksheet itself to handleCallCommand on each click; parsing and
 * dialling happen there.
 */
package unnamed;

import android.view.View;

import telsanix.activity.Worksheet;

/**
 * Dial button of the order dialog: the text after the dial marker (one number, or several
 * separated by commas) goes to the worksheet's dispatcher-call handling.
 */
public class DialogPhoneClickListener implements View.OnClickListener {
    public final Worksheet worksheet;
    public final String text;

    public DialogPhoneClickListener(Worksheet worksheet, String text) {
        this.worksheet = worksheet;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        worksheet.handleCallCommand(text, worksheet);
    }
}
