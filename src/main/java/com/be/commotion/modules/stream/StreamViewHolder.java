/*
 * Base holder sharing the context, bound position, current item and an optional time label;
 * subclasses override setContent, which does nothing here.
 */
package com.be.commotion.modules.stream;

import android.content.Context;
import android.widget.TextView;

import com.be.commotion.modules.stream.items.StreamItem;

public class StreamViewHolder {
    public Context context;
    public int position;
    StreamItem streamItem;
    public TextView timeAgo;

    public StreamViewHolder(Context context) {
        this.context = context;
    }

    public void setContent(StreamItem item) {

    }
}
