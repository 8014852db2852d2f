/*
 * QQ sharing, to Qzone when toQzone is true, and a login that gives a profile or an error.
 */
package com.lt.plugin;

import android.os.Bundle;

import org.json.JSONObject;

public interface QQPlugin {
    void share(PluginActivity activity, Bundle bundle, boolean toQzone, Callback<Boolean> callback);

    void login(PluginActivity activity, PairCallback<JSONObject, String> callback);
}
