// Stand-in for the android-phased-seek-bar library's PhasedAdapter (ademar.phasedseekbar.PhasedAdapter): the phases a PhasedSeekBar shows.
package phasedseekbar;

import android.graphics.drawable.Drawable;

public interface PhasedAdapter {

    int getCount();

    Drawable getItem(int position);
}
