/*
 * Wraps the Tencent QQ SDK for sharing and login from a PluginActivity. A single Tencent instance
 * is created lazily from the "QQ" app config and reused by both calls. Before starting its SDK
 * flow, each call installs a one-shot activity-result listener on the activity, so the result
 * Intent returned to the activity is forwarded to Tencent.onActivityResultData and then delivered
 * to that flow's IUiListener. Share reports a Boolean; login hands its result to QQListener, which
 * then fetches user info.
 */
package com.lt.plugin.qq;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lt.plugin.Callback;
import com.lt.plugin.PairCallback;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.QQPlugin;
import com.lt.plugin.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQ implements QQPlugin {
    /**
     * Null until initTencent succeeds; it is package-visible so that UserInfoFetcher can set the
     * login token on it.
     */
    Tencent tencent = null;

    /**
     * Returns true when an instance already exists or one was created; returns false when no "QQ"
     * config is present, leaving tencent null.
     */
    private boolean initTencent(Context context) {
        if (tencent != null) return true;
        String appId = Utils.getConfig(context, "QQ");
        if (TextUtils.isEmpty(appId)) return false;
        // The third argument is the package name plus ".xym_pf", e.g. "com.example.app.xym_pf".
        tencent = Tencent.createInstance(appId, context.getApplicationContext(), context.getPackageName() + ".xym_pf");
        Tencent.setIsPermissionGranted(true, Build.MODEL);
        return tencent != null;
    }

    @Override
    public void share(final PluginActivity activity, Bundle bundle, boolean toQzone, final Callback<Boolean> callback) {
        // With no config, the callback gets false right away and no listener is installed.
        if (!initTencent(activity)) {
            Utils.showToast(activity, "No QQ-connect configuration");
            if (callback != null) callback.onResult(false);
            return;
        }
        final IUiListener listener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                notifyResult(true);
            }

            @Override
            public void onError(UiError e) {
                if (e != null) Utils.showToast(activity, e.errorCode + ": " + e.errorDetail);
                notifyResult(false);
            }

            @Override
            public void onCancel() {
                notifyResult(false);
            }

            @Override
            public void onWarning(int code) {
            }

            // The callback is optional; every outcome except onWarning reports through here.
            private void notifyResult(boolean success) {
                if (callback != null) callback.onResult(success);
            }
        };
        activity.setActivityResultListener(new PluginActivity.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // The listener clears itself before forwarding, so only the first result reaches
                // this share flow.
                activity.setActivityResultListener(null);
                Tencent.onActivityResultData(requestCode, resultCode, data, listener);
            }
        });
        if (toQzone)
            tencent.shareToQzone(activity, bundle, listener);
        else
            tencent.shareToQQ(activity, bundle, listener);
    }

    @Override
    public void login(final PluginActivity activity, PairCallback<JSONObject, String> callback) {
        if (!initTencent(activity)) {
            Utils.showToast(activity, "No QQ-connect configuration");
            // A missing config reports null for both the user JSON and the message.
            if (callback != null) callback.onResult(null, null);
            return;
        }
        final IUiListener listener = new QQListener(this, activity, callback);
        activity.setActivityResultListener(new PluginActivity.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Tencent.onActivityResultData(requestCode, resultCode, data, listener);
                // Here the listener is cleared after forwarding instead; either way it handles
                // exactly one result.
                activity.setActivityResultListener(null);
            }
        });
        tencent.login(activity, "all", listener);
    }
}
