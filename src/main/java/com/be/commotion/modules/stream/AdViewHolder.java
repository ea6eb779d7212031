/*
 * Binds an advertisement row and, on tap, shows a two-choice dialog: open the ad's link in
 * WebViewActivity after sending a click-record request, or toggle the item's favorite state. The
 * dialog labels are rebuilt from item.isFavorite at every tap, so the second choice reads Save or
 * Remove to match what the toggle will do. The click record and the page launch run independently:
 * the page opens without waiting for the request, and a failed request is only logged.
 */
package com.be.commotion.modules.stream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.ui.Favorites;
import com.be.commotion.ui.WebViewActivity;
import com.be.commotion.util.CommotionHttpClient;

import org.json.JSONObject;

/**
 * The public view fields must be assigned before setContent runs; adText, adTitle and rootView are
 * used without null checks, while a null adImage is tolerated.
 */
public class AdViewHolder extends StreamViewHolder {
    private static final String TAG = "ADViewHolder";
    public View rootView;
    public TextView adText;
    public TextView adTitle;
    public ImageView adImage;

    /**
     * Labels for the tap dialog, where index 0 and 1 map to the switch cases below, so reordering
     * them changes which action each label triggers; overwritten on every tap.
     */
    private String[] adChoices = {"View Link", "Save to Favorites"};

    public AdViewHolder(Context context) {
        super(context);
    }

    public void setContent(final StreamItem item) {
        adText.setText(item.text);
        adTitle.setText(item.caption);
        // Fetched at bind time and captured by the dialog listener for the favorite toggle.
        Settings settings = Settings.getCommotionSettings(context);
        if (adImage != null) {
            adImage.setImageBitmap(item.image);
        }
        // A new listener replaces the earlier one on each bind, so a reused row acts on the item
        // bound most recently.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.isFavorite) {
                    adChoices = new String[] {"View Link", "Remove from Favorites"};
                } else {
                    adChoices = new String[] {"View Link", "Save to Favorites"};
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.title_dlg_ad_choices)
                        .setItems(adChoices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // View webpage
                                    case 0:
                                        // The cast happens only when the link choice is picked, so
                                        // a non-ad item bound here fails with ClassCastException
                                        // at that moment, not at bind.
                                        StreamItemAd ad = (StreamItemAd)item;
                                        // The response and error listeners only log, and
                                        // startActivity below runs without waiting for the
                                        // request.
                                        CommotionHttpClient.getInstance(context).recordAdClick(ad.adUuid, ad.streamUuid, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                Log.d(TAG, "Recorded ad click!");
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.e(TAG, "Failed to record ad click", error.getCause());
                                            }
                                        });
                                        Intent webIntent = new Intent(context, WebViewActivity.class);
                                        webIntent.putExtra(WebViewActivity.EXTRA_URL, ad.adUrl);
                                        context.startActivity(webIntent);
                                        break;
                                    // Save to favorites
                                    case 1:
                                        // Toggle example: isFavorite false leads to addFavorite,
                                        // the flag set true and the added toast; true leads to
                                        // removeFavorite, the flag set false, a toast and a
                                        // broadcast. Updating the in-memory flag makes the next
                                        // tap's labels match.
                                        if (!item.isFavorite){
                                            settings.addFavorite(item);
                                            item.isFavorite = true;
                                            Toast.makeText(context, R.string.toast_favorte_added, Toast.LENGTH_SHORT).show();
                                        }else {
                                            settings.removeFavorite(item);
                                            item.isFavorite = false;
                                            Toast.makeText(context, R.string.toast_favorte_removed, Toast.LENGTH_SHORT).show();
                                            // Only removal is broadcast, so a listening favorites
                                            // screen can drop the row; adding sends nothing.
                                            broadCast();
                                        }
                                        break;
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for
     * Favorites.BROADCAST_FAVORITE_REMOVED get it.
     */
    private void broadCast(){
        Intent intent = new Intent(Favorites.BROADCAST_FAVORITE_REMOVED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
