package com.zentaro.wechat.api.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * One entry of the mini-program template "list".
 */
@Data
public class WechatXcxTemplateData {
    @JSONField(name = "template_id")
    private String templateId;

    private String title;
}
