package com.zentaro.wechat.api.url;

import lombok.AllArgsConstructor;

/**
 * Mini-program template message endpoint; the one %s takes the access token.
 */
@AllArgsConstructor
public enum WechatXcxTemplateSendAPIUrl {

    SEND_XCX_TEMPLATE("https://api.weixin.qq.com/cgi-bin/message/wxopen/template/send?access_token=%s");
    private String url;

    public String format(Object... args) {
        return String.format(url, args);
    }
}
