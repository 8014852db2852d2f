/*
 * Checks the QQ login and share jobs against the Tencent stub and QQApp, which answers the
 * activity last started for a result from the shared PluginActivity. Login results go into a
 * blocking queue polled for up to 10 seconds, because they are expected on a thread other than the
 * test's. Share results go into a plain list that is read right after answering. The last test
 * removes the QQ meta-data entry and expects both jobs to fail at once, with a toast each.
 */
package com.lt.plugin.qq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.lt.plugin.PluginActivity;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.QQApp;

@RunWith(RobolectricTestRunner.class)
public class QQTest {
    /**
     * A fresh activity, QQApp and QQ for each test, so requests and results never carry over
     * between tests.
     */
    private final PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    private final QQApp qqApp = new QQApp(activity);
    private final QQ qq = new QQ();

    @Test
    public void loginGivesTheUserInfoOrTheCancel() throws Exception {
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        qq.login(activity, (info, error) -> results.add(new Object[]{info, error, Thread.currentThread()}));
        // request() only peeks, so answer() can still take this same request; login is expected to
        // ask for scope all.
        assertEquals("all", qqApp.request().intent.getStringExtra("scope"));
        // Taken before answering: QQApp sends expires_in 7776000 seconds, and expires_time is
        // expected to be the answer time in milliseconds plus 7776000 × 1000, so subtracting that
        // must land between before and now.
        long before = System.currentTimeMillis();
        qqApp.answer(true);
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        // The callback is expected on another thread, which is why the result is polled rather
        // than read at once.
        assertNotEquals(Thread.currentThread(), result[2]);
        JSONObject info = (JSONObject) result[0];
        // The UserInfo stub names the user "QQ " followed by the openid, and QQApp makes each
        // access token start with token.
        assertEquals("QQ " + info.getString("openid"), info.getString("nickname"));
        assertTrue(info.getString("access_token").startsWith("token"));
        long expires = info.getLong("expires_time") - 7776000L * 1000;
        assertTrue(expires >= before && expires <= System.currentTimeMillis());

        qq.login(activity, (info2, error) -> results.add(new Object[]{info2, error}));
        qqApp.answer(false);
        // A cancelled login is expected to give no profile and the text canceled.
        assertArrayEquals(new Object[]{null, "canceled"}, results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void shareReachesQQOrQzoneAndAnswersTrueOrFalse() throws Exception {
        List<Boolean> results = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("title", "Hello");
        qq.share(activity, bundle, false, results::add);
        // toQzone false is expected to send REQUEST_SHARE_TO_QQ, with the bundle's extras copied
        // into the intent.
        assertEquals(Tencent.REQUEST_SHARE_TO_QQ, qqApp.request().requestCode);
        assertEquals("Hello", qqApp.request().intent.getStringExtra("title"));
        qqApp.answer(true);

        qq.share(activity, bundle, true, results::add);
        assertEquals(Tencent.REQUEST_SHARE_TO_QZONE, qqApp.request().requestCode);
        assertEquals("Hello", qqApp.request().intent.getStringExtra("title"));
        qqApp.answer(false);
        // Results come in the order they were answered: OK, then cancelled.
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void withoutQQConfigShareAndLoginFail() {
        // Removes the QQ entry from the app's manifest meta-data, so the configuration the jobs
        // expect is gone.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("QQ");
        List<Object> results = new ArrayList<>();
        qq.share(activity, new Bundle(), false, results::add);
        qq.login(activity, (info, error) -> results.addAll(Arrays.asList(info, error)));
        // Share is expected to give false, and login a null profile and a null error, with no QQ
        // answer needed, and each is expected to show the same toast.
        assertEquals(Arrays.asList(false, null, null), results);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No QQ-connect configuration", ShadowToast.getTextOfLatestToast());
    }
}
