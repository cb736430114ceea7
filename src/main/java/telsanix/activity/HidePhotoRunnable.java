/*
 * Posted by CountdownTask when the countdown ends. On the handler's thread it sets the photo
 * layout to GONE, so the layout also stops taking space.
 */
package telsanix.activity;

import android.view.View;
import android.widget.RelativeLayout;

import telsanix.mycityd.R;

public class HidePhotoRunnable implements Runnable {
    public final CountdownTask task;

    public HidePhotoRunnable(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RelativeLayout RelativeLayoutFoto = task.s.findViewById(R.id.RelativeLayoutFoto);
        RelativeLayoutFoto.setVisibility(View.GONE);
    }
}
