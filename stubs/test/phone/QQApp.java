/*
 * Stand-in for QQ on the phone, a host program that is not rebuilt: it answers the QQ activity
 * that the app started last, through Robolectric, as QQ does.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class QQApp {
    private final ShadowActivity activity;

    public QQApp(Activity activity) {
        this.activity = shadowOf(activity);
    }

    /** The QQ activity that the app started last, with its request code. */
    public ShadowActivity.IntentForResult request() {
        return activity.peekNextStartedActivityForResult();
    }

    /** Answers the last request: with OK and QQ's JSON result, or as cancelled. */
    public void answer(boolean ok) throws JSONException {
        ShadowActivity.IntentForResult sent = activity.getNextStartedActivityForResult();
        if (!ok) {
            activity.receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        JSONObject response = new JSONObject().put("ret", 0);
        if (sent.requestCode == Tencent.REQUEST_LOGIN)
            response.put("openid", "openid" + System.nanoTime())
                    .put("access_token", "token" + System.nanoTime())
                    .put("expires_in", 7776000);
        activity.receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_RESPONSE, response.toString()));
    }
}
