/*
 * Enumerates the two web-authorization scopes, whose code (snsapi_base or snsapi_userinfo) is what
 * both toString and value() return.
 */
package com.zentaro.wechat.constant;

import lombok.AllArgsConstructor;

/**
 * 用户网页授权范围。
 */
@AllArgsConstructor
public enum UserAuthCodeScope {

    BASE("snsapi_base", "获取进入页面的用户的openid"),
    USERINFO("snsapi_userinfo", "获取用户的基本信息，需要用户手动同意，并且由于用户同意过，所以无须关注，就可在授权后获取该用户的基本信息");

    private String value;
    private String comment;

    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return this.value;
    }

}
