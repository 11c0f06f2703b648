/*
 * Calls the component-side endpoints as a chain: the verify ticket, app id and secret obtain a
 * component access token, and that token is then passed into the URL template of every other call
 * here. Request bodies are built with fluentPut and posted as JSON, and replies are checked for
 * the keys each call needs. The result types differ: a plain string for tokens and codes,
 * ComponentAuthInfo for authorization data, and the raw JSONObject for authorizer info.
 */
package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.common.model.Result;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.model.BaseAuthInfo;
import com.zentaro.wechat.api.model.ComponentAuthInfo;
import com.zentaro.wechat.api.url.WechatComponentAPIUrl;

public class WechatComponentAPIHelper {
    public static Result<String, JSONObject> getComponentAccessToken(String verifyTicket, String componentAppId, String componentAppSecret) {
        // The token URL template takes no arguments; all three credentials travel in the JSON body
        // instead.
        JSONObject rawRet = HttpAgent.postAsJson(
                WechatComponentAPIUrl.COMPONENT_ACCESS_TOKEN_URL.format(),
                new JSONObject().fluentPut("component_appid", componentAppId)
        .fluentPut("component_appsecret", componentAppSecret)
        .fluentPut("component_verify_ticket", verifyTicket)).asJSONObject();
        return WechatAPIResultUtils.makeResult(rawRet, "component_access_token");
    }

    public static Result<String, JSONObject> getComponentPreAuthCode(String componentAccessToken, String componentAppId) {
        JSONObject rawRet = HttpAgent.postAsJson(
                WechatComponentAPIUrl.COMPONENT_PRE_AUTH_URL.format(componentAccessToken),
                new JSONObject().fluentPut("component_appid", componentAppId)).asJSONObject();
        return WechatAPIResultUtils.makeResult(rawRet, "pre_auth_code");
    }


    public static Result<ComponentAuthInfo, JSONObject> getComponentAuthInfo(
            String componentAccessToken, String authCode, String componentAppId){
        JSONObject rawRet = HttpAgent.postAsJson(
                WechatComponentAPIUrl.COMPONENT_AUTH_INFO_URL.format(componentAccessToken),
                new JSONObject().fluentPut("component_appid", componentAppId)
                        .fluentPut("authorization_code", authCode)).asJSONObject();
        // The authorization data sits one level down under authorization_info, so its presence is
        // checked before unwrapping.
        if(!rawRet.containsKey("authorization_info"))
            return  Result.error(rawRet);
        JSONObject componentAuthInfo = rawRet.getJSONObject("authorization_info");
        // Four keys are then checked inside the nested object; if one is missing, the error
        // carries only that nested object, not the full response.
        return WechatAPIResultUtils.makeResult(componentAuthInfo, ComponentAuthInfo.class,
                "authorizer_appid", "authorizer_access_token", "expires_in", "authorizer_refresh_token");
    }

    public static Result<ComponentAuthInfo, JSONObject> refreshComponentAuthInfo(String componentAccessToken,
                                                String authRefreshToken, String componentAppId, String authAppId){
        JSONObject rawRet = HttpAgent.postAsJson(
                WechatComponentAPIUrl.COMPONENT_REFRESH_AUTH_INFO_URL.format(componentAccessToken),
                new JSONObject().fluentPut("component_appid", componentAppId)
                        .fluentPut("authorizer_appid", authAppId)
                        .fluentPut("authorizer_refresh_token", authRefreshToken)).asJSONObject();
        // Keys are checked at the top level of this reply, and authorizer_appid is not among them,
        // so ComponentAuthInfo receives it only if the reply contains it.
        return WechatAPIResultUtils.makeResult(rawRet, ComponentAuthInfo.class,
                "authorizer_access_token", "expires_in", "authorizer_refresh_token");
    }

    public static Result<JSONObject, JSONObject> getAuthorizerInfo(String componentAccessToken,
                                                            String componentAppId, String authAppId){
        JSONObject rawRet = HttpAgent.postAsJson(
                WechatComponentAPIUrl.COMPONENT_AUTHORIZER_INFO_URL.format(componentAccessToken),
                new JSONObject().fluentPut("component_appid", componentAppId)
                        .fluentPut("authorizer_appid", authAppId)).asJSONObject();
        // No keys are passed, so this always returns Result.of holding the whole reply, whatever
        // it contains.
        return WechatAPIResultUtils.makeCompositeResult(rawRet);
    }

    public static Result<BaseAuthInfo, JSONObject> getOAuthAccessTokenAndOpenId(
            String appId, String authCode, String componentAppId, String componentAccessToken) {
        // No app secret is used here; the component app id and its access token fill the URL
        // alongside the user's auth code.
        String tokenUrl = WechatComponentAPIUrl.USER_OAUTH_TOKEN_URL.format(appId, authCode, componentAppId, componentAccessToken);
        JSONObject rawRet = HttpAgent.get(tokenUrl).asJSONObject();
        return WechatAPIResultUtils.makeResult(rawRet, BaseAuthInfo.class, "access_token", "openid");
    }

}
