/*
 * Stand-in for the QuickAction library's ActionItem (net.londatiga.android), which no package
 * registry serves: one entry of a QuickAction popup, a title with an optional icon. Only the
 * members the app calls exist.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private final String mTitle;
    private final Drawable mIcon;

    /**
     * @param actionId identifies the item to the library's click listener, which this stand-in
     *                 does not have, so it is not kept
     * @param icon     shown before the title; may be null
     */
    public ActionItem(int actionId, String title, Drawable icon) {
        mTitle = title;
        mIcon = icon;
    }

    String getTitle() {
        return mTitle;
    }

    Drawable getIcon() {
        return mIcon;
    }
}
