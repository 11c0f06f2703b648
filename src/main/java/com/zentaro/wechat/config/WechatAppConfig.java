/*
 * Pairs an app id with its secret, as one configured WeChat app.
 */
package com.zentaro.wechat.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WechatAppConfig {

    private String appId;
    private String appSecret;
}
