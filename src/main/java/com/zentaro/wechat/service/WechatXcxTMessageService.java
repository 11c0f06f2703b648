package com.zentaro.wechat.service;

import com.zentaro.cache.loader.CacheLock;
import com.zentaro.cache.loader.CacheToken;
import com.zentaro.wechat.api.helper.WechatXcxTemplateManagerAPIHelper;
import com.zentaro.wechat.api.helper.WechatXcxTemplateSendAPIHelper;
import com.zentaro.wechat.api.model.WechatXcxSendData;
import com.zentaro.wechat.api.model.WechatXcxTemplateData;
import com.zentaro.wechat.store.WechatTemplateIdStore;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class WechatXcxTMessageService {

  private static final Logger log = LoggerFactory.getLogger(WechatXcxTMessageService.class);

  private WechatTemplateIdStore wechatTemplateIdStore;
  private CacheToken<String> wechatAccessToken;
  private CacheLock<String> wechatTemplateLock;
  /**
   * Templates asked for in one page of the title search; a shorter page is the last one.
   */
  private static final int TEMPLATE_PAGE_SIZE = 20;

  public WechatXcxTMessageService(WechatTemplateIdStore wechatTemplateIdStore,
                                  CacheToken<String> wechatAccessToken, CacheLock<String> wechatTemplateLock) {
    this.wechatTemplateIdStore = wechatTemplateIdStore;
    this.wechatAccessToken = wechatAccessToken;
    this.wechatTemplateLock = wechatTemplateLock;
  }


  // 3、通过wechatAPI，根据模板id获取对应标题title
  private String getTemplateTitle(String accessToken, String id) {
    return WechatXcxTemplateManagerAPIHelper.getTemplateTitle(accessToken, id).get();
  }

  private List<WechatXcxTemplateData> getTemplateList(String accessToken, Integer offset, Integer count) {
    return WechatXcxTemplateManagerAPIHelper.getTemplateList(accessToken, offset, count).get();
  }

  // 2、查询缓存是否含有对应templateId
  private String queryTemplateId(String appId, String accessToken, String templateType) {
    String templateId = wechatTemplateIdStore.load(appId, templateType);
    if (!StringUtils.hasText(templateId)) {
      templateId = refreshTemplateId(appId, accessToken, templateType);
    }
    return Objects.requireNonNull(templateId);
  }

  // 1、缓存中找不到则通过微信API拿到，并存入缓存中
  private String refreshTemplateId(String appId, String accessToken, String templateType) {
    // Re-checks under the lock, because another caller may have stored the id while this one
    // waited; in that case the API is not called.
    wechatTemplateLock.getLock(appId + "-" + templateType);
    try {
      String id = wechatTemplateIdStore.load(appId, templateType);
      if (StringUtils.hasText(id)) {
        return id;
      }
      // templateType is passed as the id for the title lookup. A match is then searched by title,
      // a page of TEMPLATE_PAGE_SIZE templates at a time, until a page comes back short.
      String title = getTemplateTitle(accessToken, templateType);
      // If no title matches, an empty id is stored. The next query sees it as blank and refreshes
      // again, while this call returns "".
      String templateId = "";
      List<WechatXcxTemplateData> tData;
      int offset = 0;
      do {
        tData = getTemplateList(accessToken, offset, TEMPLATE_PAGE_SIZE);
        for (WechatXcxTemplateData wechatXcxTemplateData : tData) {
          if (wechatXcxTemplateData.getTitle().equals(title)) {
            templateId = wechatXcxTemplateData.getTemplateId();
            break;
          }
        }
        offset += TEMPLATE_PAGE_SIZE;
      } while (templateId.isEmpty() && tData.size() == TEMPLATE_PAGE_SIZE);
      wechatTemplateIdStore.store(appId, templateType, templateId);
      return templateId;
    } finally {
      // Released once, also when a call above throws.
      wechatTemplateLock.releaseLock(appId + "-" + templateType);
    }
  }

  public String sendXcxTemplateMessage(String appId, String touser,
                                       String templateType, String formId, WechatXcxSendData data, String jumpUrl) {
    String token = Objects.requireNonNull(wechatAccessToken.get(appId),
        String.format("Get access code of app: %s failed", appId));
    // The template type is the key of the stored id; the id found for it is the one sent.
    String templateId = queryTemplateId(appId, token, templateType);
    return WechatXcxTemplateSendAPIHelper.sendXcxTemplate(token, touser, templateId, jumpUrl, formId, data)
        .orElseGet(e -> {
          // Any send failure throws immediately. Unlike WechatTMessageService, there is no refresh
          // or retry.
          throw new RuntimeException(String.format("send template message of type: %s, to openId: %s, failed: %s",
              templateType, touser, e));
        });
  }
}
