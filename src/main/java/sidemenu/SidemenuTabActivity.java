package sidemenu;

import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

/**
 * Tab host with a side menu. The screen's own layout (setContentView) holds android:id/tabhost,
 * whose tabs run as child activities of this ActivityGroup. The menu layout (setContentView2)
 * sits to the left of it in one horizontal row and is shown or hidden by toggleSideMenu.
 */
public class SidemenuTabActivity extends ActivityGroup {

	public LinearLayout rootView;
	public View contentView;
	public View menuView;
	// Part of the screen's own view that stays visible beside the open menu, in px.
	public int menuWidth = 0;
	// Alpha of the screen's own view while the menu is open.
	public float tabsAlpha = 1.0F;
	public boolean menuOpen = false;

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		contentView = view;
		rootView = new LinearLayout(this);
		rootView.setOrientation(LinearLayout.HORIZONTAL);
		if (menuView != null)
			rootView.addView(menuView);
		rootView.addView(contentView);
		super.setContentView(rootView);
		showMenu(menuOpen);
	}

	// The side menu view.
	public void setContentView2(int layoutResID) {
		if (menuView != null)
			rootView.removeView(menuView);
		menuView = getLayoutInflater().inflate(layoutResID, rootView, false);
		rootView.addView(menuView, 0);
		showMenu(menuOpen);
	}

	public TabHost createTabHost() {
		TabHost tabHost = (TabHost) contentView.findViewById(android.R.id.tabhost);
		tabHost.setup(getLocalActivityManager());
		return tabHost;
	}

	public void setMenuWidth(int width) {
		menuWidth = width;
		showMenu(menuOpen);
	}

	public void setTabsAlpha(float alpha) {
		tabsAlpha = alpha;
		showMenu(menuOpen);
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	public void toggleSideMenu() {
		showMenu(!menuOpen);
	}

	public void closeMenu() {
		showMenu(false);
	}

	public void showMenu(boolean open) {
		menuOpen = open;
		if (contentView == null)
			return;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		if (menuView != null) {
			menuView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth - menuWidth,
					ViewGroup.LayoutParams.MATCH_PARENT));
			menuView.setVisibility(open ? View.VISIBLE : View.GONE);
		}
		// While the menu is open the screen keeps its full width and is pushed to the right.
		contentView.setLayoutParams(new LinearLayout.LayoutParams(
				open ? screenWidth : ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		contentView.setAlpha(open ? tabsAlpha : 1.0F);
	}
}
