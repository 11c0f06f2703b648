/*
 * Maps the access_token and openid fields of the user OAuth token answer onto Java names through
 * fastjson.
 */
package com.zentaro.wechat.api.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * The user OAuth token answer.
 */
@Data
public class BaseAuthInfo {
    @JSONField(name = "access_token")
    private String accessToken;

    @JSONField(name = "openid")
    private String openId;
}
