/*
 * Walks photoButtons and photoTaken side by side and colours each button orange whose photo is
 * marked taken; it never resets a colour.
 */
package unnamed;

import telsanix.activity.driverActivity;
import telsanix.mycityd.R;

/**
 * Posted at the end of driverActivity.onResume: marks again the photo buttons whose photo is
 * already taken.
 */
public class ResumeTask implements Runnable {
    public final driverActivity activity;

    public ResumeTask(driverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (activity.photoButtons == null || activity.photoTaken == null) return;
            for (int i = 0; i < activity.photoButtons.length; i++) {
                // Entries are Boolean objects, so the null check comes before unboxing, and a null
                // entry counts as not taken. A photoTaken array shorter than photoButtons throws
                // into the catch.
                if (activity.photoTaken[i] != null && activity.photoTaken[i] && activity.photoButtons[i] != null) {
                    activity.photoButtons[i].setBackgroundColor(activity.getResources().getColor(R.color.color_orange));
                }
            }
        } catch (Exception e) {
            activity.app.logError(e);
        }
    }
}
