/*
 * Turns a user's OAuth code into that user's openId for a given app and can remember the result
 * per user. An app listed in ownedAppConfigs is resolved with its own secret. Any other appId goes
 * through the component path, which needs componentConfig and wechatComponentAccessToken; both are
 * null when the two-argument constructor is used. queryUserOpenId reads stored openIds back, and
 * the remaining methods call platform URLs directly and return the parsed JSON.
 */
package com.zentaro.wechat.service;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.cache.loader.CacheToken;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.helper.WechatAPIHelper;
import com.zentaro.wechat.api.helper.WechatComponentAPIHelper;
import com.zentaro.wechat.api.model.BaseAuthInfo;
import com.zentaro.wechat.api.url.WechatAPIUrl;
import com.zentaro.wechat.config.WechatAppConfig;
import com.zentaro.wechat.config.WechatComponentConfig;
import com.zentaro.wechat.store.WechatOpenIdStore;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WechatOAuthService {

  private static final Logger log = LoggerFactory.getLogger(WechatOAuthService.class);

  private WechatOpenIdStore wechatOpenIdStore;
  private List<WechatAppConfig> ownedAppConfigs;
  private WechatComponentConfig componentConfig;
  private CacheToken<String> wechatComponentAccessToken;

  /**
   * Builds a service with no component settings, so syncUserOpenId returns null for any appId not
   * in ownedAppConfigs.
   */
  public WechatOAuthService(WechatOpenIdStore wechatOpenIdStore, List<WechatAppConfig> ownedAppConfigs) {
    this(wechatOpenIdStore, ownedAppConfigs, null, null);
  }

  public WechatOAuthService(WechatOpenIdStore wechatOpenIdStore, List<WechatAppConfig> ownedAppConfigs,
                            WechatComponentConfig componentAppConfig,
                            CacheToken<String> wechatComponentAccessToken) {
    this.wechatOpenIdStore = wechatOpenIdStore;
    this.ownedAppConfigs = ownedAppConfigs;
    this.componentConfig = componentAppConfig;
    this.wechatComponentAccessToken = wechatComponentAccessToken;
  }

  /**
   * Resolves the openId without storing it, because userKey is null.
   */
  public String syncUserOpenId(String appId, String authCode) {
    return syncUserOpenId(appId, authCode, null);
  }

  public String syncUserOpenId(String appId, String authCode, String userKey) {
    // The map is rebuilt on every call. When two configs share an appId, the merge function keeps
    // the first, so that entry's secret is used.
    Map<String, WechatAppConfig> ownedAppConfigMap = ownedAppConfigs.stream()
        .collect(Collectors.toMap(WechatAppConfig::getAppId, x -> x, (p, q) -> p));
    BaseAuthInfo baseAuthInfo;
    if (ownedAppConfigMap.containsKey(appId)) {
      // Own app: the code is exchanged using the app's secret. On failure, orElseGet logs the
      // error and yields null rather than throwing.
      baseAuthInfo = WechatAPIHelper.getOAuthAccessTokenAndOpenId(appId,
          ownedAppConfigMap.get(appId).getAppSecret(), authCode)
          .orElseGet(e -> {
            log.error("Get user openId for user: {}, app: {} with code: {} failed: {}", userKey, appId, authCode, e);
            return null;
          });
    } else {
      // Either missing dependency ends the call with null, the same result a failed exchange
      // gives.
      if (componentConfig == null) {
        log.error("Wechat service app config is not provided, cannot get user's openId via service user auth operation");
        return null;
      }
      if (wechatComponentAccessToken == null) {
        log.error("Wechat service access token is not specified, cannot get user's openId via service user auth operation");
        return null;
      }
      // The component app's id and cached token act on behalf of the target appId; the token from
      // get() is passed on unchecked.
      baseAuthInfo = WechatComponentAPIHelper
          .getOAuthAccessTokenAndOpenId(appId, authCode, componentConfig.getAppId(),
              wechatComponentAccessToken.get())
          .orElseGet(e -> {
            log.error("Get user openId via service user auth for user: {}, app: {}, with code: {} failed: {}",
                userKey, appId, authCode, e);
            return null;
          });
    }
    // Only a successful exchange that has a userKey is stored. requireNonNull makes a response
    // without an openId throw instead of storing null.
    if (baseAuthInfo != null && userKey != null) {
      wechatOpenIdStore.store(appId, userKey, Objects.requireNonNull(baseAuthInfo.getOpenId()));
    }
    if (baseAuthInfo == null) {
      return null;
    }
    return baseAuthInfo.getOpenId();
  }

  /**
   * Throws NullPointerException, naming the user and app, when nothing is stored for that pair,
   * for example after syncUserOpenId was called without a userKey.
   */
  public String queryUserOpenId(String appId, String userKey) {
    return Objects.requireNonNull(wechatOpenIdStore.load(appId, userKey),
        String.format("User openId of user: %s in app: %s not found", userKey, appId));
  }

  //小程序jscode登陆
  public JSONObject getXcxOpenIdFromWeChat(String appId, String secret, String code) {
    // The response is parsed and returned without checking for an error code, so callers must
    // inspect the JSON; the two methods below behave the same way.
    HttpAgent.ResponseWrapper responseWrapper = HttpAgent.get(WechatAPIUrl.XCX_OPENID_URL.format(appId, secret, code));
    return responseWrapper.asJSONObject();
  }

  //查询公众号
  public JSONObject queryAccessTokenAndOpenId(String appId, String secret, String code) {
    HttpAgent.ResponseWrapper responseWrapper = HttpAgent.get(WechatAPIUrl.USER_OAUTH_TOKEN_URL.format(appId, secret, code));
    return responseWrapper.asJSONObject();
  }

  public JSONObject queryUserInfo(String accessToken, String openId) {
    HttpAgent.ResponseWrapper responseWrapper = HttpAgent.get(WechatAPIUrl.USER_INFO_URL.format(accessToken, openId));
    return responseWrapper.asJSONObject();
  }
}
