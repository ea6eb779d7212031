package com.be.commotion.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontHelper {

    /**
     * This function sets the custom font for the views in this application
     */
    public static void setCustomTitleFont(Context context, TextView tvTextView) {
        try {
            // Loads the title font from assets on every call; a missing or unreadable asset throws
            // and the view keeps its current typeface.
            Typeface fishFont = Typeface.createFromAsset(context.getAssets(),
                    "fonts/steelfish rg.ttf");
            tvTextView.setTypeface(fishFont);
        } catch (Exception e) {
            // Font could not be loaded; keep the default typeface
        }
    }

    /**
     * Same as the title font, but with the body font; any failure leaves the view unchanged.
     */
    public static void setCustomFont(Context context, TextView tvTextView) {
        try {
            Typeface openSansFont = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            tvTextView.setTypeface(openSansFont);
        } catch (Exception e) {
            // Font could not be loaded; keep the default typeface
        }
    }
}
