/*
 * Routes activity results from this host activity to one plug-in listener, after the platform's
 * own handling.
 */
package com.lt.plugin;

import android.app.Activity;
import android.content.Intent;

/** The host's activity; a plug-in that starts an activity for a result listens here. */
public class PluginActivity extends Activity {

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * One slot: each set call replaces the previous listener, and null clears it.
     */
    private ActivityResultListener activityResultListener;

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a listener the result goes no further.
        if (activityResultListener != null)
            activityResultListener.onActivityResult(requestCode, resultCode, data);
    }
}
