package com.lt.plugin.wxapi;

import com.lt.plugin.wx.WxEntryActivity;

/** The activity that WeChat starts with its pay answers. */
public class WXPayEntryActivity extends WxEntryActivity {
}
