package com.lt.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

public final class Utils {
    /**
     * One Gson for all calls; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    /** Returns null when the text does not parse into the class. */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            // A null json also gives null, without an exception.
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Object o) {
        return gson.toJson(o);
    }

    /** The app's manifest meta-data under the key, as text whatever its type; null when unset. */
    public static String getConfig(Context context, String key) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none.
            Object value = meta == null ? null : meta.get(key);
            // toString turns non-text values into text, so an integer 123 comes back as "123".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /** Starts this app's launcher activity with the uri as its data; a null uri only brings the app forward. */
    public static void openUri(Context context, Uri uri) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app with no launcher activity starts nothing.
        if (intent == null) return;
        // setData returns the same intent, so the uri rides on the launch intent.
        context.startActivity(intent.setData(uri));
    }

    /** Sends the broadcast to this app only. */
    public static void sendBroadcast(Context context, Intent intent) {
        // setPackage changes the caller's intent as well as restricting delivery.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public static ParamBuilder newBuilder(int capacity) {
        return new ParamBuilder(capacity);
    }

    public static final class ParamBuilder {
        private final Map<String, Object> map;

        ParamBuilder(int capacity) {
            // capacity is only the HashMap's starting size, not a limit.
            map = new HashMap<String, Object>(capacity);
        }

        public ParamBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            // This is the builder's own map, so later put calls still change it.
            return map;
        }
    }
}
