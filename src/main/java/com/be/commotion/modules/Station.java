/*
 * Holds one station's settings parsed from a JSON object. The two-argument constructor passes the
 * object to build, which reads each property through helpers that turn missing strings into "" and
 * missing booleans into false, parse colors, and convert the "menuItems" array into StationButton
 * entries. Getters then serve those values and join the station key with per-platform keys. They
 * also load images from the app's files directory, under names made from the station key and the
 * source URL's extension. getSubscriptions looks for the first "Subscription" button and converts
 * its module data into SubscriptionData and SubscriptionItem objects, which are inner classes tied
 * to the Station.
 */
package com.be.commotion.modules;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Station {

    private final static String TAG = Station.class.getSimpleName();

    /**
     * Stores getApplicationContext() rather than the passed context, so a long-lived Station does
     * not hold on to an activity.
     */
    private Context mContext;

    private String mStationTitle;
    private String mStationKey;
    private String mStationTagline;
    private String mStationIcon;

    private String mIosKey;
    private String mAndroidKey;
    private String mWebKey;
    private String mEndpointKey;

    private String mAudioStreamUrl;
    private String mToolbarBackgroundUrl;
    private String mToolbarImageUrl;

    /**
     * Colors are packed ARGB ints as returned by Color.parseColor; any color field that build does
     * not assign stays 0.
     */
    private int mToolbarTintColor;
    private int mButtonTintColor;
    private int mHighlightColor;
    private String mAboutUsName;
    private String mAboutUsLogoUrl;
    private String mAboutUsWebsite;
    private String mAboutUsAddress1;
    private String mAboutUsAddress2;
    private String mAboutUsPhone;

    private String mPrivacyPolicyUrl;
    private String mTermsOfServiceUrl;

    private boolean mHideStationIconPickerList;

    private int mToolbarTextPrimaryColor;
    private int mToolbarTextSecondaryColor;

    private int mStreamDJColor;
    private int mStreamTwitterColor;
    private int mStreamFacebookColor;
    private int mStreamInstagramColor;
    private int mStreamSmsColor;
    private int mStreamShoutColor;

    private boolean mRequireAuthentication;
    private boolean mHidePoweredBy;

    private boolean mDefaultAutoPlay;
    private boolean mPopupRadioEnabled;

    /**
     * Filled only by build, in the order of the "menuItems" array; getStationButtons hands out
     * this same list, so a caller's edits change what getSubscriptions later scans.
     */
    private ArrayList<StationButton> mStationButtons;

    /**
     * Creates an empty station with no buttons; strings stay null and numbers 0 until build or the
     * setters assign them.
     */
    public Station(Context context) {
        mContext = context.getApplicationContext();
        mStationButtons = new ArrayList<Station.StationButton>();
    }

    /**
     * this(context) must run first because build adds buttons to the list that constructor
     * creates.
     */
    public Station(Context context, JSONObject jsStationObj) {
        this(context);

        build(jsStationObj);
    }

    /**
     * Removes every carriage return and line feed anywhere in the value, e.g. "Radio\r\nOne"
     * becomes "RadioOne"; spaces and tabs are kept.
     */
    private static String sanitizeStationValue(String value) {
        return value.replaceAll("(\\r|\\n)", "");
    }

    /**
     * Returns false when the property is absent or cannot be read as a boolean; optBoolean also
     * accepts the strings "true" and "false".
     */
    private Boolean getConfigurationBoolean(JSONObject json, String property) {
        return json.optBoolean(property, false);
    }

    /**
     * A missing property yields "", never null, so every string field that build sets is non-null.
     */
    private String getConfigurationString(JSONObject json, String property) {
        return sanitizeStationValue(json.optString(property, ""));
    }

    /**
     * A missing property becomes "", and Color.parseColor throws a runtime exception for an empty
     * or unrecognised string; build does not catch it, so each color read without a has() check
     * must be present and valid or construction fails.
     */
    private int getConfigurationColorValue(JSONObject json, String property) {
        return Color.parseColor(getConfigurationString(json, property));
    }

    /**
     * Reads settings top to bottom; an exception from a color parse stops it partway and leaves
     * the constructor, so later fields and all buttons are never set.
     */
    private void build(JSONObject jsonConfig) {
        setStationKey(getConfigurationString(jsonConfig, "stationKey"));
        // The endpoint key is read from the "androidKey" property, so getEndpointKey and the
        // Android key hold the same value and getStationKeyWithEndPoint returns the same string as
        // getStationKeyWithAndroidEndpoint.
        setEndpointKey(getConfigurationString(jsonConfig, "androidKey"));

        setAndroidKey(getConfigurationString(jsonConfig, "androidKey"));
        setIosKey(getConfigurationString(jsonConfig, "iosKey"));
        setWebKey(getConfigurationString(jsonConfig, "webKey"));

        setStationTitle(getConfigurationString(jsonConfig, "stationTitle"));

        setAudioStreamUrl(getConfigurationString(jsonConfig, "audioStreamUrl"));
        setToolbarBackgroundUrl(getConfigurationString(jsonConfig, "toolbarBackgroundUrl"));
        // The toolbar image URL is taken from "stationIcon", while the station icon field set
        // below comes from "androidStationIcon".
        setToolbarImageUrl(getConfigurationString(jsonConfig, "stationIcon"));

        setToolbarTintColor(getConfigurationColorValue(jsonConfig, "androidTitlebarColor"));
        setButtonTintColor(getConfigurationColorValue(jsonConfig, "buttonTintHexColor"));
        setStationTagline(getConfigurationString(jsonConfig, "stationTagline"));
        setStationIcon(getConfigurationString(jsonConfig, "androidStationIcon"));

        setHideStationIconPickerList(getConfigurationBoolean(jsonConfig, "hideStationListIcon"));

        // Reads the same "androidTitlebarColor" property as the toolbar tint, so after build the
        // primary toolbar text color equals the tint color.
        setToolbarTextPrimaryColor(getConfigurationColorValue(jsonConfig, "androidTitlebarColor"));
        setHighlightColor(getConfigurationColorValue(jsonConfig, "androidHighlightColor"));


        // Optional key: without it the secondary text color stays 0, which as an ARGB int is fully
        // transparent.
        if(jsonConfig.has("secondaryTitleBarHexColor")) {
            setToolbarTextSecondaryColor(getConfigurationColorValue(jsonConfig, "secondaryTitleBarHexColor"));
        }

        setRequireAuthentication(getConfigurationBoolean(jsonConfig, "requireAuthentication"));

        // Unlike the stream colors below, "djChatBgHexColor" has no fallback, so it must be
        // present and valid.
        setStreamDJColor(getConfigurationColorValue(jsonConfig, "djChatBgHexColor"));

        setAboutUsName(getConfigurationString(jsonConfig, "aboutUsStationName"));
        setAboutUsLogoUrl(getConfigurationString(jsonConfig, "aboutUsLogoUrl"));

        setAboutUsAddress1(getConfigurationString(jsonConfig, "aboutUsAddress1"));
        setAboutUsAddress2(getConfigurationString(jsonConfig, "aboutUsAddress2"));
        setAboutUsPhone(getConfigurationString(jsonConfig, "aboutUsPhone"));
        setAboutUsWebsite(getConfigurationString(jsonConfig, "aboutUsWebsite"));

        setPrivacyPolicyUrl(getConfigurationString(jsonConfig, "privacyPolicyUrl"));
        setTermsOfServiceUrl(getConfigurationString(jsonConfig, "termsOfServiceUrl"));

        setHidePoweredBy(getConfigurationBoolean(jsonConfig, "hidePoweredBy"));
        setDefaultAutoPlay(getConfigurationBoolean(jsonConfig, "defaultAutoPlay"));
        setPopupRadioEnabled(getConfigurationBoolean(jsonConfig, "defaultPopupRadioEnabled"));

        // Each stream color below uses the configured hex value when its key exists and a fixed
        // default otherwise; a key that exists with an empty or invalid value still throws from
        // parseColor.
        String streamColorName = "";

        streamColorName = "colorHexStreamTwitter";
        if(jsonConfig.has(streamColorName)) {
            setStreamTwitterColor(getConfigurationColorValue(jsonConfig, streamColorName));
        }
        else {
            // Set a default
            setStreamTwitterColor(Color.parseColor("#4896cc"));
        }

        streamColorName = "colorHexStreamFacebook";
        if(jsonConfig.has(streamColorName)) {
            setStreamFacebookColor(getConfigurationColorValue(jsonConfig, streamColorName));
        }
        else {
            // Set a default
            setStreamFacebookColor(Color.parseColor("#3b5998"));
        }

        streamColorName = "colorHexStreamInstagram";
        if(jsonConfig.has(streamColorName)) {
            setStreamInstagramColor(getConfigurationColorValue(jsonConfig, streamColorName));
        }
        else {
            // Set a default
            setStreamInstagramColor(Color.parseColor("#4f7Ca1"));
        }

        streamColorName = "colorHexStreamSms";
        if(jsonConfig.has(streamColorName)) {
            setStreamSmsColor(getConfigurationColorValue(jsonConfig, streamColorName));
        }
        else {
            // Set a default
            setStreamSmsColor(Color.parseColor("#00bcec"));
        }

        streamColorName = "colorHexStreamShout";
        if(jsonConfig.has(streamColorName)) {
            setStreamShoutColor(getConfigurationColorValue(jsonConfig, streamColorName));
        }
        else {
            // Set a default
            setStreamShoutColor(Color.parseColor("#00bcec"));
        }

        try {
            // A missing or non-array "menuItems" throws here; the error is logged and the station
            // keeps an empty button list.
            JSONArray jsMenuItems = jsonConfig.getJSONArray("menuItems");

            for (int im = 0; im < jsMenuItems.length(); im++) {
                // Per-button try block, so one malformed entry is logged and skipped while the
                // remaining entries still load.
                try {
                    JSONObject jsButton = jsMenuItems.getJSONObject(im);

                    StationButton button = new StationButton();
                    button.setButtonImage(getConfigurationString(jsButton,"buttonImage"));
                    button.setButtonText(getConfigurationString(jsButton,"buttonCaption"));
                    button.setModuleType(getConfigurationString(jsButton,"moduleType"));
                    // An absent "showInMenu" means the button is shown; a present value that is
                    // not a boolean reads as false.
                    if(jsButton.has("showInMenu"))
                    {
                        button.showInMenu = getConfigurationBoolean(jsButton, "showInMenu");
                    }
                    else
                    {
                        button.showInMenu = true;
                    }

                    // Throws when "moduleData" is missing or not an object; because the add comes
                    // after this line, such a button is dropped rather than stored half-built.
                    JSONObject moduleData = jsButton.getJSONObject("moduleData");
                    button.setModuleData(moduleData);

                    mStationButtons.add(button);
                } catch (JSONException e) {
                    Log.w(TAG, "Failed to create station button", e);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Failed to create menu buttons", e);
        }
    }

    /**
     * @return the mPopupRadioEnabled
     */
    public boolean getPopupRadioEnabled() {
        return mPopupRadioEnabled;
    }

    /**
     * @param mPopupRadioEnabled the mPopupRadioEnabled to set
     */
    public void setPopupRadioEnabled(boolean mPopupRadioEnabled) {
        this.mPopupRadioEnabled = mPopupRadioEnabled;
    }

    /**
     * Joins the station key and endpoint key with an underscore, e.g. station key "abc" and
     * endpoint key "droid" give "abc_droid"; an empty part after build gives e.g. "abc_".
     */
    public String getStationKeyWithEndPoint() {
        return getStationKey() + "_" + getEndpointKey();
    }

    /**
     * Same joining with the key read from "iosKey", e.g. "abc" and "ios1" give "abc_ios1".
     */
    public String getStationKeyWithIosEndpoint() {
        return getStationKey() + "_" + getIosKey();
    }

    public String getStationKeyWithAndroidEndpoint() {
        return getStationKey() + "_" + getAndroidKey();
    }

    public String getStationKeyWithWebEndpoint() {
        return getStationKey() + "_" + getWebKey();
    }

    private String getUrlFileExt(String strUrl) {
        String[] strFileContent = strUrl.split("\\.");
        return strFileContent[strFileContent.length - 1];
    }

    /**
     * Builds the local file name, e.g. station key "abc" and icon URL ".../icon.png" give
     * "abc_icon.png".
     */
    private String generateStationIconFileName() {
        String strFileExt = getUrlFileExt(getStationIcon());
        return getStationKey() + "_icon" + "." + strFileExt;
    }

    /**
     * Same scheme with the suffix "_titlebg", taking the extension from the toolbar background
     * URL.
     */
    private String generateStationTitleBgUrlFileName() {
        String strFileExt = getUrlFileExt(getToolbarBackgroundUrl());
        return getStationKey() + "_titlebg" + "." + strFileExt;
    }

    /**
     * Uses the "_titlegc" suffix but takes its extension from the station icon URL, not from the
     * toolbar image URL.
     */
    private String generateStationTitleGraphicFileName() {
        String strFileExt = getUrlFileExt(getStationIcon());
        return getStationKey() + "_titlegc" + "." + strFileExt;
    }

    public Drawable getStationIconDrawable() {
        // Looks in the app's private files directory under the generated name; this class only
        // reads the file and never writes it.
        File file = new File(mContext.getFilesDir(), generateStationIconFileName());
        // Drawable.createFromPath returns null when the file is missing or cannot be decoded, so
        // callers must handle a null drawable.
        return BitmapDrawable.createFromPath(file.toString());
    }

    /**
     * @return the stationTitle
     */
    public String getStationTitle() {
        return mStationTitle;
    }

    /**
     * @param stationTitle the stationTitle to set
     */
    public void setStationTitle(String stationTitle) {
        mStationTitle = stationTitle;
    }

    /**
     * @return the stationTagline
     */
    public String getStationTagline() {
        return mStationTagline;
    }

    /**
     * @param stationTagline the stationTagline to set
     */
    public void setStationTagline(String stationTagline) {
        mStationTagline = stationTagline;
    }

    /**
     * @return the audioStreamUrl
     */
    public String getAudioStreamUrl() {
        return mAudioStreamUrl;
    }

    /**
     * @param audioStreamUrl the audioStreamUrl to set
     */
    public void setAudioStreamUrl(String audioStreamUrl) {
        mAudioStreamUrl = audioStreamUrl;
    }

    /**
     * @return the toolbarBackgroundUrl
     */
    public String getToolbarBackgroundUrl() {
        return mToolbarBackgroundUrl;
    }

    /**
     * @param toolbarBackgroundUrl the toolbarBackgroundUrl to set
     */
    public void setToolbarBackgroundUrl(String toolbarBackgroundUrl) {
        mToolbarBackgroundUrl = toolbarBackgroundUrl;
    }

    /**
     * @return the streamDJbg
     */
    public int getStreamDJColor() {
        return mStreamDJColor;
    }

    /**
     * @param streamDJbgColor the streamDJbg to set
     */
    public void setStreamDJColor(int streamDJbgColor) {
        this.mStreamDJColor = streamDJbgColor;
    }

    /**
     * @return the toolbarImageUrl
     */
    public String getToolbarImageUrl() {
        return mToolbarImageUrl;
    }

    /**
     * @param toolbarImageUrl the toolbarImageUrl to set
     */
    public void setToolbarImageUrl(String toolbarImageUrl) {
        mToolbarImageUrl = toolbarImageUrl;
    }

    public Drawable getStationTitleBackgroundDrawable(Context context) {
        // Same lookup as getStationIconDrawable but for the background file, resolving the files
        // directory through the context passed in rather than the stored application context.
        File file = new File(context.getFilesDir(), generateStationTitleBgUrlFileName());
        return BitmapDrawable.createFromPath(file.toString());
    }

    /**
     * @return the iosKey
     */
    private String getIosKey() {
        return mIosKey;
    }

    /**
     * @param iosKey the iosKey to set
     */
    private void setIosKey(String iosKey) {
        mIosKey = iosKey;
    }

    /**
     * @return the androidKey
     */
    private String getAndroidKey() {
        return mAndroidKey;
    }

    /**
     * @param androidKey the androidKey to set
     */
    private void setAndroidKey(String androidKey) {
        mAndroidKey = androidKey;
    }

    /**
     * @return the webKey
     */
    private String getWebKey() {
        return mWebKey;
    }

    /**
     * @param webKey the webKey to set
     */
    private void setWebKey(String webKey) {
        mWebKey = webKey;
    }

    /**
     * @return the stationKey
     */
    public String getStationKey() {
        return mStationKey;
    }

    /**
     * @param stationKey the stationKey to set
     */
    public void setStationKey(String stationKey) {
        mStationKey = stationKey;
    }

    /**
     * @return the endpointKey
     */
    public String getEndpointKey() {
        return mEndpointKey;
    }

    /**
     * @param endpointKey the endpointKey to set
     */
    public void setEndpointKey(String endpointKey) {
        mEndpointKey = endpointKey;
    }

    /**
     * @return the stationIcon
     */
    public String getStationIcon() {
        return mStationIcon;
    }

    /**
     * @param stationIcon the stationIcon to set
     */
    public void setStationIcon(String stationIcon) {
        mStationIcon = stationIcon;
    }

    /**
     * @return the toolbarTintColor
     */
    public int getToolbarTintColor() {
        return mToolbarTintColor;
    }

    /**
     * @param toolbarTintColor the toolbarTintColor to set
     */
    public void setToolbarTintColor(int toolbarTintColor) {
        mToolbarTintColor = toolbarTintColor;
    }

    /**
     * @return the mToolbarTextPrimaryColor
     */
    public int getToolbarTextPrimaryColor() {
        return mToolbarTextPrimaryColor;
    }

    /**
     * @param mToolbarTextPrimaryColor the mToolbarTextPrimaryColor to set
     */
    public void setToolbarTextPrimaryColor(int mToolbarTextPrimaryColor) {
        this.mToolbarTextPrimaryColor = mToolbarTextPrimaryColor;
    }

    /**
     * @return the mToolbarTextSecondaryColor
     */
    public int getToolbarTextSecondaryColor() {
        return mToolbarTextSecondaryColor;
    }

    /**
     * @param mToolbarTextSecondaryColor the mToolbarTextSecondaryColor to set
     */
    public void setToolbarTextSecondaryColor(int mToolbarTextSecondaryColor) {
        this.mToolbarTextSecondaryColor = mToolbarTextSecondaryColor;
    }

    /**
     * @return the mButtonTintColor
     */
    public int getButtonTintColor() {
        return mButtonTintColor;
    }

    /**
     * @param mButtonTintColor the mButtonTintColor to set
     */
    public void setButtonTintColor(int mButtonTintColor) {
        this.mButtonTintColor = mButtonTintColor;
    }

    /**
     * @return the mHighlightColor
     */
    public int getHighlightColor() {
        return mHighlightColor;
    }

    /**
     * @param mHighlightColor the mHighlightColor to set
     */
    public void setHighlightColor(int mHighlightColor) {
        this.mHighlightColor = mHighlightColor;
    }

    /**
     * @return the mStreamTwitterColor
     */
    public int getStreamTwitterColor() {
        return mStreamTwitterColor;
    }

    /**
     * @param mStreamTwitterColor the mStreamTwitterColor to set
     */
    public void setStreamTwitterColor(int mStreamTwitterColor) {
        this.mStreamTwitterColor = mStreamTwitterColor;
    }

    /**
     * @return the mStreamFacebookColor
     */
    public int getStreamFacebookColor() {
        return mStreamFacebookColor;
    }

    /**
     * @param mStreamFacebookColor the mStreamFacebookColor to set
     */
    public void setStreamFacebookColor(int mStreamFacebookColor) {
        this.mStreamFacebookColor = mStreamFacebookColor;
    }

    /**
     * @return the mStreamInstagramColor
     */
    public int getStreamInstagramColor() {
        return mStreamInstagramColor;
    }

    /**
     * @param mStreamInstagramColor the mStreamInstagramColor to set
     */
    public void setStreamInstagramColor(int mStreamInstagramColor) {
        this.mStreamInstagramColor = mStreamInstagramColor;
    }

    /**
     * @return the mStreamSmsColor
     */
    public int getStreamSmsColor() {
        return mStreamSmsColor;
    }

    /**
     * @param mStreamSmsColor the mStreamSmsColor to set
     */
    public void setStreamSmsColor(int mStreamSmsColor) {
        this.mStreamSmsColor = mStreamSmsColor;
    }

    public int getStreamShoutColor() {
        return mStreamShoutColor;
    }

    public void setStreamShoutColor(int streamShoutColor) {
        this.mStreamShoutColor = streamShoutColor;
    }

    /**
     * @return the mAboutUsName
     */
    public String getAboutUsName() {
        return mAboutUsName;
    }

    /**
     * @param mAboutUsName the mAboutUsName to set
     */
    public void setAboutUsName(String mAboutUsName) {
        this.mAboutUsName = mAboutUsName;
    }

    /**
     * @return the mAboutUsLogoUrl
     */
    public String getAboutUsLogoUrl() {
        return mAboutUsLogoUrl;
    }

    /**
     * @param mAboutUsLogoUrl the mAboutUsLogoUrl to set
     */
    public void setAboutUsLogoUrl(String mAboutUsLogoUrl) {
        this.mAboutUsLogoUrl = mAboutUsLogoUrl;
    }

    /**
     * @return the mAboutUsWebsite
     */
    public String getAboutUsWebsite() {
        return mAboutUsWebsite;
    }

    /**
     * @param mAboutUsWebsite the mAboutUsWebsite to set
     */
    public void setAboutUsWebsite(String mAboutUsWebsite) {
        this.mAboutUsWebsite = mAboutUsWebsite;
    }

    /**
     * @return the mAboutUsAddress1
     */
    public String getAboutUsAddress1() {
        return mAboutUsAddress1;
    }

    /**
     * @param mAboutUsAddress1 the mAboutUsAddress1 to set
     */
    public void setAboutUsAddress1(String mAboutUsAddress1) {
        this.mAboutUsAddress1 = mAboutUsAddress1;
    }

    /**
     * @return the mAboutUsAddress2
     */
    public String getAboutUsAddress2() {
        return mAboutUsAddress2;
    }

    /**
     * @param mAboutUsAddress2 the mAboutUsAddress2 to set
     */
    public void setAboutUsAddress2(String mAboutUsAddress2) {
        this.mAboutUsAddress2 = mAboutUsAddress2;
    }

    /**
     * @return the mAboutUsPhone
     */
    public String getAboutUsPhone() {
        return mAboutUsPhone;
    }

    /**
     * @param mAboutUsPhone the mAboutUsPhone to set
     */
    public void setAboutUsPhone(String mAboutUsPhone) {
        this.mAboutUsPhone = mAboutUsPhone;
    }

    /**
     * @return the mPrivacyPolicyUrl
     */
    public String getPrivacyPolicyUrl() {
        return mPrivacyPolicyUrl;
    }

    /**
     * @param mPrivacyPolicyUrl the mPrivacyPolicyUrl to set
     */
    public void setPrivacyPolicyUrl(String mPrivacyPolicyUrl) {
        this.mPrivacyPolicyUrl = mPrivacyPolicyUrl;
    }

    /**
     * @return the mTermsOfServiceUrl
     */
    public String getTermsOfServiceUrl() {
        return mTermsOfServiceUrl;
    }

    /**
     * @param mTermsOfServiceUrl the mTermsOfServiceUrl to set
     */
    public void setTermsOfServiceUrl(String mTermsOfServiceUrl) {
        this.mTermsOfServiceUrl = mTermsOfServiceUrl;
    }

    /**
     * @return the mHideStationIconList
     */
    public boolean isHideStationIconPickerList() {
        return mHideStationIconPickerList;
    }

    /**
     * @param mHideStationIconList the mHideStationIconList to set
     */
    public void setHideStationIconPickerList(boolean mHideStationIconList) {
        this.mHideStationIconPickerList = mHideStationIconList;
    }

    /**
     * @return the mRequireAuthentication
     */
    public boolean isRequireAuthentication() {
        return mRequireAuthentication;
    }

    /**
     * @param mRequireAuthentication the mRequireAuthentication to set
     */
    public void setRequireAuthentication(boolean mRequireAuthentication) {
        this.mRequireAuthentication = mRequireAuthentication;
    }

    /**
     * @return the mHidePoweredBy
     */
    public boolean getHidePoweredBy() {
        return mHidePoweredBy;
    }

    /**
     * @param mHidePoweredBy the mHidePoweredBy to set
     */
    public void setHidePoweredBy(boolean mHidePoweredBy) {
        this.mHidePoweredBy = mHidePoweredBy;
    }

    /**
     * @return the mDefaultAutoPlay
     */
    public boolean getDefaultAutoPlay() {
        return mDefaultAutoPlay;
    }

    /**
     * @param mDefaultAutoPlay the mDefaultAutoPlay to set
     */
    public void setDefaultAutoPlay(boolean mDefaultAutoPlay) {
        this.mDefaultAutoPlay = mDefaultAutoPlay;
    }

    public ArrayList<StationButton> getStationButtons() {
        // Returns the live list, not a copy.
        return mStationButtons;
    }

    /**
     * Collects subscription items from the first button whose module type is "Subscription". The
     * loop breaks after that button, so later ones are ignored. With no such button, or no
     * subscriptions array in its module data, the result is empty.
     */
    public SubscriptionData getSubscriptions() {

        SubscriptionData subscriptionData = new SubscriptionData();
        JSONArray jsSubscriptions;
        for (StationButton button : getStationButtons()) {
            // moduleType is non-null for every button made by build, since getConfigurationString
            // never returns null; the match is case-sensitive.
            if(button.moduleType.equals("Subscription")) {
                try {
                    // Module data without a "subscriptions" array throws here; the error is logged
                    // and the loop still breaks, so the result is empty.
                    jsSubscriptions = button.getModuleData().getJSONArray("subscriptions");
                    for (int s = 0; s < jsSubscriptions.length(); s++) {
                        // An element that is not an object throws and ends the inner loop; items
                        // added before it are kept and the rest are dropped.
                        JSONObject js = jsSubscriptions.getJSONObject(s);
                        // The fallback here is null, not "", so a missing "id" or
                        // "subscriptionName" leaves that field null.
                        SubscriptionItem subItem = new SubscriptionItem(js.optString("id", null),
                                js.optString("subscriptionName", null));
                        subItem.setSelected(js.optBoolean("selected", false));
                        subscriptionData.getSubscriptionItems().add(subItem);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse subscription list", e);
                }

                // Reached whether or not parsing succeeded, so a later "Subscription" button is
                // never tried as a fallback.
                break;
            }
        }
        return subscriptionData;
    }

    /**
     * Represents a subscription item
     */
    public class SubscriptionItem {
        /**
         * Non-static inner class, so each item is created through a Station instance, as
         * getSubscriptions does; mSelected starts false until setSelected runs.
         */
        private String mName;
        private String mId;
        private boolean mSelected;

        public SubscriptionItem(String id, String name) {
            // id and name may be null, because getSubscriptions passes null for missing
            // properties.
            mId = id;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            this.mSelected = selected;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            this.mId = id;
        }
    }

    /**
     * Represents a group of subscription items
     */
    public class SubscriptionData {

        /**
         * Starts as an empty list, so getSubscriptionItems returns null only if
         * setSubscriptionItems was given null.
         */
        private ArrayList<SubscriptionItem> mSubscriptionItems = new ArrayList<SubscriptionItem>();

        public void setSubscriptionItems(ArrayList<SubscriptionItem> subscriptionItems) {
            // Keeps the passed list itself, so later changes to that list show through here.
            mSubscriptionItems = subscriptionItems;
        }

        public ArrayList<SubscriptionItem> getSubscriptionItems() {
            return mSubscriptionItems;
        }

        public String[] getSubscriptionIds() {

            // Index-aligned with getNames, e.g. items (id "7", name "News") and (id "9", name
            // "Sports") give ["7", "9"] here and ["News", "Sports"] there; entries can be null,
            // and an empty list gives an empty array.
            String[] ids = new String[mSubscriptionItems.size()];

            for(int i = 0; i < mSubscriptionItems.size(); i++) {
                ids[i] = mSubscriptionItems.get(i).getId();
            }

            return ids;
        }

        public String[] getNames() {

            String[] names = new String[mSubscriptionItems.size()];

            for(int i = 0; i < mSubscriptionItems.size(); i++) {
                names[i] = mSubscriptionItems.get(i).getName();
            }

            return names;
        }
    }

    /**
     * One entry of the station's "menuItems" array, created by build; it is a non-static inner
     * class, its data fields are package-visible, and showInMenu is public and assigned directly.
     */
    public class StationButton {

        /**
         * build always sets this, to true when the JSON omits it; a button created any other way
         * starts false.
         */
        public boolean showInMenu;

        /**
         * Text to display on button
         */
        String buttonText;
        /**
         * Image path on disk of button image
         */
        String buttonImage;
        /**
         * type of module type for this to be
         */
        String moduleType;
        /**
         * JSON data for station adapter to interpret
         */
        JSONObject moduleData;

        public String getButtonText() {
            return buttonText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public String getButtonImage() {
            return buttonImage;
        }

        public void setButtonImage(String buttonImage) {
            this.buttonImage = buttonImage;
        }

        public String getModuleType() {
            return moduleType;
        }

        public void setModuleType(String moduleType) {
            this.moduleType = moduleType;
        }

        public JSONObject getModuleData() {
            return moduleData;
        }

        public void setModuleData(JSONObject moduleData) {
            this.moduleData = moduleData;
        }

        /**
         * Returns "" rather than null when moduleData is null or the property is missing; in the
         * missing case the JSONException is printed and swallowed.
         */
        public String getModuleDataItem(String property) {

            String item = "";

            if(moduleData != null) {
                try {
                    item = moduleData.getString(property);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return item;
        }
    }
}
