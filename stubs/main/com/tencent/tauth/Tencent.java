/*
 * Stand-in for QQ's SDK, a sign-in and share service that no registry serves: each request starts
 * QQ's activity for a result, and QQ's answer comes back through onActivityResultData.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int REQUEST_LOGIN = 5101;
    public static final int REQUEST_SHARE_TO_QQ = 5102;
    public static final int REQUEST_SHARE_TO_QZONE = 5103;
    /** The extra of QQ's result that holds its JSON answer. */
    public static final String KEY_RESPONSE = "response";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    /**
     * This stub's body is empty; QQ's SDK records here whether the user granted permission.
     */
    public static void setIsPermissionGranted(boolean granted, String model) {
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        start(activity, REQUEST_LOGIN, params);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        start(activity, REQUEST_SHARE_TO_QQ, params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, REQUEST_SHARE_TO_QZONE, params);
    }

    private void start(Activity activity, int requestCode, Bundle params) {
        Intent intent = new Intent().setPackage(QQ_PACKAGE).putExtras(params)
                .putExtra("app_id", token.getAppId());
        activity.startActivityForResult(intent, requestCode);
    }

    /** Answers the listener from QQ's result; false for a result that is not QQ's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode < REQUEST_LOGIN || requestCode > REQUEST_SHARE_TO_QZONE) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject response = new JSONObject(data.getStringExtra(KEY_RESPONSE));
            int ret = response.getInt("ret");
            if (ret == 0) listener.onComplete(response);
            else listener.onError(new UiError(ret, response.optString("msg"), null));
        } catch (Exception e) {
            listener.onError(new UiError(-1, "invalid response", String.valueOf(e)));
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * This stub ignores expiresIn; QQ's SDK also stores the token's expiry.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }
}
