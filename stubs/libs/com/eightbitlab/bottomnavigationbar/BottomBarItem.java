/*
 * Stand-in for eightbitlab bottomnavigationbar's BottomBarItem: one tab's icon and title resources.
 */
package com.eightbitlab.bottomnavigationbar;

/**
 * A tab of BottomNavigationBar: an icon drawable resource and a title string resource.
 */
public class BottomBarItem {

    final int iconRes;
    final int titleRes;

    public BottomBarItem(int iconRes, int titleRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
    }
}
