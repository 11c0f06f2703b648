/*
 * Pairs an app configuration with a verify token and key; the app id and secret accessors read and
 * write through the wrapped appConfig.
 */
package com.zentaro.wechat.config;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class WechatComponentConfig {

    private WechatAppConfig appConfig;
    private String verifyToken;
    private String verifyKey;

    /**
     * Every accessor here delegates to appConfig, so each throws NullPointerException if the
     * builder was used without it.
     */
    public String getAppId() {
        return getAppConfig().getAppId();
    }

    public String getAppSecret() {
        return getAppConfig().getAppSecret();
    }

    public void setAppId(String appId) {
        getAppConfig().setAppId(appId);
    }

    public void setAppSecret(String appSecret) {
        getAppConfig().setAppSecret(appSecret);
    }
}
