/*
 * Declares the WeChat jobs a host can call: an installed check, share, login, pay, subscription,
 * mini-program launch and customer-service chat. It also declares getExtMessage, which WxTest
 * expects to give the link of a message WeChat opened the app with. Each job that takes a
 * PairCallback answers through it with an integer code and a text message; WxTest expects code 0
 * on success. The nested classes carry each job's inputs as plain public fields.
 */
package com.lt.plugin;

import android.content.Context;
import android.graphics.Bitmap;

public interface IWx {
    String getExtMessage();

    boolean isInstalled(Context context);

    void share(ShareParams params, Context context, PairCallback<Integer, String> callback);

    void login(Context context, PairCallback<Integer, String> callback);

    void pay(PayParams params, Context context, PairCallback<Integer, String> callback);

    void subscribe(SubscribeParams params, Context context, PairCallback<Integer, String> callback);

    void launchMiniProgram(LaunchParams params, Context context, PairCallback<Integer, String> callback);

    void openCustomerService(CustomerServiceChat chat, Context context, PairCallback<Integer, String> callback);

    /**
     * Fields common to every share, while content picks the kind of message; WxTest expects Text
     * to arrive as a WXTextObject and Webpage as a WXWebpageObject with the same url.
     */
    class ShareParams {
        /** True shares to a chat, false to the timeline. */
        public boolean toSession;
        public String title;
        public String description;
        public Bitmap thumbBitmap;
        /** One of Text, Webpage, Image, Music, Video and MiniProgram. */
        public Object content;

        public static class Text {
            public String text;
        }

        public static class Webpage {
            public String url;
        }

        public static class Image {
            public byte[] data;
        }

        public static class Music {
            public String url;
            public String dataUrl;
            public String albumUrl;
            public String lyric;
        }

        public static class Video {
            public String url;
        }

        public static class MiniProgram {
            public String link;
            public int miniprogramType;
            public String userName;
            public String path;
            public boolean withShareTicket;
        }
    }

    /**
     * Each field is expected to reach WeChat's PayReq unchanged, as WxTest checks field by field.
     */
    class PayParams {
        public String appId;
        public String partnerId;
        public String prepayId;
        public String nonceStr;
        public String timeStamp;
        public String packageValue;
        public String sign;
    }

    /**
     * WxTest expects both values in the request, and echoed back in the success JSON as
     * template_id and scene.
     */
    class SubscribeParams {
        public String templateId;
        public int scene;
    }

    class LaunchParams {
        public String userName;
        public String path;
        /**
         * WxTest sets 5 here and expects the request to carry 0 instead.
         */
        public int miniprogramType;
    }

    class CustomerServiceChat {
        public String corpId;
        public String url;
    }
}
