/*
 * Wraps a single spinner in a vertical layout. The title is placed at index 0 of a new list
 * followed by the items, so adapter position p corresponds to items.get(p - 1), and position 0 is
 * the title itself. The listener receives positions in this shifted numbering, so it must subtract
 * one to find the item.
 */
package unnamed;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import telsanix.mycityd.R;

/**
 * One option picker of the order form: a spinner (id R.id.spinner) whose first item is the title
 * and the others the given names; picks go to the listener.
 */
public class OptionSpinnerView extends LinearLayout {

    public final Spinner spinner;

    public OptionSpinnerView(Context context, ArrayList<String> items, String title, AdapterView.OnItemSelectedListener listener) {
        super(context);
        setOrientation(VERTICAL);
        // Copying into a new list leaves the caller's items unchanged.
        ArrayList<String> all = new ArrayList<String>();
        all.add(title);
        all.addAll(items);
        spinner = new Spinner(context);
        // Every instance of this view gives its spinner this same id.
        spinner.setId(R.id.spinner);
        spinner.setPrompt(title);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, all);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
