/*
 * Registers the two user notify workers as beans, each built with its no-argument constructor;
 * EnableWechatNotify imports this configuration.
 */
package com.zentaro.wechat.config;

import com.zentaro.wechat.notify.WechatUserNotifyWorker;
import com.zentaro.wechat.notify.WechatXcxUserNotifyWorker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WechatNotifyConfiguration {

    @Bean
    public WechatUserNotifyWorker wechatNotifyWorker() {
        return new WechatUserNotifyWorker();
    }

    @Bean
    public WechatXcxUserNotifyWorker wechatXcxUserNotifyWorker() {
        return new WechatXcxUserNotifyWorker();
    }

}
