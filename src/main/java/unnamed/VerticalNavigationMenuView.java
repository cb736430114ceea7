/*
 * A navigation menu that stacks its item views vertically at full width, placed at the top of its
 * parent and centered horizontally. Measuring gives each item an equal share of the available
 * height, capped by the width. When isShifting reports true for more than one item, the selected
 * item is measured first and the others get a spec of its height. onLayout then places the visible
 * children one below another in child order.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class VerticalNavigationMenuView
  extends NavigationMenuLayout
{
  public final FrameLayout.LayoutParams layoutParams;

  public VerticalNavigationMenuView(Context context)
  {
    super(context);
    // Full width, with the height sized to the content.
    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    setLayoutParams(layoutParams);
  }

  public final int makeChildMeasureSpec(int widthMeasureSpec, int availableHeight, int itemCount)
  {
    // Each item gets availableHeight divided by the item count, capped by the width size, in mode
    // 0 (UNSPECIFIED). max(1, …) avoids division by zero for an empty menu. Example: width 500,
    // height 400 and 4 items give 100.
    return View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(widthMeasureSpec), availableHeight / Math.max(1, itemCount)), 0);
  }

  public final int measureChildHeight(View child, int widthMeasureSpec, int heightMeasureSpec)
  {
    // A GONE child is not measured and counts as height 0.
    if (child.getVisibility() != 8)
    {
      child.measure(widthMeasureSpec, heightMeasureSpec);
      return child.getMeasuredHeight();
    }
    return 0;
  }

  public final int measureChildren(int widthMeasureSpec, int availableHeight, int itemCount, View selectedChild)
  {
    int totalHeight = 0;
    makeChildMeasureSpec(widthMeasureSpec, availableHeight, itemCount);
    int childHeightSpec;
    // Without a selected child, every item gets the equal share. With one, the other items are
    // measured at the selected child's measured height.
    if (selectedChild == null) {
      childHeightSpec = makeChildMeasureSpec(widthMeasureSpec, availableHeight, itemCount);
    } else {
      childHeightSpec = View.MeasureSpec.makeMeasureSpec(selectedChild.getMeasuredHeight(), 0);
    }
    int childCount = getChildCount();
    int index = 0;
    while (index < childCount)
    {
      View child = getChildAt(index);
      int height = totalHeight;
      // The selected child is skipped because the caller has already measured it and adds its
      // height itself.
      if (child != selectedChild)
      {
        if (child.getVisibility() != 8)
        {
          child.measure(widthMeasureSpec, childHeightSpec);
          height = child.getMeasuredHeight();
        }
        else
        {
          height = 0;
        }
        height += totalHeight;
      }
      index++;
      totalHeight = height;
    }
    return totalHeight;
  }

  @Override
  public NavigationItemView createItemView(Context context)
  {
    return new VerticalNavigationItemView(context);
  }

  public int getMenuGravity()
  {
    return layoutParams.gravity;
  }

  public boolean isTopGravity()
  {
    // Masks the vertical gravity bits (0x70) and compares them with TOP (48).
    return (layoutParams.gravity & 0x70) == 48;
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // Each visible child spans the full width and sits right under the previous one. Heights 40
    // and 60 give tops 0 and 40, with the second child ending at 100.
    int childCount = getChildCount();
    int width = right - left;
    int offset = 0;
    int index = 0;
    while (index < childCount)
    {
      View child = getChildAt(index);
      if (child.getVisibility() != 8)
      {
        child.layout(0, offset, width, child.getMeasuredHeight() + offset);
        offset = child.getMeasuredHeight() + offset;
      }
      index++;
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    int itemCount = getMenu().getItems().size();
    int totalHeight;
    // Example: 400 px of height, 4 items and a selected child that measures 100 leave 300 px and 3
    // items. Those values are passed on, but the other items are measured at the selected child's
    // height.
    if ((itemCount > 1) && (isShifting(getLabelVisibilityMode(), itemCount)))
    {
      View selectedChild = getChildAt(getSelectedItemPosition());
      int selectedHeight;
      // getChildAt returns null for an out-of-range position. In that case the selected height is
      // 0 and no item is set aside.
      if (selectedChild != null)
      {
        selectedHeight = measureChildHeight(selectedChild, widthMeasureSpec, makeChildMeasureSpec(widthMeasureSpec, availableHeight, itemCount));
        availableHeight -= selectedHeight;
        itemCount--;
      }
      else
      {
        selectedHeight = 0;
      }
      totalHeight = measureChildren(widthMeasureSpec, availableHeight, itemCount, selectedChild) + selectedHeight;
    }
    else
    {
      totalHeight = measureChildren(widthMeasureSpec, availableHeight, itemCount, null);
    }
    // The width takes the full spec size. The height is the children's sum, resolved against the
    // height spec.
    setMeasuredDimension(View.resolveSizeAndState(View.MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec, 0), View.resolveSizeAndState(totalHeight, heightMeasureSpec, 0));
  }

  public void setMenuGravity(int gravity)
  {
    // The params are set again only when the gravity changes, which avoids a needless layout
    // request.
    if (layoutParams.gravity != gravity)
    {
      layoutParams.gravity = gravity;
      setLayoutParams(layoutParams);
    }
  }
}
