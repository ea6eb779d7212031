/*
 * Builds a nugget card whose text is the "msg" string inside "detail". The timestamp and id come
 * from the root "streamuuid". Failures are logged and the partly filled item is still returned.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Card class used for nugget stream
 */
public class StreamItemNugget extends StreamItem {

    public StreamItemNugget(Context context, String rawJson) {
        super(context, rawJson);
    }

    public static StreamItemNugget createFromJsonObject(JSONObject message, Context context) {
        StreamItemNugget item = new StreamItemNugget(context, message.toString());

        try {
            // Runs before any field is set, so a missing "detail" leaves the item with only
            // rawJson and the constructor defaults.
            JSONObject detail = message.getJSONObject("detail");
            item.setDateFromTimestamp(message.optLong("timestamp"));
            item.identifyingUuid = StreamItemNugget.getItemIdFromJson(message);

            item.text = detail.optString("msg");

        } catch (Exception e) {
            Log.e("CommotionV2", "Non-fatal error", e);
        }

        return item;

    }

    public static String getItemIdFromJson(JSONObject message) {
        // Returns an empty string, not null, when "streamuuid" is missing.
        return message.optString("streamuuid");
    }

}
