package com.be.commotion;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's media session service, which Robolectric does not have: a controller's
 * transport controls reach the callback of the session the tests host.
 */
@Implements(MediaController.TransportControls.class)
public class MediaSessionHost {

    public static MediaSession session;

    private static MediaSession.Callback callback() {
        Object handler = ReflectionHelpers.getField(session, "mCallback");
        return ReflectionHelpers.getField(handler, "mCallback");
    }

    @Implementation
    protected void play() {
        callback().onPlay();
    }

    @Implementation
    protected void pause() {
        callback().onPause();
    }

    @Implementation
    protected void stop() {
        callback().onStop();
    }

    @Implementation
    protected void prepareFromUri(Uri uri, Bundle extras) {
        callback().onPrepareFromUri(uri, extras);
    }
}
