/*
 * Stand-in for the notify framework (com.xiaomai.notify) that loads the workers, which cannot be
 * had:
 * one message of a template, with its arguments.
 */
package com.xiaomai.notify.model;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder(builderMethodName = "hiddenBuilder")
@AllArgsConstructor
public class NotifyMessage {
    private String templateID;
    private JSONObject arguments;
    private String traceType;

    public static NotifyMessageBuilder builder(String templateID) {
        return hiddenBuilder().templateID(templateID);
    }
}
