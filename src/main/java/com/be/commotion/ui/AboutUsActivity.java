package com.be.commotion.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.util.HttpClientHelper;

public class AboutUsActivity extends BaseActivity {

    private ImageView    aboutUsLogo;
    private TextView     aboutUsAddress1;
    private TextView     aboutUsAddress2;
    private TextView     aboutUsName;
    private TextView     aboutUsPhone;
    private TextView     aboutUsVersion;
    private TextView     aboutUsWebsite;
    private TextView     aboutUsPoweredBy;

    /**
     * onCreate
     * Initialize the About Us Activity
     * On creation we load the Station details of the currently selected station, whose key is
     * read from the Settings layer.
     *
     * Called when the Activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        aboutUsLogo     = (ImageView)findViewById(R.id.tvAboutUsLogo);
        aboutUsAddress1 = (TextView)findViewById(R.id.tvAboutUsAddress1);
        aboutUsAddress2 = (TextView)findViewById(R.id.tvAboutUsAddress2);
        aboutUsName     = (TextView)findViewById(R.id.tvAboutUsName);
        aboutUsPhone    = (TextView)findViewById(R.id.tvAboutUsPhone);
        aboutUsVersion  = (TextView)findViewById(R.id.tvAboutUsVersion);
        aboutUsWebsite  = (TextView)findViewById(R.id.tvAboutUsWebsite);
        aboutUsPoweredBy = (TextView)findViewById(R.id.tvAboutUsPoweredBy);

        StationManager manager = StationManager.getDefaultManager(this);
        Settings settings = Settings.getCommotionSettings(this);
        // The station is looked up by the key saved in Settings; every station field below assumes
        // this lookup found one.
        final Station station = manager.getStation(settings.getCurrentStationKey());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The download runs off the main thread; the result is posted back because views
                // may only be touched on the UI thread, and a null bitmap just leaves the view
                // empty.
                final Bitmap logo = HttpClientHelper.downloadImage(station.getAboutUsLogoUrl());

                aboutUsLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        aboutUsLogo.setImageBitmap(logo);
                    }
                });
            }
        });

        thread.start();

        // Get the version of the App to display in the UI
        try {

            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            aboutUsVersion.setText("App v" + appVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set the information from the station configuration on the screen
        aboutUsAddress1.setText(station.getAboutUsAddress1());
        aboutUsAddress2.setText(station.getAboutUsAddress2());
        aboutUsName.setText(station.getAboutUsName());
        aboutUsPhone.setAutoLinkMask(Linkify.PHONE_NUMBERS);
        aboutUsPhone.setText(station.getAboutUsPhone());
        aboutUsWebsite.setText(station.getAboutUsWebsite());
        aboutUsWebsite.setAutoLinkMask(Linkify.WEB_URLS);

        // Setup a listener to handle the Website link being clicked. We encapsulate the
        // URL to allow the Activity to display the Website contents within the App.
        aboutUsWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AboutUsActivity.this, WebViewActivity.class);
                // The displayed website text is passed as the URL under the "exurl" extra, so it
                // must hold a full address that WebViewActivity can load.
                intent.putExtra(WebViewActivity.EXTRA_URL, aboutUsWebsite.getText().toString());
                AboutUsActivity.this.startActivity(intent);
            }
        });

        // The powered-by line is made INVISIBLE, not GONE, so it still takes its space in the
        // layout.
        if(station.getHidePoweredBy() == true)
            aboutUsPoweredBy.setVisibility(TextView.INVISIBLE);

        setTitleGraphic(R.string.title_about_us);
        showBackButton(true);
    }
}
