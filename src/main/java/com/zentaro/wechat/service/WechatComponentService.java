/*
 * Acts for a third-party platform account: it keeps the verify ticket pushed by the platform,
 * fetches pre-auth codes and authorizer info, and exchanges an authorization code for an
 * authorized account's tokens. Calls to the platform first read the component access token from
 * the wechatComponentAccessToken cache and need it to be non-null. syncAccessTokenAndRefreshToken
 * writes the authorized account's access token into wechatAccessToken, keyed by its appId, and the
 * industry methods read it back under that key. Helper results are unwrapped with get(), so
 * failures are not handled in this class.
 */
package com.zentaro.wechat.service;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.cache.loader.CacheToken;
import com.zentaro.wechat.api.helper.WechatComponentAPIHelper;
import com.zentaro.wechat.api.helper.WechatTemplateAPIHelper;
import com.zentaro.wechat.api.model.ComponentAuthInfo;
import com.zentaro.wechat.config.WechatComponentConfig;
import com.zentaro.wechat.constant.IndustryType;
import com.zentaro.wechat.store.AuthRefreshTokenStore;
import com.zentaro.wechat.utils.AesException;
import com.zentaro.wechat.utils.WXBizMsgCrypt;
import com.zentaro.wechat.utils.XMLParse;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
    "wechatComponentVerifyTicket",
    "wechatAuthorizerRefreshToken",
    "wechatComponentAccessToken",
    "wechatAccessToken",
    "authRefreshTokenStore",
    "componentConfig",
    "wxBizMsgCrypt"})))
public class WechatComponentService {

  private static final Logger log = LoggerFactory.getLogger(WechatComponentService.class);

  private CacheToken<String> wechatComponentVerifyTicket;
  private CacheToken<String> wechatAuthorizerRefreshToken;
  private CacheToken<String> wechatComponentAccessToken;
  private CacheToken<String> wechatAccessToken;
  private AuthRefreshTokenStore authRefreshTokenStore;
  private WechatComponentConfig componentConfig;
  private WXBizMsgCrypt wxBizMsgCrypt;

  // Overwrites the cached ticket without any check; receiveComponentVerifyTicket calls it only
  // with a non-blank ticket.
  public void syncComponentVerifyTicket(String ticket) {
    wechatComponentVerifyTicket.set(ticket);
  }

  // Decrypts a pushed message and stores the ticket found in it. replaceAll rewrites every
  // occurrence of the literal AppId in the raw body, both the opening and the closing tag. A
  // decryption failure is logged and swallowed, so the previously cached ticket stays in place.
  public void receiveComponentVerifyTicket(String msgSignature, String timeStamp, String nonce, String contentStr) {
    // the decryptor reads the target element as ToUserName
    String content = contentStr.replaceAll("AppId", "ToUserName");
    try {
      String ticket = XMLParse.extractTicket(wxBizMsgCrypt.decryptMsg(msgSignature, timeStamp, nonce, content));
      // Logs only whether a ticket was present, never its value.
      log.info("receiveComponentVerifyTicket ticket received: {}", StringUtils.isNotBlank(ticket));
      if (StringUtils.isNotBlank(ticket)) {
        syncComponentVerifyTicket(ticket);
      }
    } catch (AesException e) {
      log.error("receiveComponentVerifyTicket error: ", e);
    }
  }

  public String getComponentPreAuthCode() {
    // requireNonNull throws NullPointerException when the component token cache yields null,
    // before any request is made.
    String componentAccessToken = Objects.requireNonNull(wechatComponentAccessToken.get());
    return WechatComponentAPIHelper.getComponentPreAuthCode(componentAccessToken, componentConfig.getAppId()).get();
  }

  public ComponentAuthInfo syncAccessTokenAndRefreshToken(String authCode) {
    String componentAccessToken = Objects.requireNonNull(wechatComponentAccessToken.get());
    ComponentAuthInfo componentAuthInfo = WechatComponentAPIHelper
        .getComponentAuthInfo(componentAccessToken, authCode, componentConfig.getAppId()).get();

    // The refresh token is persisted and its cached entry for this appId is dropped, so the cache
    // no longer holds the old value.
    authRefreshTokenStore.store(componentAuthInfo.getAuthAppId(), componentAuthInfo.getAuthRefreshToken());
    wechatAuthorizerRefreshToken.del(componentAuthInfo.getAuthAppId());

    // Seeds the per-app token cache with the token from this exchange, so setIndustry and
    // getIndustryInfo can use it under the authorizer's appId.
    wechatAccessToken.set(componentAuthInfo.getAuthAppId(), componentAuthInfo.getAuthAccessToken());

    return componentAuthInfo;
  }

  public String getAuthorizerInfo(String authorizerAppId) {
    String componentAccessToken = Objects.requireNonNull(wechatComponentAccessToken.get());
    JSONObject rawResult = WechatComponentAPIHelper.getAuthorizerInfo(componentAccessToken, componentConfig
        .getAppId(), authorizerAppId).get();
    // Returns the raw platform JSON as a string, without parsing it into a model.
    return rawResult.toJSONString();
  }

  /**
   * 修改订阅号对应的账号所属行业
   *
   * @param appId       订阅号appId
   * @param industryId1 主营行业
   * @param industryId2 副营行业
   */
  public void setIndustry(String appId, IndustryType industryId1, IndustryType industryId2) {
    // The token is read from the per-app cache with no null check, and the helper's result is
    // ignored.
    String accessToken = wechatAccessToken.get(appId);
    WechatTemplateAPIHelper.setIndustry(accessToken, industryId1, industryId2);
  }

  /**
   * 获取订阅号账号主营及副营行业
   *
   * @param appId 订阅号appId
   */
  public String getIndustryInfo(String appId) {
    String accessToken = wechatAccessToken.get(appId);
    // Unwraps the helper result and returns its toString form.
    return WechatTemplateAPIHelper.getIndustryInfo(accessToken).get().toString();
  }

}
