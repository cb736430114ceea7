// Declaration for the orphan VerticalNavigationMenuView: stands in for Material's NavigationBarMenuView (material
// 1.4 and later; the build serves 1.2.1): the item views' parent with its menu, label mode and selection.
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.util.List;

public abstract class NavigationMenuLayout extends ViewGroup {

    public interface Menu {
        List<?> getItems();
    }

    public Menu menu;
    public int labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_AUTO;
    public int selectedItemPosition;

    public NavigationMenuLayout(Context context) {
        super(context);
    }

    public Menu getMenu() {
        return menu;
    }

    public int getLabelVisibilityMode() {
        return labelVisibilityMode;
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    /** Items shift (only the selected one labelled) in the modes LabelVisibilityMode documents. */
    public boolean isShifting(int labelVisibilityMode, int childCount) {
        return labelVisibilityMode == LabelVisibilityMode.LABEL_VISIBILITY_AUTO ? childCount > 3
                : labelVisibilityMode == LabelVisibilityMode.LABEL_VISIBILITY_SELECTED;
    }

    public abstract NavigationItemView createItemView(Context context);
}
