/*
 * Serializable holder for an authorizer's app id, access and refresh tokens and expiry; fastjson
 * maps the snake_case JSON keys onto these fields.
 */
package com.zentaro.wechat.api.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;

@Data
public class ComponentAuthInfo implements Serializable {
    @JSONField(name = "authorizer_appid")
    private String authAppId;

    @JSONField(name = "authorizer_access_token")
    private String authAccessToken;

    @JSONField(name = "authorizer_refresh_token")
    private String authRefreshToken;

    /**
     * Boxed, so an absent key leaves null rather than zero.
     */
    @JSONField(name = "expires_in")
    private Integer expireIn;
}
