/*
 * Holds the stream URI, title and length gathered for one playlist index. The fields start as
 * null, 0 and "", so an index that has Title or Length lines but no File line leaves hasStreamUrl
 * false.
 */
package com.be.commotion.util.pls;

import android.net.Uri;
import android.support.annotation.Nullable;

public class PlaylistEntry {
    private Uri mStreamUri = null;
    private int mStreamLength = 0;
    private String mStreamTitle = "";

    public void setStreamUrl(Uri url) {
        this.mStreamUri = url;
    }
    @Nullable
    public Uri getStreamUrl() {
        return this.mStreamUri;
    }
    public Boolean hasStreamUrl() {
        return this.mStreamUri != null;
    }

    public void setStreamLength(int length) {
        this.mStreamLength = length;
    }
    public int getStreamLength() {
        return this.mStreamLength;
    }

    public void setStreamTitle(String title) {
        this.mStreamTitle = title;
    }
    public String getStreamTitle() {
        return this.mStreamTitle;
    }
}
