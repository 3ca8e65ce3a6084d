/*
 * Holds one tab's title and two icon values and returns them through the CustomTabEntity getters.
 */
package com.ralvelin.lanroza.widget;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * One bottom tab: its title, the icon shown unselected and the icon shown selected.
 */
public class TabEntity implements CustomTabEntity {
    public String title;
    public int unSelectedIcon;
    public int selectedIcon;

    /**
     * The unselected icon comes before the selected one in the argument order.
     */
    public TabEntity(String title, int unSelectedIcon, int selectedIcon) {
        this.title = title;
        this.unSelectedIcon = unSelectedIcon;
        this.selectedIcon = selectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unSelectedIcon;
    }
}
