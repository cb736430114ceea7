// Stand-in for the android-phased-seek-bar library's SimplePhasedAdapter (ademar.phasedseekbar.SimplePhasedAdapter): one drawable per phase.
package phasedseekbar;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class SimplePhasedAdapter implements PhasedAdapter {

    public final Drawable[] items;

    public SimplePhasedAdapter(Resources resources, int[] items) {
        this.items = new Drawable[items.length];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = resources.getDrawable(items[i]);
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Drawable getItem(int position) {
        return items[position];
    }
}
