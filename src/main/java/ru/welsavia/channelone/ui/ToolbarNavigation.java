/*
 * Lets a host supply the toolbar icon and back navigation.
 */
package ru.welsavia.channelone.ui;

public interface ToolbarNavigation {
    int getNavigationIcon();

    void onNavigationClick();
}
