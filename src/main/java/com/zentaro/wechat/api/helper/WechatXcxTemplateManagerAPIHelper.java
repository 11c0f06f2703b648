/*
 * Reads template data with a token placed in each URL. getTemplateTitle posts an id and returns
 * the reply's "title", while getTemplateList posts paging values and maps the "list" array onto
 * WechatXcxTemplateData objects. Replies missing the expected key come back as Result.error with
 * the raw response.
 */
package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.zentaro.common.model.Result;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.model.WechatXcxTemplateData;
import com.zentaro.wechat.api.url.WechatXcxTemplateManagerAPIUrl;

import java.util.List;

public class WechatXcxTemplateManagerAPIHelper {

    public static Result<String , JSONObject> getTemplateTitle(String token, String id){
        JSONObject rawRet = HttpAgent.postAsJson(WechatXcxTemplateManagerAPIUrl.GET_XCX_TEMPLATE.format(token)
                ,new JSONObject().fluentPut("id" ,id)).asJSONObject();
        // Only the title string is kept; other fields of the reply are dropped.
        return WechatAPIResultUtils.makeResult(rawRet , "title");
    }

    /**
     * offset and count are placed directly in the body for paging. Only the "list" array is
     * mapped; a response without it is the error.
     */
    public static Result<List<WechatXcxTemplateData> ,JSONObject> getTemplateList(String token , Integer offset , Integer count){
        JSONObject rawRet = HttpAgent.postAsJson(WechatXcxTemplateManagerAPIUrl.XCX_TEMPLATE_LIST.format(token)
                ,new JSONObject().fluentPut("offset" , offset).fluentPut("count" ,count)).asJSONObject();
        return WechatAPIResultUtils.makeResultList(rawRet, "list", new TypeReference<List<WechatXcxTemplateData>>() {});
    }
}
