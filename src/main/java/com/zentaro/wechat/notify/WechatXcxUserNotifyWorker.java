/*
 * Sends WeChat mini-program template messages for the "XCX" channel. For each target of each
 * message, it calls WechatXcxTMessageService.sendXcxTemplateMessage with the message's template
 * id, four values read from the arguments and the whole argument map parsed as WechatXcxSendData.
 * A returned code of "0" is logged as success. Any other code, or an exception from the send, is
 * only logged. No tracer counts are kept, and no id is null-checked here.
 */
package com.zentaro.wechat.notify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zentaro.wechat.api.model.WechatXcxSendData;
import com.zentaro.wechat.service.WechatXcxTMessageService;
import com.xiaomai.notify.INotifyWorker;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyMessage;
import com.xiaomai.notify.model.NotifyTargetMessage;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信小程序-模版消息推送
 * <p>
 * Takes appId, openId, formId and jumpUrl from the message arguments, not from the source or
 * target entities. Every target of a message is therefore sent with the same values.
 */
public class WechatXcxUserNotifyWorker implements INotifyWorker {

    private static final Logger log = LoggerFactory.getLogger(WechatXcxUserNotifyWorker.class);

    @Resource
    private WechatXcxTMessageService wechatXcxTMessageService;

    /**
     * Result code that sendXcxTemplateMessage returns for a successful send.
     */
    private static final String OK = "0";

    @Override
    public void send(NotifyEntity source, List<NotifyTargetMessage> targetMessages, JSONObject notifyAttrs) {
        for (NotifyTargetMessage targetMessage : targetMessages) {
            NotifyMessage message = targetMessage.getMessage();

            targetMessage.getTargets().forEach(target -> {
                JSONObject arguments = message.getArguments();
                String templateType = message.getTemplateID();
                // These reads sit outside the try, so null arguments or a non-string value throw
                // out of send and end the whole loop.
                String openId = (String) arguments.get("openId");
                String formId = (String) arguments.get("formId");
                String appId = (String) arguments.get("appId");
                String jumpUrl = (String) arguments.get("jumpUrl");
                try {
                    String errorType = wechatXcxTMessageService.sendXcxTemplateMessage(appId, openId, templateType,
                            formId, getWechatXcxSendData(message), jumpUrl);
                    // A null result throws NullPointerException here, which the catch below logs
                    // as a failure.
                    if (errorType.equals(OK)) {
                        log.info("Wechat template message sending succeeded! errorType: {}, templateType: {}, source: {}, target: {}, openId: {}, message: {}",
                                errorType, templateType, source, target, openId, message);
                    } else {
                        log.error("Wechat template message sending failed! errorType: {}, target: {}, message: {}",
                                errorType, target, openId);
                    }

                } catch (Exception e) {
                    // Catching per target lets the remaining targets and messages continue. Only
                    // the exception message is logged, without the stack trace.
                    log.error("Wechat template message sending failed! " +
                                    "source: {}, target: {}, message: {}, attributes: {}, reason: {}",
                            source, target, message, notifyAttrs.toJSONString(), e.getMessage());
                }
            });
        }
    }

    @Override
    public String getChannel() {
        return "XCX";
    }

    private static WechatXcxSendData getWechatXcxSendData(NotifyMessage notifyMessage) {
        // The whole argument map, including appId, openId, formId and jumpUrl, is parsed into
        // WechatXcxSendData, so only keys matching that class's fields are kept.
        return JSON.parseObject(notifyMessage.getArguments().toString(), WechatXcxSendData.class);
    }
}
