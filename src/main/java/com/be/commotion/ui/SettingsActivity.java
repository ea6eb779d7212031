/*
 * Hosts SettingsFragment in the settings frame and adds an overflow menu that opens the terms,
 * privacy, about and profile screens. onCreateOptionsMenu adds items under the MENU_ ids, and
 * onOptionsItemSelected maps those same ids, plus the home button, to starting an activity or
 * finishing this one.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.be.commotion.R;
import com.be.commotion.modules.CommotionUser;

public class SettingsActivity extends BaseActivity {

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these values, so each must
	 * stay unique.
	 */
	private static final int MENU_TOS=1;
	private static final int MENU_ABOUT=2;
	private static final int MENU_PRIVACY=3;
	private static final int MENU_PROFILE=4;
    private static final int MENU_NOTIFICATIONS = 5;
	private static final String TAG = "SettingsActivity";

    public static final String EXTRA_DO_TWITTER_POST = "ex_twitter_post";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		//Set the title graphic
		setTitleGraphic(R.string.title_activity_settings);
		
		//Show the back button
		super.showBackButton(true);

		// replace puts a fresh SettingsFragment into settings_frame, swapping out any fragment
		// already there.
		getSupportFragmentManager().beginTransaction().replace(R.id.settings_frame, new SettingsFragment()).commit();
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Handle menu item selection.
     * @param mi the selected menu item
     * @return true if the item was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Starts true and only the default case sets it false, so unknown ids return false and are
        // left to the framework's handling.
        boolean processResult = true;

        switch (mi.getItemId()) {
            case MENU_TOS:
                // i is declared in this case; the later cases share the switch block's scope and
                // assign it before use.
                Intent i = new Intent(this, TermsOfServiceActivity.class);
                startActivity(i);
                break;
            case MENU_ABOUT:
                i = new Intent(this, AboutUsActivity.class);
                startActivity(i);
                break;
            case MENU_PRIVACY:
                i = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(i);
                break;
            case MENU_NOTIFICATIONS:
                i = new Intent(this, NotificationActivity.class);
                startActivity(i);
                break;
            case MENU_PROFILE:
                CommotionUser user = CommotionUser.getDeviceUser(this);
                // ProfileActivity reads these statics in onCreate, so they must be set before
                // startActivity. The device user is on Android, endpoint id "2".
                ProfileActivity.publicKey = user.getUserPublicKey();
                ProfileActivity.endpointId = "2";

                i=new Intent(this,ProfileActivity.class);
                startActivity(i);
                break;
            // The action bar's home button closes settings.
            case android.R.id.home:
                finish();
                break;
            default:
                processResult = false;
        }

        return processResult;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
	    // The third argument is the menu order, so terms (10) sorts before privacy and about (both
	    // 20) and profile (25).
	    MenuItem tos =menu.add(Menu.NONE, MENU_TOS, 10, R.string.menu_tos);
		tos.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    
		MenuItem priv=menu.add(Menu.NONE, MENU_PRIVACY, 20, R.string.menu_privacy);
		priv.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		MenuItem about=menu.add(Menu.NONE, MENU_ABOUT, 20, R.string.menu_about_us);
		about.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		MenuItem profile=menu.add(Menu.NONE, MENU_PROFILE, 25, R.string.menu_profile);
		profile.setIcon(R.drawable.ic_menu_profile);
        profile.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        setIconColor(menu);
	    return true;  
	} 

}
