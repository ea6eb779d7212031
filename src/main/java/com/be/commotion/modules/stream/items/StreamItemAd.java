/*
 * Builds an advertisement card from a stream message. The text, title, click URL, ad id and image
 * come from the nested "detail" object, while the timestamp and stream uuid come from the root.
 * The image bitmap is fetched before the method returns. Any failure is swallowed, so the caller
 * always gets an item, possibly with only its constructor defaults set.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;

import com.be.commotion.util.HttpClientHelper;

import org.json.JSONObject;

/**
 * Card class representing advertisements displayed in the stream
 */
public class StreamItemAd extends StreamItem {

    public String adUrl;
    public String adUuid;

    public StreamItemAd(Context context, String rawJson) {
        super(context, rawJson);
    }

    public static StreamItemAd createFromJsonObject(JSONObject message, Context context) {
        StreamItemAd item = new StreamItemAd(context, message.toString());

        try {
            // getJSONObject throws when "detail" is absent or not an object, so the catch leaves
            // every field below unset.
            JSONObject detail = message.getJSONObject("detail");
            item.text = detail.optString("text");
            item.caption = detail.optString("title");
            item.setDateFromTimestamp(message.optLong("timestamp"));
            item.identifyingUuid = StreamItemAd.getItemIdFromJson(message);
            item.adUrl = detail.optString("url");
            item.adUuid = detail.optString("aduuid");
            item.streamUuid = message.optString("streamuuid");

            item.image = HttpClientHelper.downloadImage(detail.optString("image"));

        } catch (Exception e) {

        }

        return item;
    }

    public static String getItemIdFromJson(JSONObject message) {
        // Returns an empty string, not null, when "streamuuid" is missing.
        return message.optString("streamuuid");
    }
}
