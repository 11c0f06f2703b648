/*
 * Produces the signature a web page needs for the JavaScript API: Sign.sign combines the cached
 * JS-API ticket with the page url, and the service's own appId is added to the returned map.
 */
package com.zentaro.wechat.service;

import com.zentaro.cache.loader.CacheToken;
import com.zentaro.wechat.config.WechatAppConfig;
import com.zentaro.wechat.utils.Sign;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"ownAppConfig", "wechatJSAPITicket"})))
public class WechatJSAPIService {

  private static final Logger log = LoggerFactory.getLogger(WechatJSAPIService.class);
  private WechatAppConfig ownAppConfig;
  private CacheToken<String> wechatJSAPITicket;

  public Map<String, String> getWechatSignature(String url) {
    Map<String, String> signResult = Sign.sign(wechatJSAPITicket.get(), url);
    // The map returned by Sign.sign must be mutable, because appId is put into it.
    signResult.put("appId", ownAppConfig.getAppId());
    return signResult;
  }
}
