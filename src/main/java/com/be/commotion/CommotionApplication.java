/*
 * Application subclass whose constructor and attachBaseContext only call through to the
 * framework's implementations.
 */
package com.be.commotion;

import android.app.Application;
import android.content.Context;

public class CommotionApplication extends Application {

    public CommotionApplication(){
        super();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
