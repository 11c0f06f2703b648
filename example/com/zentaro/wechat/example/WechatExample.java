/*
 * Runs one pass through the library inside a Spring context built from WechatExampleConfiguration.
 * It exchanges an OAuth code for a user's openId, sends one template message through the notify
 * worker whose channel is WECHAT, then reads the tracer's success count. Last, it prints a JS-SDK
 * signature for a page. The try-with-resources closes the context once the steps end, so the beans
 * are live only within it.
 */
package com.zentaro.wechat.example;

import com.alibaba.fastjson.JSONObject;
import com.xiaomai.notify.INotifyWorker;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyMessage;
import com.xiaomai.notify.model.NotifyTargetMessage;
import com.xiaomai.notify.trace.NotifyTracer;
import com.zentaro.wechat.service.WechatJSAPIService;
import com.zentaro.wechat.service.WechatOAuthService;

import java.util.Collections;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.zentaro.wechat.example.WechatExampleConfiguration.OWN_APP_ID;

/**
 * A short tour of the library against the WeChat API (the stand-in, with -Dwechat.api.base):
 * a user's openId from an OAuth code, a template message to that user through the WECHAT notify
 * worker, and the JS-SDK signature of a page.
 */
public class WechatExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(WechatExampleConfiguration.class)) {
            // The openId is stored under "user-1", the same id the notify target below carries.
            String openId = context.getBean(WechatOAuthService.class).syncUserOpenId(OWN_APP_ID, "example-oauth-code", "user-1");
            System.out.println("openId of user-1: " + openId);

            // findFirst().get() throws NoSuchElementException when no worker bean reports the
            // channel WECHAT.
            INotifyWorker worker = context.getBeansOfType(INotifyWorker.class).values().stream()
                    .filter(w -> "WECHAT".equals(w.getChannel())).findFirst().get();
            // TM00015 is the template type given to the builder; the arguments hold the fields
            // first and keyword1 plus a url entry.
            NotifyMessage message = NotifyMessage.builder("TM00015")
                    .arguments(new JSONObject().fluentPut("first", "Your order has shipped")
                            .fluentPut("keyword1", "A-1001").fluentPut("url", "https://example.com/orders/A-1001"))
                    .build();
            // The source entity carries the app id and the trace id, and the one target carries
            // only the user id. The last JSONObject is an empty extra parameter object.
            worker.send(new NotifyEntity(OWN_APP_ID, Collections.emptyMap(), "trace-1"),
                    Collections.singletonList(new NotifyTargetMessage(message,
                            Collections.singletonList(new NotifyEntity("user-1", Collections.emptyMap(), null)))),
                    new JSONObject());
            // The count is the tracer's running total under WECHAT:success, read after send has
            // returned.
            System.out.println("template messages sent: " + context.getBean(NotifyTracer.class).count("WECHAT:success"));

            System.out.println("JS-SDK signature: "
                    + context.getBean(WechatJSAPIService.class).getWechatSignature("https://example.com/page"));
        }
    }
}
