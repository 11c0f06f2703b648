/*
 * Sends WeChat template messages for the "WECHAT" channel, using the source entity's id as the app
 * id and each target entity's id directly as the openId. For every target of every message it
 * calls WechatTMessageService.sendTemplateMessage with the message's template id, an optional
 * "url" argument and the whole argument map parsed as TemplateMessageData. Nothing is caught, so a
 * missing id or a failed send propagates to the caller and the remaining targets are not sent.
 */
package com.zentaro.wechat.notify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zentaro.wechat.api.model.TemplateMessageData;
import com.zentaro.wechat.service.WechatTMessageService;
import com.xiaomai.notify.INotifyWorker;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyMessage;
import com.xiaomai.notify.model.NotifyTargetMessage;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WechatNotifyWorker implements INotifyWorker {

        private static final Logger log = LoggerFactory.getLogger(WechatNotifyWorker.class);

        @Resource
        private WechatTMessageService wechatTMessageService;

        @Override
        public void send(NotifyEntity source, List<NotifyTargetMessage> targetMessages, JSONObject notifyAttrs) {
            // Checked once before the loop; a null app id throws NullPointerException with this
            // message before anything is sent.
            String appId = Objects.requireNonNull(source.getEntityId(), "Wechat appId not provided");

            log.info("Prepare to notify {} template messages from app: {}", targetMessages.size(), appId);
            for (NotifyTargetMessage targetMessage : targetMessages) {
                NotifyMessage message = targetMessage.getMessage();

                targetMessage.getTargets().forEach(target -> {
                    String targetOpenId = Objects.requireNonNull(target.getEntityId(), "Wechat openId not provided");
                    // Checked per target, so a message lacking a template id fails only when its
                    // first target is reached, after earlier messages have already gone out.
                    String templateType = Objects.requireNonNull(message.getTemplateID(), "Wechat template (short) id not provided");

                    wechatTMessageService.sendTemplateMessage(appId, targetOpenId, templateType,
                            getUrl(message),
                            getTemplateMessageData(message));

                    log.info("Sent template message of template: {} to openId: {}", templateType, targetOpenId);
                });
            }
        }

        @Override
        public String getChannel() {
            return "WECHAT";
        }

    private static TemplateMessageData getTemplateMessageData(NotifyMessage notifyMessage) {
        // The whole argument map, including any "url" entry, is serialized and parsed into
        // TemplateMessageData, so argument keys must match that class's fields to be kept.
        return JSON.parseObject(notifyMessage.getArguments().toString(), TemplateMessageData.class);
    }

    private static String getUrl(NotifyMessage notifyMessage) {
        // Returns null when the arguments are null or empty or have no "url" key, so the template
        // message is sent without a link.
        return MapUtils.isNotEmpty(notifyMessage.getArguments()) && notifyMessage.getArguments().containsKey("url") ?
                notifyMessage.getArguments().get("url").toString() : null;
    }
}
