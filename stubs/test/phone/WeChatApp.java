/*
 * Stand-in for WeChat on the phone, a host program that is not rebuilt. It installs package
 * com.tencent.mm, records each request that WeChat's SDK sends (an activity started in WeChat or a
 * query to WeChat's content provider) and answers the last one as WeChat does: it starts the app's
 * entry activity with the matching response (a subscribe response travels in a message).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lt.plugin.wxapi.WXEntryActivity;
import com.lt.plugin.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    /** The command type that each path of WeChat's content provider stands for. */
    private static final Map<String, Integer> QUERY_COMMANDS = Map.of(
            "openTypeWebview", ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE,
            "launchWXMiniprogram", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM,
            "openCustomerServiceChat", ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT);

    /** The action that the answer to a subscribe request carries. */
    public String action = "confirm";
    private final Application app = RuntimeEnvironment.getApplication();
    private Bundle request;

    /** Installs WeChat on the phone. */
    public WeChatApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntry");
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider").weChat = this;
    }

    /**
     * The last request sent to WeChat: the extras of an activity started in WeChat, or, for a
     * query, its command type and its arguments under "args".
     */
    public Bundle request() {
        for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; )
            if (sent.hasExtra("_wxapi_command_type")) request = sent.getExtras();
        return request;
    }

    /** Answers the last request with the error code given. */
    public void answer(int errCode) {
        // Unlike WeChat, which answers only after the user acts on its screen, this stub answers
        // at once with whatever error code the test gives.
        Bundle req = request();
        String[] args = req.getStringArray("args");
        Class<? extends Activity> entry = WXEntryActivity.class;
        BaseResp resp;
        switch (req.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = "code" + System.nanoTime();
                auth.state = new SendAuth.Req(req).state;
                resp = auth;
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayReq payReq = new PayReq();
                payReq.fromBundle(req);
                PayResp pay = new PayResp();
                pay.prepayId = payReq.prepayId;
                pay.extData = payReq.extData;
                resp = pay;
                entry = WXPayEntryActivity.class;
                break;
            case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
                // WeChat answers a subscribe request with a message that holds the response.
                showMessage(new Uri.Builder().scheme("weixin").authority("subscribe")
                        .appendQueryParameter("wx_internal_resptype", "subscribemessage")
                        .appendQueryParameter("ret", String.valueOf(errCode))
                        .appendQueryParameter("openid", "openid-" + ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE)
                        .appendQueryParameter("template_id", args[3])
                        .appendQueryParameter("scene", args[2])
                        .appendQueryParameter("action", action).toString());
                return;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WXLaunchMiniProgram.Resp launch = new WXLaunchMiniProgram.Resp();
                launch.extMsg = "opened " + args[1] + " at " + args[2];
                resp = launch;
                break;
            default:
                resp = new WXOpenCustomerServiceChat.Resp();
        }
        resp.errCode = errCode;
        resp.errStr = errCode == 0 ? "" : "error " + errCode;
        resp.openId = "openid-" + req.getInt("_wxapi_command_type");
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        start(entry, extras);
    }

    /** Sends the app a message from WeChat with the messageExt given. */
    public void showMessage(String messageExt) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(new WXTextObject("message"));
        req.message.messageExt = messageExt;
        Bundle extras = new Bundle();
        req.toBundle(extras);
        start(WXEntryActivity.class, extras);
    }

    private void start(Class<? extends Activity> entry, Bundle extras) {
        String content = "weixin";
        int sdkVersion = 0x28000000;
        Intent intent = new Intent().putExtras(extras)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum", a.a(content, sdkVersion, PACKAGE))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(entry, intent).create();
    }

    public static class Provider extends ContentProvider {
        WeChatApp weChat;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            weChat.request = new Bundle();
            weChat.request.putInt("_wxapi_command_type", QUERY_COMMANDS.get(uri.getLastPathSegment()));
            weChat.request.putStringArray("args", args);
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
