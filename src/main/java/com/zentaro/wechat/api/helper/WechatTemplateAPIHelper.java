/*
 * Manages message templates and the account's industry setting with an access token. Each call
 * formats the token into its URL and sends a GET or a JSON POST, and most pass the reply to
 * WechatAPIResultUtils for a key check. deleteTemplateId and setIndustry return nothing to the
 * caller. Industry values come from IndustryType.value(), and message payloads come from
 * TemplateMessageData.asJSONObject().
 */
package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.zentaro.common.model.Result;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.model.IndustryInfo;
import com.zentaro.wechat.api.model.TemplateInfo;
import com.zentaro.wechat.api.model.TemplateMessageData;
import com.zentaro.wechat.api.url.WechatTemplateAPIUrl;
import com.zentaro.wechat.constant.IndustryType;

import java.util.List;

public class WechatTemplateAPIHelper {
    public static Result<IndustryInfo, JSONObject> getIndustryInfo(String accessToken) {
        String industryUrl = WechatTemplateAPIUrl.GET_INDUSTRY_URL.format(accessToken);
        JSONObject rawRet = HttpAgent.get(industryUrl).asJSONObject();
        // Both industry keys must be present before the reply is mapped onto IndustryInfo.
        return WechatAPIResultUtils.makeResult(rawRet, IndustryInfo.class, "primary_industry", "secondary_industry");
    }

    public static Result<String, JSONObject> addTemplateId(String accessToken, String templateType) {
        String templateUrl = WechatTemplateAPIUrl.ADD_TEMPLATE_URL.format(accessToken);
        // The short template code is sent as template_id_short, and the reply's template_id is
        // returned.
        JSONObject rawRet = HttpAgent.postAsJson(
                templateUrl, new JSONObject().fluentPut("template_id_short", templateType)).asJSONObject();
        return WechatAPIResultUtils.makeResult(rawRet, "template_id");
    }

    /**
     * Only the "template_list" array is mapped. A response without it is the error.
     */
    public static Result<List<TemplateInfo>, JSONObject> getAllTemplateIds(String accessToken) {
        String templateUrl = WechatTemplateAPIUrl.GET_ALL_TEMPLATE_URL.format(accessToken);
        JSONObject rawRet = HttpAgent.get(templateUrl).asJSONObject();
        // The anonymous TypeReference subclass keeps the List<TemplateInfo> element type, so the
        // array is parsed into TemplateInfo objects.
        return WechatAPIResultUtils.makeResultList(rawRet, "template_list", new TypeReference<List<TemplateInfo>>(){});
    }

    public static void deleteTemplateId(String accessToken, String templateId) {
        String templateUrl = WechatTemplateAPIUrl.DEL_TEMPLATE_URL.format(accessToken);
        HttpAgent.postAsJson(templateUrl, new JSONObject().fluentPut("template_id", templateId));
    }

    public static Result<String, JSONObject> sendTemplateMessage(String accessToken, String toUserOpenId, String templateId,
                                                               String url, TemplateMessageData data) {
        String messageUrl = WechatTemplateAPIUrl.SEND_TEMPLATE_URL.format(accessToken);
        // data must be non-null because asJSONObject() is called on it while the body is built;
        // success is judged only by a msgid key in the reply.
        JSONObject rawRet = HttpAgent.postAsJson(messageUrl, new JSONObject().fluentPut("touser", toUserOpenId)
                .fluentPut("template_id", templateId)
                .fluentPut("url", url)
                .fluentPut("data", data.asJSONObject())).asJSONObject();
        return WechatAPIResultUtils.makeResult(rawRet, "msgid");
    }

    public static void setIndustry(String accessToken, IndustryType industryId1, IndustryType industryId2) {
        String templateUrl = WechatTemplateAPIUrl.SET_INDUSTRY_URL.format(accessToken);
        // Both IndustryType arguments must be non-null because value() is called on each; the
        // parsed reply is discarded.
        HttpAgent.postAsJson(templateUrl, new JSONObject()
                .fluentPut("industry_id1", industryId1.value())
                .fluentPut("industry_id2", industryId2.value())).asJSONObject();
    }
}
