/*
 * Placed on a configuration type, this annotation brings in what EnableNotifyWorker enables and
 * imports WechatNotifyConfiguration, which registers the two user notify worker beans.
 */
package com.zentaro.wechat.config;

import com.xiaomai.notify.annotation.EnableNotifyWorker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@EnableNotifyWorker
@Import({WechatNotifyConfiguration.class})
public @interface EnableWechatNotify {
}
