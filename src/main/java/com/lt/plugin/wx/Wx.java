/*
 * Sends WeChat OpenSDK requests for share, login, pay, subscribe message, mini program launch and
 * customer service chat. Every job gets its IWXAPI from getApi, which caches instances by app id,
 * keeps one id registered and records that id in WxEntryActivity.appId. Each job files its
 * callback in WxEntryActivity under a fixed key before calling sendReq; WxEntryActivity.onResp
 * later removes that callback and reports the outcome. All jobs except share first go through
 * getApiOrReport, which reports a missing config or a missing WeChat app with code 100.
 */
package com.lt.plugin.wx;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lt.plugin.IWx;
import com.lt.plugin.PairCallback;
import com.lt.plugin.R;
import com.lt.plugin.Utils;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class Wx implements IWx {
    /**
     * Broadcast action for pay results, e.g. "com.example.app.WX_PAY_RESP". It is set once, from
     * the first non-null context, and read by WxEntryActivity.
     */
    static String wxPayRespAction;
    /**
     * IWXAPI instances by app id; getApi unregisters every cached entry before registering the one
     * it returns.
     */
    private static final Map<String, IWXAPI> apiCache = new HashMap<String, IWXAPI>(2);

    /**
     * With a null context only the cache is consulted and nothing is registered; WxEntryActivity
     * relies on this to reuse an api that is already registered.
     */
    static IWXAPI getApi(Context context, String appId) {
        // Kept so that the failure toast names the id the caller asked for, not the fallback.
        String requestedId = appId;
        // Fall back to the built-in app id when none is given
        if (TextUtils.isEmpty(appId)) appId = "YOUR_WECHAT_APP_ID";
        if (TextUtils.isEmpty(appId)) return null;
        if (context == null) return apiCache.get(appId);
        if (wxPayRespAction == null)
            wxPayRespAction = context.getPackageName() + ".WX_PAY_RESP";
        // Only one app id stays registered at a time
        for (IWXAPI ia : apiCache.values()) ia.unregisterApp();
        // Reuses the cached instance for the id, or creates one from the application context.
        IWXAPI api = apiCache.containsKey(appId)
                ? apiCache.get(appId)
                : WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        // Only a successful registration is cached and published to WxEntryActivity; on failure, a
        // toast naming the requested id is shown and null is returned.
        if (api != null && api.registerApp(appId)) {
            WxEntryActivity.appId = appId;
            apiCache.put(appId, api);
            return api;
        }
        Utils.showToast(context, "微信 " + requestedId + " 注册失败");
        return null;
    }

    @Override
    public String getExtMessage() {
        return WxEntryActivity.extMessage;
    }

    @Override
    public boolean isInstalled(Context context) {
        // Uses the default id, so calling this also registers that id.
        IWXAPI api = getApi(context, null);
        return api != null && api.isWXAppInstalled();
    }

    /**
     * Returns a ready api or null; on null the caller just returns, since the toast and
     * callback(100, message) have already run.
     */
    private IWXAPI getApiOrReport(Context context, String appId, PairCallback<Integer, String> callback) {
        IWXAPI api = getApi(context, appId);
        if (api == null) {
            String noConfig = context.getString(R.string.p_wx_no_config);
            Utils.showToast(context, noConfig);
            if (callback != null) callback.onResult(100, noConfig);
            return null;
        }
        if (!api.isWXAppInstalled()) {
            String notInstalled = context.getString(R.string.p_wx_not_install);
            Utils.showToast(context, notInstalled);
            if (callback != null) callback.onResult(100, notInstalled);
            return null;
        }
        return api;
    }

    @Override
    public void share(ShareParams params, Context context, PairCallback<Integer, String> callback) {
        // Unlike the other jobs, share neither checks that WeChat is installed nor reports to the
        // callback when no API registers.
        IWXAPI api = getApi(context, null);
        if (api == null) return;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // "ltapp" followed by the current time in milliseconds.
        req.transaction = "ltapp" + System.currentTimeMillis();
        // toSession picks a chat; otherwise the share goes to the timeline.
        req.scene = params.toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        WXMediaMessage.IMediaObject mediaObject;
        if (params.content instanceof ShareParams.Text) {
            ShareParams.Text p = (ShareParams.Text) params.content;
            WXTextObject o = new WXTextObject();
            o.text = p.text;
            mediaObject = o;
        } else if (params.content instanceof ShareParams.Webpage) {
            ShareParams.Webpage p = (ShareParams.Webpage) params.content;
            WXWebpageObject o = new WXWebpageObject();
            o.webpageUrl = p.url;
            mediaObject = o;
        } else if (params.content instanceof ShareParams.Image) {
            ShareParams.Image p = (ShareParams.Image) params.content;
            WXImageObject o = new WXImageObject();
            o.imageData = p.data;
            mediaObject = o;
        } else if (params.content instanceof ShareParams.Music) {
            ShareParams.Music p = (ShareParams.Music) params.content;
            WXMusicObject o = new WXMusicObject();
            // The one given URL fills both the normal and the low-band fields.
            o.musicLowBandDataUrl = o.musicDataUrl = p.dataUrl;
            o.musicLowBandUrl = o.musicUrl = p.url;
            o.songAlbumUrl = p.albumUrl;
            o.songLyric = p.lyric;
            mediaObject = o;
        } else if (params.content instanceof ShareParams.Video) {
            ShareParams.Video p = (ShareParams.Video) params.content;
            WXVideoObject o = new WXVideoObject();
            o.videoUrl = o.videoLowBandUrl = p.url;
            mediaObject = o;
        } else if (params.content instanceof ShareParams.MiniProgram) {
            ShareParams.MiniProgram p = (ShareParams.MiniProgram) params.content;
            WXMiniProgramObject o = new WXMiniProgramObject();
            o.webpageUrl = p.link;
            o.miniprogramType = p.miniprogramType;
            o.userName = p.userName;
            o.path = p.path;
            o.withShareTicket = p.withShareTicket;
            // Mini program cards always go to a chat, overriding toSession.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            mediaObject = o;
        } else {
            // Unknown content types send nothing and never call the callback.
            return;
        }
        WXMediaMessage message = new WXMediaMessage(mediaObject);
        req.message = message;
        message.title = params.title;
        message.description = params.description;
        Bitmap thumb = params.thumbBitmap;
        if (thumb != null) message.setThumbImage(thumb);
        // Replaces any share callback still pending; the callback stays filed even when sendReq
        // fails and only a toast is shown.
        WxEntryActivity.putCallback("cb_Share", callback);
        if (!api.sendReq(req))
            Utils.toast(context, R.string.p_wx_send_failed);
    }

    @Override
    public void login(Context context, PairCallback<Integer, String> callback) {
        IWXAPI api = getApiOrReport(context, null, callback);
        if (api == null) return;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The current time in milliseconds serves as the state value.
        req.state = String.valueOf(System.currentTimeMillis());
        WxEntryActivity.putCallback("cb_Login", callback);
        if (!api.sendReq(req))
            Utils.toast(context, R.string.p_wx_send_failed);
    }

    @Override
    public void pay(PayParams params, Context context, PairCallback<Integer, String> callback) {
        // Pay registers the order's own app id rather than the default one, which also unregisters
        // whatever id was registered before.
        IWXAPI api = getApiOrReport(context, params.appId, callback);
        if (api == null) return;
        PayReq payReq = new PayReq();
        payReq.appId = params.appId;
        payReq.partnerId = params.partnerId;
        payReq.prepayId = params.prepayId;
        payReq.nonceStr = params.nonceStr;
        payReq.timeStamp = params.timeStamp;
        payReq.packageValue = params.packageValue;
        payReq.sign = params.sign;
        // Fixed tag on the request; the response side routes pay results by response type, not by
        // this value.
        payReq.extData = "wxPay";
        WxEntryActivity.putCallback("cb_Pay", callback);
        if (!api.sendReq(payReq))
            Utils.toast(context, R.string.p_wx_send_failed);
    }

    @Override
    public void subscribe(SubscribeParams params, Context context, PairCallback<Integer, String> callback) {
        IWXAPI api = getApiOrReport(context, null, callback);
        if (api == null) return;
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.templateID = params.templateId;
        req.scene = params.scene;
        req.reserved = "";
        // Filed under cb_SubscribeMsg, the same key onResp removes for COMMAND_SUBSCRIBE_MESSAGE.
        WxEntryActivity.putCallback("cb_SubscribeMsg", callback);
        if (!api.sendReq(req))
            Utils.toast(context, R.string.p_wx_send_failed);
    }

    @Override
    public void launchMiniProgram(LaunchParams params, Context context, PairCallback<Integer, String> callback) {
        IWXAPI api = getApiOrReport(context, null, callback);
        if (api == null) return;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = params.userName;
        req.path = params.path;
        int pt = params.miniprogramType;
        // Types outside 0..2 fall back to 0; e.g. 5 becomes 0, while 2 is kept.
        if (pt < 0 || pt > 2) pt = 0;
        req.miniprogramType = pt;
        WxEntryActivity.putCallback("cb_LaunchMiniProgram", callback);
        if (!api.sendReq(req))
            Utils.toast(context, R.string.p_wx_send_failed);
    }

    @Override
    public void openCustomerService(CustomerServiceChat chat, Context context, PairCallback<Integer, String> callback) {
        IWXAPI api = getApiOrReport(context, null, callback);
        if (api == null) return;
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = chat.corpId;
        req.url = chat.url;
        // As with the other jobs, a failed sendReq only toasts and leaves this callback pending.
        WxEntryActivity.putCallback("cb_OpenCustomerServiceChat", callback);
        if (!api.sendReq(req))
            Utils.toast(context, R.string.p_wx_send_failed);
    }
}
