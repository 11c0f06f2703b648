/*
 * Lists endpoint templates that use an app's own credentials, each filled by String.format through
 * format. The arguments must follow the order of the %s placeholders, e.g. ACCESS_TOKEN_URL takes
 * the app id, then the secret.
 */
package com.zentaro.wechat.api.url;

import lombok.AllArgsConstructor;

/**
 * App access token, user OAuth and mini-program endpoints of an app of our own.
 */
@AllArgsConstructor
public enum WechatAPIUrl {

    ACCESS_TOKEN_URL("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s"),
    USER_OAUTH_TOKEN_URL("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code"),
    XCX_OPENID_URL("https://api.weixin.qq.com/sns/jscode2session?appid=%s&secret=%s&js_code=%s&grant_type=authorization_code"),
    USER_INFO_URL("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN"),
    XCX_CODE_URL("https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token=%s");
    private String url;

    /**
     * String.format ignores extra arguments but throws MissingFormatArgumentException when too few
     * are given.
     */
    public String format(Object... args) {
        return String.format(url, args);
    }
}
