package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.common.model.Result;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.url.WechatMenuAPIUrl;

public class WechatMenuAPIHelper {
    /**
     * menuContent is passed as a string, whereas the other helpers build a JSONObject body. A
     * nonzero "errcode" makes the response the error.
     */
    public static Result<JSONObject, JSONObject> createMenu(String accessToken, String menuContent){
        String menuUrl = WechatMenuAPIUrl.CREATE_MENU_URL.format(accessToken);
        JSONObject rawRet = HttpAgent.postJson(menuUrl, menuContent).asJSONObject();
        return rawRet.getIntValue("errcode") == 0 ? Result.of(rawRet) : Result.error(rawRet);
    }
}
