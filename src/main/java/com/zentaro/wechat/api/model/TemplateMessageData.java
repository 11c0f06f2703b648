/*
 * Holds the text of one template message (first, up to seven keywords and remark). It turns that
 * text into the data object the template message API takes, where each field becomes an object
 * holding a value and a color.
 */
package com.zentaro.wechat.api.model;

import com.alibaba.fastjson.JSONObject;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TemplateMessageData {
    /**
     * Fallback color for every item when the caller gives none.
     */
    private static final String DEFAULT_COLOR = "#000000";

    private String first;
    private String keyword1;
    private String keyword2;
    private String keyword3;
    private String keyword4;
    private String keyword5;
    private String keyword6;
    private String keyword7;
    private String remark;

    /**
     * A null value is still put, so the item keeps its value key even for an unset field.
     */
    private JSONObject genItem(String value, String color) {
        return new JSONObject()
                .fluentPut("value", value)
                .fluentPut("color", color);
    }

    /**
     * Emits first, the seven keywords and remark, unset ones included, each as a value plus the
     * one shared color.
     */
    public JSONObject asJSONObject(String color) {
        return new JSONObject()
                .fluentPut("first", this.genItem(this.first, color))
                .fluentPut("keyword1", this.genItem(this.keyword1, color))
                .fluentPut("keyword2", this.genItem(this.keyword2, color))
                .fluentPut("keyword3", this.genItem(this.keyword3, color))
                .fluentPut("keyword4", this.genItem(this.keyword4, color))
                .fluentPut("keyword5", this.genItem(this.keyword5, color))
                .fluentPut("keyword6", this.genItem(this.keyword6, color))
                .fluentPut("keyword7", this.genItem(this.keyword7, color))
                .fluentPut("remark", this.genItem(this.remark, color));
    }

    /**
     * Uses DEFAULT_COLOR, so every item comes out with its value and #000000.
     */
    public JSONObject asJSONObject() {
        return this.asJSONObject(DEFAULT_COLOR);
    }
}
