/*
 * Sends template messages for an app. It looks up the template id for a template type in
 * WechatTemplateIdStore and creates one through the platform when none is stored.
 * sendTemplateMessage reads the app's access token and resolves the id via queryTemplateId. On
 * errcode 40037 it refreshes the id and resends, up to maxRetry times. refreshTemplateId holds
 * wechatTemplateLock on the appId-templateType key so that concurrent callers end up with a single
 * stored id, and creating a template may first delete every template the account holds.
 * getXcxStream is separate: it posts a JSON body with the app's token and returns the response
 * stream.
 */
package com.zentaro.wechat.service;

import com.alibaba.fastjson.JSON;
import com.zentaro.cache.loader.CacheLock;
import com.zentaro.cache.loader.CacheToken;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.helper.WechatTemplateAPIHelper;
import com.zentaro.wechat.api.model.TemplateInfo;
import com.zentaro.wechat.api.model.TemplateMessageData;
import com.zentaro.wechat.api.url.WechatAPIUrl;
import com.zentaro.wechat.store.WechatTemplateIdStore;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class WechatTMessageService {

  private static final Logger log = LoggerFactory.getLogger(WechatTMessageService.class);

  private WechatTemplateIdStore wechatTemplateIdStore;
  private CacheToken<String> wechatAccessToken;
  private CacheLock<String> wechatTemplateLock;
  /**
   * Cap on resends after errcode 40037. The constructor sets it to 3, so a single send makes at
   * most four attempts.
   */
  private Integer maxRetry;

  public WechatTMessageService(WechatTemplateIdStore wechatTemplateIdStore,
                               CacheToken<String> wechatAccessToken, CacheLock<String> wechatTemplateLock) {
    this.wechatTemplateIdStore = wechatTemplateIdStore;
    this.wechatAccessToken = wechatAccessToken;
    this.wechatTemplateLock = wechatTemplateLock;
    this.maxRetry = 3;
  }

  /**
   * staleId is whatever the store held, which is blank here. refreshTemplateId therefore adds a
   * template unless another caller stored one in the meantime.
   */
  private String queryTemplateId(String appId, String accessToken, String templateType) {
    String templateId = wechatTemplateIdStore.load(appId, templateType);
    if (!StringUtils.hasText(templateId)) {
      templateId = refreshTemplateId(appId, accessToken, templateType, templateId);
    }
    // Throws NullPointerException if no id was found or created.
    return Objects.requireNonNull(templateId);
  }

  /**
   * Runs under a lock keyed by "appId-templateType". If another caller stored an id other than the
   * one this caller saw (staleId) meanwhile, that id is returned. If the id this caller saw is still
   * stored, it is taken as stale and every template of the account is deleted before a new one is
   * added.
   */
  private String refreshTemplateId(String appId, String accessToken, String templateType, String staleId) {
    // getLock is called before try, so if it throws, the release in finally is not reached.
    wechatTemplateLock.getLock(appId + "-" + templateType);
    try {
      String id = wechatTemplateIdStore.load(appId, templateType);
      if (StringUtils.hasText(id) && !id.equals(staleId)) {
        return id;
      }
      // For example, if staleId is "T1" and the store still holds "T1", the code arrives here and
      // deletes all of the account's templates, not only T1.
      if (StringUtils.hasText(id)) {
        cleanupTemplateIds(accessToken);
      }
      String templateId = WechatTemplateAPIHelper.addTemplateId(accessToken, templateType)
          .orElseGet(e -> {
            // errcode 45026 is logged as the template limit. The account's templates are then
            // cleared and the add is tried once more, with its result unwrapped by get(). Any
            // other error aborts with a RuntimeException.
            if (e.containsKey("errcode") && e.getInteger("errcode") == 45026) {
              log.error("template num exceeds limit when add template for: {}", templateType);
              cleanupTemplateIds(accessToken);
              return WechatTemplateAPIHelper.addTemplateId(accessToken, templateType).get();
            }
            throw new RuntimeException(String.format("Add template type: %s for app: %s failed for unrecoverable reason: %s",
                templateType, appId, e));
          });
      // Stored while the lock is still held, so a caller waiting on the same key reads this id
      // when it reloads.
      wechatTemplateIdStore.store(appId, templateType, templateId);
      return templateId;
    } finally {
      // Released once, also when a call above throws.
      wechatTemplateLock.releaseLock(appId + "-" + templateType);
    }
  }

  private void cleanupTemplateIds(String accessToken) {
    // Deletes every template the account holds, including ones whose ids are stored for other
    // template types. The delete results are not checked.
    List<TemplateInfo> templateInfos = WechatTemplateAPIHelper.getAllTemplateIds(accessToken).get();
    templateInfos.forEach(template -> {
      String templateId = template.getTemplateId();
      WechatTemplateAPIHelper.deleteTemplateId(accessToken, templateId);
      log.info("delete template: {}", JSON.toJSONString(template));
    });
  }

  /**
   * retry counts the resends done so far. The access token and the template id are read fresh on
   * each attempt.
   */
  private String sendTemplateMessage(String appId, String toUserOpenId,
                                     String templateType, String url, TemplateMessageData data, int retry) {
    // Fails fast, naming the appId, when the per-app token cache returns null.
    String accessToken = Objects.requireNonNull(wechatAccessToken.get(appId),
        String.format("Get access code of app: %s failed", appId));
    String templateId = queryTemplateId(appId, accessToken, templateType);
    return WechatTemplateAPIHelper.sendTemplateMessage(accessToken, toUserOpenId, templateId, url, data)
        .orElseGet(e -> {
          log.warn("send template message of type: {}, from appId: {}, to openId: {}, failed: {}",
              templateType, appId, toUserOpenId, e);
          // Only errcode 40037 with retries left triggers a refresh. The id just used is passed as
          // staleId, so it is replaced unless another caller already replaced it, and then the
          // send recurses with retry + 1. With maxRetry at 3, attempts at retry 0, 1 and 2 may
          // resend, and a failure at retry 3 throws.
          if (e.containsKey("errcode") &&
              e.getInteger("errcode") == 40037 && retry < maxRetry) {
            log.warn("templateId: {} invalid for templateType: {}, appId: {}", templateId, templateType, appId);
            log.warn("Retry #{}: refresh templateId of templateType: {}, for appId: {} and resend",
                retry + 1, templateType, appId);
            refreshTemplateId(appId, accessToken, templateType, templateId);
            return sendTemplateMessage(appId, toUserOpenId, templateType, url, data, retry + 1);
          }
          // Any other failure, or 40037 after the last retry, is thrown as a RuntimeException
          // carrying the error JSON.
          throw new RuntimeException(String.format("send template message of type: %s, from appId: %s, to openId: %s, failed: %s",
              templateType, appId, toUserOpenId, e));
        });
  }

  /**
   * Public entry point, which starts the retry count at 0.
   */
  public String sendTemplateMessage(String appId, String toUserOpenId,
                                    String templateType, String url, TemplateMessageData data) {
    return sendTemplateMessage(appId, toUserOpenId, templateType, url, data, 0);
  }

  /**
   * Get wechat xcx code
   */
  public InputStream getXcxStream(String appId, Map<String, Object> jsonBody) {
    // The HTTP response is returned as a stream without its content being checked.
    String accessToken = Objects.requireNonNull(wechatAccessToken.get(appId),
            String.format("Get access code of app: %s failed", appId));
    HttpAgent.ResponseWrapper responseWrapper = HttpAgent.postAsJson(WechatAPIUrl.XCX_CODE_URL.format(accessToken), jsonBody);
    return responseWrapper.asStream();
  }
}
