// Declaration for the orphan VerticalNavigationMenuView: stands in for Material's NavigationBarItemView.
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public class NavigationItemView extends FrameLayout {

    public NavigationItemView(Context context) {
        super(context);
    }
}
