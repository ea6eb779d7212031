/*
 * Base activity that gives subclasses an action bar themed with the current station's colors, a
 * favorite button, a share submenu and handling of Facebook sign-in results. The station is looked
 * up from settings on first use and cached in mStation; the title bar background, the overflow
 * button, the menu icons and the up arrow are all tinted from it. Subclasses set showFavorite,
 * showShare and displayedItem before the options menu is built, and onOptionsItemSelected then
 * toggles the favorite in settings or opens a share dialog for that item. isBackground reports
 * true while the shared static counter activateActivities is zero.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.SocialHelpers;
import com.facebook.Session;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    protected Station mStation;

    protected boolean showShare;
    protected boolean showFavorite;
    protected StreamItem displayedItem;

    /**
     * Menu item ids: MENU_SHARE is the submenu itself, and the Facebook and Twitter ids are its
     * two entries, which onOptionsItemSelected handles.
     */
    private static final int MENU_FAVORITE = 100;
    private static final int MENU_SHARE = 105;
    private static final int MENU_SHARE_FACEBOOK = 110;
    private static final int MENU_SHARE_TWITTER = 120;

    // for facebook
    private SocialHelpers facebookHelper;
    /**
     * Static and public, so one count is shared by every activity in the process.
     */
    public static int activateActivities = 0;


    public static boolean isBackground() {
        return activateActivities == 0;
    }

    /**
     * Same as setTitleGraphic(0), which shows the station's own title.
     */
    protected void setTitleGraphic(){

        this.setTitleGraphic(0);

    }

    /**
     * Cached after the first lookup that finds a station; a null result is looked up again on the
     * next call.
     */
    protected Station getCurrentStation() {
        if (mStation == null) {
            mStation = getStation(Settings.getCommotionSettings(this).getCurrentStationKey());
        }
        return mStation;
    }

    /**
     * Loads the station configuration from settings when it is not yet loaded, so a station can be
     * found even if nothing else has loaded the configuration.
     */
    protected Station getStation(String stationKey) {
        StationManager stationManager = StationManager.getDefaultManager(this);
        if (!stationManager.isConfigurationLoaded()) {
            stationManager.loadConfiguration(Settings.getCommotionSettings(this).getStationConfiguration());
        }
        return stationManager.getStation(stationKey);
    }

    private int defaultTextColor = -1;
    private Drawable oldBackground = null;

    private final Handler handler = new Handler();


    protected void setTitleGraphic(int titleResource) {

        if (titleResource != 0) {
            this.setTitleGraphic(getString(titleResource));
        } else {
            // Zero means use the station's own title; with no station selected the String
            // overload logs a warning and returns.
            Station station = this.getCurrentStation();
            this.setTitleGraphic(station == null ? null : station.getStationTitle());
        }
    }

    /**
     * Needs a current station; any exception while theming is caught and logged, so a failure only
     * leaves the bar unstyled.
     */
    protected void setTitleGraphic(String title) {

        final Station station = this.getCurrentStation();
        if (station == null) {
            Log.w(TAG, "Tried to set title without having station selected");
            return;
        }

        try {

            this.setTitle(title);
            this.getSupportActionBar().setDisplayUseLogoEnabled(true);

            // LayerDrawable paints index 0 first, so the station tint color is the base and
            // actionbar_bottom is drawn over it.
            Drawable topLayer = new ColorDrawable(station.getToolbarTintColor());
            Drawable bottomLayer = ContextCompat.getDrawable(this, R.drawable.actionbar_bottom);

            Drawable[] layers = new Drawable[2];
            layers[0] = topLayer;
            layers[1] = bottomLayer;

            LayerDrawable ld = new LayerDrawable(layers);

            this.getSupportActionBar().setBackgroundDrawable(ld);
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);

            final ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();

            // Tint the overflow button once it has been laid out
            ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
            // The listener runs on every layout pass until a view with the overflow content
            // description is found, and only then removes itself.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    ArrayList<View> outViews = new ArrayList<View>();
                    decorView.findViewsWithText(outViews, getString(R.string.overflow_button),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                    if (!outViews.isEmpty()) {

                        // The first match is taken to be an ImageView.
                        ImageView overflow = (ImageView) outViews.get(0);
                        overflow.setColorFilter(station.getButtonTintColor(), PorterDuff.Mode.SRC_ATOP);

                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Caught error while setting titlebar", ex);
        }
    }

    // for when a menu item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        boolean caughtMenu = false;
        // Returns true for handled ids and false for any other id, without calling the superclass.
        // Home simply finishes the activity.
        switch (mi.getItemId()) {
            case android.R.id.home:
                caughtMenu = true;

                this.finish();
                break;
            case MENU_FAVORITE:
                caughtMenu = true;
                // displayedItem is used without a null check here; the favorite item is only added
                // when displayedItem is set. Settings and the item's flag change together.
                if (!displayedItem.isFavorite) {
                    Settings.getCommotionSettings(this).addFavorite(displayedItem);
                    displayedItem.isFavorite = true;

                    Toast.makeText(this, R.string.toast_favorte_added, Toast.LENGTH_SHORT).show();
                } else {
                    Settings.getCommotionSettings(this).removeFavorite(displayedItem);
                    displayedItem.isFavorite = false;

                    Toast.makeText(this, R.string.toast_favorte_removed, Toast.LENGTH_SHORT).show();
                }

                // Rebuilds the menu so onCreateOptionsMenu picks the filled or the outlined star.
                this.invalidateOptionsMenu();
                break;
            case MENU_SHARE_FACEBOOK:
                caughtMenu = true;

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (displayedItem != null) {
                    // The two flags choose the network: (true, false) here for Facebook, (false,
                    // true) below for Twitter.
                    SocialShareActivity df = SocialShareActivity.newInstance(displayedItem.getShareText(), displayedItem.getImageForSharing(), true, false);
                    df.setCancelable(true);
                    df.show(ft, "dialog");
                }
                break;
            case MENU_SHARE_TWITTER:
                caughtMenu = true;
                FragmentTransaction ftt = getSupportFragmentManager().beginTransaction();
                if (displayedItem != null) {
                    SocialShareActivity df = SocialShareActivity.newInstance(displayedItem.getShareText(), displayedItem.getImageForSharing(), false, true);
                    df.setCancelable(true);
                    df.show(ftt, "dialog");
                }
                break;
        }
        return caughtMenu;
    }


    /**
     * The callbacks do nothing, so the outcome of sign-in is seen only through onActivityResult.
     */
    public void performFacebookAuthentication() {
        facebookHelper = new SocialHelpers();
        facebookHelper.onCreate(this, new SocialHelpers.FaceBookAuthenticationCallback() {
            @Override
            public void onCompleted(String name) {
            }

            @Override
            public void onError(String message) {
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A helper is made here when none exists, so a result can still be handled in an instance
        // where performFacebookAuthentication was never called.
        if (facebookHelper == null) {
            facebookHelper = new SocialHelpers();
        }

        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        if (facebookHelper != null) {
            facebookHelper.onActivityResult(this, requestCode, resultCode, data);

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The favorite item needs both the flag and an item; its star reflects the item's current
        // isFavorite value.
        if (showFavorite) {
            if (this.displayedItem != null) {
                int favDrawable = R.drawable.ic_star_border_white_24dp;
                if (displayedItem.isFavorite) {
                    favDrawable = R.drawable.ic_star_white_24dp;
                }

                MenuItem favoriteItem = menu.add(Menu.NONE, MENU_FAVORITE, 10, R.string.menu_favorite).setIcon(favDrawable);
                favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            }
        }
        if (showShare) {
            // Order 20 places the share submenu after the favorite item (order 10).
            SubMenu shareMenu = menu.addSubMenu(Menu.NONE, MENU_SHARE, 20, R.string.menu_share);
            shareMenu.setIcon(R.drawable.ic_menu_share);
            shareMenu.add(Menu.NONE, MENU_SHARE_FACEBOOK, 1, R.string.menu_share_facebook);
            shareMenu.add(Menu.NONE, MENU_SHARE_TWITTER, 2, R.string.menu_share_twitter);
        }

        // Tint the icons
        this.setIconColor(menu);

        return true;
    }

    /**
     * Requires a current station, since its tint color is read without a null check. It tints
     * every visible top-level icon and replaces the up arrow with a tinted copy.
     */
    protected void setIconColor(Menu menu) {

        Station station = this.getCurrentStation();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            // Hidden items and items without an icon are skipped; entries inside submenus are not
            // visited.
            if (item.isVisible() && icon != null) {
                icon.setColorFilter(station.getButtonTintColor(), PorterDuff.Mode.SRC_ATOP);
            }
        }

        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        backArrow.setColorFilter(station.getButtonTintColor(), PorterDuff.Mode.SRC_ATOP);
        this.getSupportActionBar().setHomeAsUpIndicator(backArrow);
    }

    /**
     * Any exception is swallowed, for example when there is no support action bar.
     */
    public void showBackButton(boolean show) {
        try {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(show);
        } catch (Exception ex) {
            // this function is not absolutely necessary. Just a comfort function.
        }
    }
}
