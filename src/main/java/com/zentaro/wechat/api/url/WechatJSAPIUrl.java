package com.zentaro.wechat.api.url;

import lombok.AllArgsConstructor;

/**
 * JS-SDK ticket endpoint; the one %s takes the access token.
 */
@AllArgsConstructor
public enum WechatJSAPIUrl {

    JSAPI_TICKET_URL("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=%s&type=jsapi");
    private String url;

    public String format(Object... args) {
        return String.format(url, args);
    }
}
