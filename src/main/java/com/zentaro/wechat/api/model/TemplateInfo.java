/*
 * Holds the template_id of one template list entry, mapped by fastjson to templateId.
 */
package com.zentaro.wechat.api.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * One entry of "template_list".
 */
@Data
public class TemplateInfo {
    @JSONField(name = "template_id")
    private String templateId;
}
