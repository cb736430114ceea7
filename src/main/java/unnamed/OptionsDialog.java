package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import telsanix.activity.ChoiceOptionActivity;
import telsanix.driver.OsmandApplication;

/**
 * Opens the driver's option picker (ChoiceOptionActivity) from the given activity, or from the
 * application when there is none.
 */
public class OptionsDialog {

    public OptionsDialog(OsmandApplication app, Activity activity) {
        Context context = activity != null ? activity : app;
        Intent intent = new Intent(context, ChoiceOptionActivity.class);
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
