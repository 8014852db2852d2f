package com.lt.plugin.wx;

import com.lt.plugin.R;

final class WxStrings {
    static final int p_wx_no_config = R.string.p_wx_no_config;
    static final int p_wx_not_install = R.string.p_wx_not_install;
    static final int p_wx_send_failed = R.string.p_wx_send_failed;
}
