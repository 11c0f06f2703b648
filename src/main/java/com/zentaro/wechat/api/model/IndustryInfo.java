/*
 * Pairs a primary and a secondary industry, each an IndustryInfoItem, bound by fastjson to
 * snake_case JSON keys.
 */
package com.zentaro.wechat.api.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

@Data
public class IndustryInfo {
    @JSONField(name = "primary_industry")
    private IndustryInfoItem primaryIndustry;

    @JSONField(name = "secondary_industry")
    private IndustryInfoItem secondaryIndustry;
}
