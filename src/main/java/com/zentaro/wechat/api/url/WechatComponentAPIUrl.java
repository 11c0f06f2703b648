/*
 * Holds the component endpoint templates, filled through format by String.format.
 */
package com.zentaro.wechat.api.url;

import lombok.AllArgsConstructor;

/**
 * Third-party platform (component) endpoints; all but the first and the user OAuth take the component access token.
 */
@AllArgsConstructor
public enum WechatComponentAPIUrl {

    /**
     * Has no placeholder, so format returns it unchanged whatever arguments are passed.
     */
    COMPONENT_ACCESS_TOKEN_URL("https://api.weixin.qq.com/cgi-bin/component/api_component_token"),
    COMPONENT_PRE_AUTH_URL("https://api.weixin.qq.com/cgi-bin/component/api_create_preauthcode?component_access_token=%s"),
    COMPONENT_AUTH_INFO_URL("https://api.weixin.qq.com/cgi-bin/component/api_query_auth?component_access_token=%s"),
    COMPONENT_REFRESH_AUTH_INFO_URL("https://api.weixin.qq.com/cgi-bin/component/api_authorizer_token?component_access_token=%s"),
    COMPONENT_AUTHORIZER_INFO_URL("https://api.weixin.qq.com/cgi-bin/component/api_get_authorizer_info?component_access_token=%s"),
    /**
     * Takes four arguments in order: the app id, the user's code, the component app id and the
     * component access token.
     */
    USER_OAUTH_TOKEN_URL("https://api.weixin.qq.com/sns/oauth2/component/access_token?appid=%s&code=%s&grant_type=authorization_code&component_appid=%s&component_access_token=%s");
    private String url;

    public String format(Object... args) {
        return String.format(url, args);
    }
}
