/*
 * addItem fills three parallel lists kept in step by index, and createDialog builds an AlertDialog
 * whose adapter draws each title with its icon. Tapping an item or cancelling calls removeDialog
 * with the id, so the activity builds a fresh dialog the next time that id is shown. The listener
 * gets the item's code, not its position.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list dialog of icon + text items; a tap reports the item's code to the listener and removes
 * the dialog (the activity keeps one dialog per id).
 */
public class ContextMenuDialog {

    public interface ItemClickListener {
        void onItemClick(int id);
    }

    public final Activity activity;
    public final int dialogId;
    public ItemClickListener listener;
    /**
     * titles, icons and codes share indices; only addItem writes to them, and it adds to all three
     * together.
     */
    public final ArrayList<String> titles = new ArrayList<String>();
    public final ArrayList<Drawable> icons = new ArrayList<Drawable>();
    public final ArrayList<Integer> codes = new ArrayList<Integer>();

    public ContextMenuDialog(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    public void addItem(Resources res, String title, int drawableId, int code) {
        titles.add(title);
        // The drawable is loaded once per item and reused every time its row is drawn.
        icons.add(res.getDrawable(drawableId));
        codes.add(code);
    }

    public void setOnItemClickListener(ItemClickListener l) {
        listener = l;
    }

    public Dialog createDialog() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                Drawable icon = icons.get(position);
                if (icon != null) {
                    // Icons are sized 36 dp square, 72 px at density 2.0; the icon-to-text gap
                    // below is 12 dp, 24 px at that density.
                    int size = (int) (36 * activity.getResources().getDisplayMetrics().density);
                    icon.setBounds(0, 0, size, size);
                }
                // setCompoundDrawables needs the bounds set above; a null icon leaves a row with
                // text only.
                tv.setCompoundDrawables(icon, null, null, null);
                tv.setCompoundDrawablePadding((int) (12 * activity.getResources().getDisplayMetrics().density));
                return v;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is removed before the listener runs, so a listener that shows the
                // same id again gets a new dialog.
                activity.removeDialog(dialogId);
                // The tapped position maps to its stored code: items added with codes 7 and 3
                // report 7 for position 0 and 3 for position 1.
                if (listener != null) listener.onItemClick(codes.get(which));
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.removeDialog(dialogId);
            }
        });
        return builder.create();
    }
}
