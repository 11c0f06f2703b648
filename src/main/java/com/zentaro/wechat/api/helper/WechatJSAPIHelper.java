/*
 * Fetches a JSAPI ticket by formatting the access token into its URL, issuing a GET, and returning
 * the "ticket" value, or an error holding the full response when that key is absent.
 */
package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.common.model.Result;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.url.WechatJSAPIUrl;

public class WechatJSAPIHelper {
    public static Result<String, JSONObject> getJSAPITicket(String accessToken) {
        String tokenUrl = WechatJSAPIUrl.JSAPI_TICKET_URL.format(accessToken);
        JSONObject rawRet = HttpAgent.get(tokenUrl).asJSONObject();
        return WechatAPIResultUtils.makeResult(rawRet, "ticket");
    }
}
