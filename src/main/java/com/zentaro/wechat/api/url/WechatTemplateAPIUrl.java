/*
 * Lists the template-message endpoints of the WeChat API, each a format string whose one %s takes
 * an access token.
 */
package com.zentaro.wechat.api.url;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum WechatTemplateAPIUrl {

    SET_INDUSTRY_URL("https://api.weixin.qq.com/cgi-bin/template/api_set_industry?access_token=%s"),
    GET_INDUSTRY_URL("https://api.weixin.qq.com/cgi-bin/template/get_industry?access_token=%s"),
    ADD_TEMPLATE_URL("https://api.weixin.qq.com/cgi-bin/template/api_add_template?access_token=%s"),
    GET_ALL_TEMPLATE_URL("https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=%s"),
    DEL_TEMPLATE_URL("https://api.weixin.qq.com/cgi-bin/template/del_private_template?access_token=%s"),
    SEND_TEMPLATE_URL("https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=%s");
    private String url;

    /**
     * Delegates to String.format: extra arguments are ignored, and calling with no argument throws
     * MissingFormatArgumentException.
     */
    public String format(Object... args) {
        return String.format(url, args);
    }
}
