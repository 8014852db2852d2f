/*
 * Stand-in for QQ's SDK, which no registry serves: it answers in place of QQ's user-info server,
 * with a profile made for the token.
 */
package com.tencent.connect;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.Map;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (TextUtils.isEmpty(token.getAccessToken())) {
            listener.onError(new UiError(100, "no access token", null));
            return;
        }
        // This answers at once; the real SDK asks QQ's server.
        listener.onComplete(new JSONObject(Map.of("ret", 0, "nickname", "QQ " + token.getOpenId())));
    }
}
