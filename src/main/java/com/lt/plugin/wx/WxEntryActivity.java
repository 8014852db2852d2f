/*
 * Receives WeChat's callbacks and routes them to the requests that Wx started. Wx files each
 * pending callback here under a per-job key and sets appId when an api registers. onCreate and
 * onNewIntent hand the incoming Intent to that api, which calls onReq for messages opened from
 * WeChat and onResp for results of share, login, pay, subscribe, mini program and customer service
 * requests. onResp removes the matching callback so that each fires at most once, and the activity
 * finishes after either handler.
 */
package com.lt.plugin.wx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.lt.plugin.PairCallback;
import com.lt.plugin.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class WxEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * messageExt of the last message opened from WeChat, read back through Wx.getExtMessage.
     */
    static String extMessage;
    /**
     * The id most recently registered by Wx.getApi.
     */
    static String appId;
    /**
     * Keyed by the cb_ names Wx uses; each kind holds at most one pending callback.
     */
    private static final Map<String, PairCallback<Integer, String>> pendingCallbacks = new HashMap<String, PairCallback<Integer, String>>(2);

    /**
     * A null value clears the key instead of storing null.
     */
    static void putCallback(String key, PairCallback<Integer, String> value) {
        if (value == null) pendingCallbacks.remove(key);
        else pendingCallbacks.put(key, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the registered instance without re-registering it; only when none is cached does
        // it register, with this activity as the context.
        IWXAPI api = Wx.getApi(null, appId);
        if (api == null) api = Wx.getApi(this, appId);
        if (api != null) api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent so that getIntent returns the newest one.
        setIntent(intent);
        IWXAPI api = Wx.getApi(null, appId);
        if (api == null) api = Wx.getApi(this, appId);
        if (api != null) api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX
                && baseReq instanceof ShowMessageFromWX.Req) {
            WXMediaMessage message = ((ShowMessageFromWX.Req) baseReq).message;
            if (message != null) {
                Uri uri = null;
                // The assignment stores messageExt even when it is not a web URL; only an http or
                // https value becomes the Uri, otherwise null is passed to openUri.
                if (!TextUtils.isEmpty(extMessage = message.messageExt)
                        && (URLUtil.isHttpsUrl(extMessage) || URLUtil.isHttpUrl(extMessage)))
                    uri = Uri.parse(extMessage);
                Utils.openUri(this, uri);
            }
        }
        // Finishes for every request type, whether handled or not.
        finish();
    }

    @Override
    public synchronized void onResp(BaseResp baseResp) {
        PairCallback<Integer, String> callback = null;
        int code = 100;
        String msg = null;
        int type = baseResp.getType();
        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            callback = pendingCallbacks.remove("cb_Login");
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            boolean ok = resp.errCode == 0;
            code = ok ? 0 : 100;
            // On success the message is the auth code; on failure it is errStr, with code 100.
            msg = ok ? resp.code : resp.errStr;
        } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            callback = pendingCallbacks.remove("cb_Share");
            // Share reports 0 or 1 and never a message.
            code = baseResp.errCode == 0 ? 0 : 1;
        } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            callback = pendingCallbacks.remove("cb_Pay");
            boolean success = baseResp.errCode == 0;
            code = success ? 0 : 1;
            // Pay results go out both as a broadcast and to the callback. The broadcast carries
            // k_SUCCESS and, in k_MESSAGE, errCode and errStr as JSON; the callback gets the same
            // message. E.g. errCode -2 gives code 1 and success false.
            Intent intent = new Intent(Wx.wxPayRespAction);
            intent.putExtra("k_SUCCESS", success);
            Utils.ParamBuilder params = Utils.newBuilder(2);
            params.put("errCode", baseResp.errCode);
            params.put("errStr", baseResp.errStr);
            msg = Utils.toJson(params.build());
            intent.putExtra("k_MESSAGE", msg);
            Utils.sendBroadcast(this, intent);
        } else if (type == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            // Subscribe message response
            callback = pendingCallbacks.remove("cb_SubscribeMsg");
            boolean ok = baseResp.errCode == 0;
            code = ok ? 0 : 1;
            if (ok) {
                try {
                    SubscribeMessage.Resp resp = (SubscribeMessage.Resp) baseResp;
                    // A zero errCode still fails unless action is "confirm"; in that case the
                    // action text becomes the message.
                    if (!"confirm".equals(resp.action)) {
                        code = 1;
                        msg = resp.action;
                    } else {
                        JSONObject json = new JSONObject();
                        json.put("openid", resp.openId);
                        json.put("template_id", resp.templateID);
                        json.put("scene", resp.scene);
                        msg = json.toString();
                    }
                } catch (Exception e) {
                    // A failed cast or put reports code 1 with "invalid resp".
                    code = 1;
                    e.printStackTrace();
                    msg = "invalid resp";
                }
            } else msg = "errCode: " + baseResp.errCode + ", errStr: " + baseResp.errStr;
        } else if (type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // Launch mini program response
            callback = pendingCallbacks.remove("cb_LaunchMiniProgram");
            boolean ok = baseResp.errCode == 0;
            code = ok ? 0 : 1;
            if (ok) {
                try {
                    WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
                    JSONObject json = new JSONObject();
                    // On success the message is JSON holding ext_msg and open_id.
                    json.put("ext_msg", resp.extMsg);
                    json.put("open_id", resp.openId);
                    msg = json.toString();
                } catch (Exception e) {
                    code = 1;
                    e.printStackTrace();
                    msg = "invalid resp";
                }
            } else msg = "errCode: " + baseResp.errCode + ", errStr: " + baseResp.errStr;
        } else if (type == ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT) {
            // Customer service chat response
            callback = pendingCallbacks.remove("cb_OpenCustomerServiceChat");
            WXOpenCustomerServiceChat.Resp resp = (WXOpenCustomerServiceChat.Resp) baseResp;
            boolean ok = resp.errCode == 0;
            // As with login, failure uses code 100 here; success sends an empty message.
            code = ok ? 0 : 100;
            msg = ok ? "" : resp.errStr;
        }
        // The callback has already been removed from the map, so a repeated response reaches no
        // one.
        if (callback != null) callback.onResult(code, msg);
        finish();
    }
}
