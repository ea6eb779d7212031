/*
 * A dialog that closes itself after a set time: show() starts a background task that sleeps for
 * that long, then dismisses the dialog on the UI thread if it is still showing.
 */
package com.be.commotion.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

public class SplashDialog extends Dialog {

    private AsyncTask<Integer, Void, Void> mSleepTask;
    private int mDisplayTime;

    /**
     * displayTime is in seconds.
     */
    public SplashDialog(Context context, int theme, int displayTime) {
        super(context, theme);
        mDisplayTime = displayTime;
    }

    @Override
    public void show() {
        super.show();
        mSleepTask = new AsyncTask<Integer, Void, Void>() {
            protected Void doInBackground(Integer... time) {
                // Converts seconds to milliseconds, so 2 becomes 2000. An interrupt ends the sleep
                // early, and the dialog is then dismissed sooner.
                final long sleepTime = (long) (time[0] * 1000);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                // The dialog may already have been closed elsewhere, so dismiss is called only
                // while it is showing.
                if (SplashDialog.this.isShowing()) {
                    SplashDialog.this.dismiss();
                }
            }
        };
        mSleepTask.execute(mDisplayTime);
    }
}
