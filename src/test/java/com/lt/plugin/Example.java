/*
 * Runs every plug-in job in one test, printing what each hands back instead of asserting it. The
 * calls must keep their order: each Wx call is followed at once by weChat.answer(0), which answers
 * the request just sent. The pay broadcast and the started activity are read right after the
 * answers that produce them. QQ login is awaited on a latch because QQTest expects its callback on
 * another thread; QQ share needs no wait, since QQTest reads its result straight after answering.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.lt.plugin.applist.AppList;
import com.lt.plugin.qq.QQ;
import com.lt.plugin.wx.Wx;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.QQApp;
import phone.WeChatApp;

/**
 * The host's part, with Robolectric as Android: opens PluginActivity, puts WeChat and QQ on the
 * phone, calls each plug-in job once and prints what each hands back.
 * Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can start activities
        // for results as the QQ calls need.
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        WeChatApp weChat = new WeChatApp();
        // QQApp wraps this same activity's shadow, so it sees the QQ requests started from it.
        QQApp qqApp = new QQApp(activity);
        // A system-flagged package makes the two appList calls differ: com.android.settings
        // appears with include_system true and is left out with false.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        settings.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(activity.getPackageManager()).installPackage(settings);

        AppList appList = new AppList();
        // AppListTest reads the reply right after this call returns, so both lines print before
        // the WeChat part begins.
        appList.appList(new JSONObject("{\"include_system\":true}"), activity, r -> System.out.println("appList with system apps: " + r));
        appList.appList(new JSONObject("{\"include_system\":false}"), activity, r -> System.out.println("appList without: " + r));

        Wx wx = new Wx();
        wx.login(activity, print("wx.login"));
        // Answers the login just requested; each answer must come before the next job is started.
        weChat.answer(0);
        IWx.ShareParams share = new IWx.ShareParams();
        share.title = "Hello";
        share.toSession = true;
        IWx.ShareParams.Text text = new IWx.ShareParams.Text();
        text.text = "Hello from the host";
        share.content = text;
        wx.share(share, activity, print("wx.share"));
        weChat.answer(0);
        IWx.PayParams pay = new IWx.PayParams();
        pay.appId = "wx_pay_app";
        pay.partnerId = "partner-1";
        pay.prepayId = "prepay-1";
        pay.nonceStr = "nonce-1";
        pay.timeStamp = "1765500000";
        pay.packageValue = "Sign=WXPay";
        pay.sign = "sign-1";
        wx.pay(pay, activity, print("wx.pay"));
        weChat.answer(0);
        // The pay answer also sends a broadcast, so the newest one is read; WxTest expects it to
        // carry k_SUCCESS true and the pay JSON as k_MESSAGE.
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent paid = broadcasts.get(broadcasts.size() - 1);
        System.out.println("broadcast " + paid.getAction() + ": k_SUCCESS=" + paid.getBooleanExtra("k_SUCCESS", false)
                + ", k_MESSAGE=" + paid.getStringExtra("k_MESSAGE"));
        IWx.SubscribeParams subscribe = new IWx.SubscribeParams();
        subscribe.templateId = "template-1";
        subscribe.scene = 1;
        wx.subscribe(subscribe, activity, print("wx.subscribe"));
        weChat.answer(0);
        IWx.LaunchParams launch = new IWx.LaunchParams();
        launch.userName = "gh_mini";
        launch.path = "pages/index";
        wx.launchMiniProgram(launch, activity, print("wx.launchMiniProgram"));
        weChat.answer(0);
        IWx.CustomerServiceChat chat = new IWx.CustomerServiceChat();
        chat.corpId = "corp-1";
        chat.url = "https://work.example.com/kf";
        wx.openCustomerService(chat, activity, print("wx.openCustomerService"));
        weChat.answer(0);
        // Acts as WeChat opening the app with a message; WxTest expects this to start
        // PluginActivity with the link as data and getExtMessage to return it.
        weChat.showMessage("https://example.com/news/1");
        System.out.println("message from WeChat: " + wx.getExtMessage() + ", opens "
                + shadowOf(activity.getApplication()).getNextStartedActivity().getData());

        QQ qq = new QQ();
        // The login callback comes on another thread, so the test waits on this latch, for at most
        // 10 seconds, before sharing.
        CountDownLatch loggedIn = new CountDownLatch(1);
        qq.login(activity, (info, error) -> {
            System.out.println("qq.login: " + info + ", " + error);
            loggedIn.countDown();
        });
        // Answers the login request OK with ret 0, an openid, an access token and expires_in.
        qqApp.answer(true);
        loggedIn.await(10, TimeUnit.SECONDS);
        Bundle bundle = new Bundle();
        bundle.putString("title", "Hello");
        // toQzone false sends the bundle as a REQUEST_SHARE_TO_QQ request.
        qq.share(activity, bundle, false, ok -> System.out.println("qq.share: " + ok));
        qqApp.answer(true);
    }

    /**
     * Builds a callback that labels each printed code and message with the job's name.
     */
    private static PairCallback<Integer, String> print(String job) {
        return (code, msg) -> System.out.println(job + ": " + code + ", " + msg);
    }
}
