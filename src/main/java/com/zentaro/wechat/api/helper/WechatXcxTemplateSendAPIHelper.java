/*
 * Sends one template message: the token goes into the URL, and the recipient, template id, page,
 * form id and data form the JSON body.
 */
package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.common.model.Result;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.model.WechatXcxSendData;
import com.zentaro.wechat.api.url.WechatXcxTemplateSendAPIUrl;

public class WechatXcxTemplateSendAPIHelper {

    public static Result<String, JSONObject> sendXcxTemplate(String token, String touser, String template_id,
                                                               String page, String form_id, WechatXcxSendData data){
        // data must be non-null because asJSONObject() is called on it.
        JSONObject rawRet = HttpAgent.postAsJson(WechatXcxTemplateSendAPIUrl.SEND_XCX_TEMPLATE.format(token)
                ,new JSONObject().fluentPut("touser" ,touser).fluentPut("template_id" ,template_id)
                        .fluentPut("page" ,page).fluentPut("form_id" ,form_id)
                        .fluentPut("data" ,data.asJSONObject())).asJSONObject();
        // The Result holds the errcode value as a string whenever that key is present, whatever
        // its number; only a reply without errcode becomes Result.error.
        return WechatAPIResultUtils.makeResult(rawRet ,"errcode");
    }
}
