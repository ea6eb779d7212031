/*
 * Handles instance ID token refresh callbacks by deferring entirely to the base service.
 */
package com.be.commotion.service;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GoogleIdListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
