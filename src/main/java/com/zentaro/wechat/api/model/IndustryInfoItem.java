/*
 * Two-level industry classification, first and second class strings, read through fastjson from
 * snake_case keys.
 */
package com.zentaro.wechat.api.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

@Data
public class IndustryInfoItem {
    @JSONField(name = "first_class")
    private String firstClass;

    @JSONField(name = "second_class")
    private String secondClass;
}
