package com.be.commotion.modules.stream.items;

import android.content.Context;

/**
 * Card class representing a request to delete a stream item
 */
public class StreamItemDelete extends StreamItem {

    /**
     * Carries only the UUID to remove, set by the caller through identifyingUuid.
     */
    public StreamItemDelete(Context context, String rawJson) {
        super(context, rawJson);
    }

}
