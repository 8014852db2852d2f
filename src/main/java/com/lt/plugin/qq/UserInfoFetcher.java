/*
 * Loads the user's profile after a QQ login on a background thread and returns it together with
 * the login credentials. run copies the openid and access token from the login response into the
 * shared Tencent instance, then asks UserInfo for the profile. InfoListener adds the credentials
 * and an absolute expiry to the profile JSON and passes it to the login callback.
 */
package com.lt.plugin.qq;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class UserInfoFetcher extends Thread {
    final QQListener listener;
    final Object response;

    UserInfoFetcher(QQListener listener, Object response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        // The login response must be a JSONObject; any other type throws here.
        final JSONObject resp = (JSONObject) response;
        listener.qq.tencent.setOpenId(resp.optString("openid"));
        listener.qq.tencent.setAccessToken(resp.optString("access_token"), resp.optString("expires_in"));
        UserInfo info = new UserInfo(listener.activity, listener.qq.tencent.getQQToken());
        info.getUserInfo(new InfoListener(this, resp));
    }

    static final class InfoListener implements IUiListener {
        final UserInfoFetcher fetcher;
        final JSONObject resp;

        InfoListener(UserInfoFetcher fetcher, JSONObject resp) {
            this.fetcher = fetcher;
            this.resp = resp;
        }

        @Override
        public void onComplete(Object o) {
            if (fetcher.listener.callback != null) {
                try {
                    JSONObject userInfo = (JSONObject) o;
                    userInfo.put("openid", resp.optString("openid"));
                    userInfo.put("access_token", resp.optString("access_token"));
                    // expires_in is in seconds; e.g. "7200" becomes 7,200,000 ms added to the
                    // current time, giving an absolute expiry in epoch milliseconds.
                    userInfo.put("expires_time", resp.optLong("expires_in") * 1000L + System.currentTimeMillis());
                    fetcher.listener.callback.onResult(userInfo, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (fetcher.listener.callback != null)
                fetcher.listener.callback.onResult(null, uiError != null ? uiError.errorMessage : "No user info");
        }

        @Override
        public void onCancel() {
            // Cancel and warning both report the fallback message "No user info".
            onError(null);
        }

        @Override
        public void onWarning(int code) {
            onError(null);
        }
    }
}
