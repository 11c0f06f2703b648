/*
 * Fetches tokens using an app's id and secret. Each method fills a URL template, issues a GET, and
 * hands the parsed JSON to WechatAPIResultUtils, which returns the wanted value when its key is
 * present and otherwise an error carrying the whole response.
 */
package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.common.model.Result;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.model.BaseAuthInfo;
import com.zentaro.wechat.api.url.WechatAPIUrl;

public class WechatAPIHelper {
    public static Result<String, JSONObject> getAccessToken(String appId, String appSecret) {
        String tokenUrl = WechatAPIUrl.ACCESS_TOKEN_URL.format(appId, appSecret);
        JSONObject rawRet = HttpAgent.get(tokenUrl).asJSONObject();
        return WechatAPIResultUtils.makeResult(rawRet, "access_token");
    }

    public static Result<BaseAuthInfo, JSONObject> getOAuthAccessTokenAndOpenId(String appId, String appSecret, String authCode) {
        String tokenUrl = WechatAPIUrl.USER_OAUTH_TOKEN_URL.format(appId, appSecret, authCode);
        JSONObject rawRet = HttpAgent.get(tokenUrl).asJSONObject();
        // Both keys must be present before the body is mapped onto BaseAuthInfo.
        return WechatAPIResultUtils.makeResult(rawRet, BaseAuthInfo.class, "access_token", "openid");
    }
}
