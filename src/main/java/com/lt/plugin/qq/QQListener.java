/*
 * Receives the QQ login outcome. Success starts a UserInfoFetcher thread with the raw response,
 * while error, cancel and warning each report a null result with a message to the optional
 * callback.
 */
package com.lt.plugin.qq;

import com.lt.plugin.PairCallback;
import com.lt.plugin.PluginActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class QQListener implements IUiListener {
    final QQ qq;
    final PluginActivity activity;
    final PairCallback<JSONObject, String> callback;

    QQListener(QQ qq, PluginActivity activity, PairCallback<JSONObject, String> callback) {
        this.qq = qq;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onComplete(Object response) {
        // The fetch runs off the calling thread; the callback fires later, from the user-info
        // listener.
        new UserInfoFetcher(this, response).start();
    }

    @Override
    public void onError(UiError uiError) {
        // A null UiError falls back to the message "error".
        if (callback != null)
            callback.onResult(null, uiError != null ? uiError.errorMessage : "error");
    }

    @Override
    public void onCancel() {
        if (callback != null)
            callback.onResult(null, "canceled");
    }

    @Override
    public void onWarning(int code) {
        if (callback != null)
            callback.onResult(null, "warning " + code);
    }
}
