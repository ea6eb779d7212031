/*
 * Stand-in for the QuickAction library (net.londatiga.android), which no package registry serves:
 * a small working popup that lists its action items' titles, in a row or a column, in a
 * PopupWindow shown below an anchor view. Only the members the app calls exist.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    /**
     * Lists the items in a column; any other orientation, such as 0, lists them in a row.
     */
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final Context mContext;
    private final LinearLayout mItems;
    private final PopupWindow mWindow;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mItems = new LinearLayout(context);
        mItems.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        mWindow = new PopupWindow(mItems, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        // A touch outside the popup closes it.
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        int padding = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
        TextView item = new TextView(mContext);
        item.setText(action.getTitle());
        item.setTextColor(Color.WHITE);
        item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        item.setPadding(padding, padding, padding, padding);
        mItems.addView(item);
    }

    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    /**
     * Does nothing when the popup is not showing.
     */
    public void dismiss() {
        mWindow.dismiss();
    }
}
