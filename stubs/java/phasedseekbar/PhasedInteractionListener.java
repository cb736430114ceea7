// Stand-in for the android-phased-seek-bar library's PhasedInteractionListener (ademar.phasedseekbar.PhasedInteractionListener).
package phasedseekbar;

import android.view.MotionEvent;

public interface PhasedInteractionListener {

    /**
     * Called for every touch event on the bar: x and y are the touch point, position the phase
     * under it (0 at the left end).
     */
    void onInteracted(int x, int y, int position, MotionEvent event);
}
