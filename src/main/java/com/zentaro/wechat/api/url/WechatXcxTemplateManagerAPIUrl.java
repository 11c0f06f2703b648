/*
 * Lists endpoints for the template library and for adding, listing and deleting templates; each is
 * a format string with one %s for the access token.
 */
package com.zentaro.wechat.api.url;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum WechatXcxTemplateManagerAPIUrl {

    XCX_TEMPLATE_LIST_TITLE("https://api.weixin.qq.com/cgi-bin/wxopen/template/library/list?access_token=%s"),
    GET_XCX_TEMPLATE("https://api.weixin.qq.com/cgi-bin/wxopen/template/library/get?access_token=%s"),
    ADD_XCX_TEMPLATE("https://api.weixin.qq.com/cgi-bin/wxopen/template/add?access_token=%s"),
    XCX_TEMPLATE_LIST("https://api.weixin.qq.com/cgi-bin/wxopen/template/list?access_token=%s"),
    DELETE_XCX_TEMPLATE("https://api.weixin.qq.com/cgi-bin/wxopen/template/del?access_token=%s");

    private String url;

    /**
     * Same rule as String.format: the token goes in as the first argument.
     */
    public String format(Object... args) {
        return String.format(url, args);
    }
}
