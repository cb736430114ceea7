// Declaration for the orphan VerticalNavigationMenuView: stands in for Material's NavigationRailItemView.
package unnamed;

import android.content.Context;

public class VerticalNavigationItemView extends NavigationItemView {

    public VerticalNavigationItemView(Context context) {
        super(context);
    }
}
