/*
 * Drives each IWx job through WeChatApp, which plays WeChat on the phone. Creating one is what
 * makes WeChat count as installed; request() gives the bundle WeChat received, and answer()
 * replies with an error code. The shared callback only stores the latest code and message. Every
 * check reads them right after answer() returns, so these tests expect answers to arrive before it
 * returns. The expected mapping is 0 to code 0, -2 or a subscribe action of cancel to code 1, and
 * a failed or impossible login to code 100.
 */
package com.lt.plugin.wx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.lt.plugin.IWx;
import com.lt.plugin.PairCallback;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WxTest {
    /**
     * A new application for each test, so broadcasts and started activities from earlier tests are
     * not seen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Wx wx = new Wx();
    /**
     * Written by the callback on each answer; a later answer overwrites the earlier values.
     */
    private Integer code;
    private String msg;
    private final PairCallback<Integer, String> callback = (c, m) -> {
        code = c;
        msg = m;
    };

    /**
     * Runs before every test and expects a static Map field named apiCache on Wx; without it,
     * getDeclaredField throws and each test fails.
     */
    @Before
    public void forgetLastTestsApi() throws Exception {
        // Each test has a new application, so the API cached with the last one goes.
        Field cache = Wx.class.getDeclaredField("apiCache");
        // Lets the test read the field whatever its declared access.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void isInstalledOnceWeChatIs() {
        // No WeChatApp has been created yet, so WeChat is expected to be absent.
        assertFalse(wx.isInstalled(app));
        new WeChatApp();
        assertTrue(wx.isInstalled(app));
    }

    @Test
    public void loginGivesTheCodeOrTheRefusal() {
        WeChatApp weChat = new WeChatApp();
        wx.login(app, callback);
        // The request bundle is read back as a SendAuth.Req; login is expected to ask for scope
        // snsapi_userinfo.
        assertEquals("snsapi_userinfo", new SendAuth.Req(weChat.request()).scope);
        weChat.answer(0);
        assertEquals(0, (int) code);
        assertTrue(msg.startsWith("code"));

        wx.login(app, callback);
        // Answering -4 is expected to give code 100 and the text error -4.
        weChat.answer(-4);
        assertEquals(100, (int) code);
        assertEquals("error -4", msg);
    }

    @Test
    public void shareSendsContentToTheSceneAsked() {
        WeChatApp weChat = new WeChatApp();
        IWx.ShareParams params = new IWx.ShareParams();
        params.title = "Title";
        params.description = "About";
        params.toSession = true;
        IWx.ShareParams.Text text = new IWx.ShareParams.Text();
        text.text = "Hello";
        params.content = text;
        wx.share(params, app, callback);
        // Reads the message request back to check its scene, title, description and text object.
        SendMessageToWX.Req req = new SendMessageToWX.Req(weChat.request());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Title", req.message.title);
        assertEquals("About", req.message.description);
        assertEquals("Hello", ((WXTextObject) req.message.mediaObject).text);
        weChat.answer(0);
        assertEquals(0, (int) code);

        params.toSession = false;
        IWx.ShareParams.Webpage page = new IWx.ShareParams.Webpage();
        page.url = "https://example.com/";
        params.content = page;
        wx.share(params, app, callback);
        req = new SendMessageToWX.Req(weChat.request());
        // toSession false is expected to pick the timeline scene.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.com/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Answering -2 is expected to give code 1.
        weChat.answer(-2);
        assertEquals(1, (int) code);
    }

    @Test
    public void payAnswersTheCallbackAndTheBroadcast() throws Exception {
        WeChatApp weChat = new WeChatApp();
        IWx.PayParams params = new IWx.PayParams();
        params.appId = "wxpay";
        params.partnerId = "partner";
        params.prepayId = "prepay";
        params.nonceStr = "nonce";
        params.timeStamp = "1700000000";
        params.packageValue = "Sign=WXPay";
        params.sign = "signed";
        wx.pay(params, app, callback);
        PayReq req = new PayReq();
        // PayReq.fromBundle reads the pay fields back, and each must match the params one for one.
        req.fromBundle(weChat.request());
        assertArrayEquals(new String[]{"wxpay", "partner", "prepay", "nonce", "1700000000", "Sign=WXPay", "signed"},
                new String[]{req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign});
        weChat.answer(0);
        assertEquals(0, (int) code);
        // On success the message is JSON holding errCode and errStr, and the broadcast carries the
        // same text as k_MESSAGE.
        JSONObject json = new JSONObject(msg);
        assertEquals(0, json.getInt("errCode"));
        assertEquals("", json.getString("errStr"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        // The newest broadcast is the pay one, its action being the package name followed by
        // .WX_PAY_RESP.
        assertEquals(app.getPackageName() + ".WX_PAY_RESP", broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("k_SUCCESS", false));
        assertEquals(msg, broadcast.getStringExtra("k_MESSAGE"));
    }

    @Test
    public void subscribeConfirmsOrGivesTheAction() throws Exception {
        WeChatApp weChat = new WeChatApp();
        IWx.SubscribeParams params = new IWx.SubscribeParams();
        params.templateId = "template";
        params.scene = 7;
        wx.subscribe(params, app, callback);
        // The request carries its values as a string array, with scene 7 as the text "7" at index
        // 2 and the template id at index 3.
        String[] args = weChat.request().getStringArray("args");
        assertEquals("7", args[2]);
        assertEquals("template", args[3]);
        weChat.answer(0);
        assertEquals(0, (int) code);
        JSONObject json = new JSONObject(msg);
        // The success JSON is expected to echo template_id and scene and to include an openid.
        assertEquals("template", json.getString("template_id"));
        assertEquals(7, json.getInt("scene"));
        assertTrue(json.has("openid"));

        // Setting WeChatApp's action to cancel makes the same request come back as code 1 with the
        // message cancel.
        weChat.action = "cancel";
        wx.subscribe(params, app, callback);
        weChat.answer(0);
        assertEquals(1, (int) code);
        assertEquals("cancel", msg);
    }

    @Test
    public void launchMiniProgramSendsAKnownType() throws Exception {
        WeChatApp weChat = new WeChatApp();
        IWx.LaunchParams params = new IWx.LaunchParams();
        params.userName = "gh_mini";
        params.path = "pages/index";
        // A type WeChat does not know, such as 5, is expected to be sent as 0.
        params.miniprogramType = 5;
        wx.launchMiniProgram(params, app, callback);
        // subList(1, 4) takes args 1 to 3: user name, path and type as text.
        assertArrayEquals(new String[]{"gh_mini", "pages/index", "0"},
                List.of(weChat.request().getStringArray("args")).subList(1, 4).toArray());
        weChat.answer(0);
        assertEquals(0, (int) code);
        JSONObject json = new JSONObject(msg);
        // The success JSON is expected to hold ext_msg and open_id keys.
        assertTrue(json.has("ext_msg"));
        assertTrue(json.has("open_id"));
    }

    @Test
    public void openCustomerServiceSendsCorpAndUrl() {
        WeChatApp weChat = new WeChatApp();
        IWx.CustomerServiceChat chat = new IWx.CustomerServiceChat();
        chat.corpId = "corp";
        chat.url = "https://work.example.com/kf";
        wx.openCustomerService(chat, app, callback);
        String[] args = weChat.request().getStringArray("args");
        // Index 1 holds the corp id and index 2 the url; success is expected to give code 0 with
        // an empty message.
        assertEquals("corp", args[1]);
        assertEquals("https://work.example.com/kf", args[2]);
        weChat.answer(0);
        assertEquals(0, (int) code);
        assertEquals("", msg);
    }

    @Test
    public void messageFromWeChatOpensItsLink() {
        new WeChatApp().showMessage("https://example.com/news");
        // Takes the activity that WeChat's message started, expected to be PluginActivity with the
        // link as its data.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.parse("https://example.com/news"), opened.getData());
        assertEquals("https://example.com/news", wx.getExtMessage());
    }

    @Test
    public void loginWithoutWeChatReportsIt() {
        // No WeChatApp here, so login is expected to fail at once with code 100 and the
        // not-installed string, which is also shown as a toast.
        wx.login(app, callback);
        assertEquals(100, (int) code);
        assertEquals(app.getString(R.string.p_wx_not_install), msg);
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
    }
}
