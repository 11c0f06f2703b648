/*
 * Holds the WeChat menu-creation endpoint; format fills the access token into its one %s.
 */
package com.zentaro.wechat.api.url;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum WechatMenuAPIUrl {

    CREATE_MENU_URL("https://api.weixin.qq.com/cgi-bin/menu/create?access_token=%s");
    private String url;

    public String format(Object... args) {
        return String.format(url, args);
    }
}
