package cn.m4399.giab.channel.impl;

import android.content.Intent;
import android.net.Uri;

import cn.m4399.giab.R;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlResult;

abstract class WechatBase extends AbsPayImpl {
    static final String WECHAT_REFERER = "https://recharge.example";
    static final String SCHEMA_WECHAT = "weixin://";

    @Override
    public AlResult<Void> checkDepends() {
        Intent intent = new Intent();

        intent.setPackage(AlChecker.PKG_WECHAT);
        intent.setData(Uri.parse(SCHEMA_WECHAT));

        return AlChecker.isIntentSupported(intent) ? AlResult.OK
                : new AlResult<>(AlResult.FAILED, false, R.string.impl_wechat_error_not_installed);
    }
}
