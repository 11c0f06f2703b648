/*
 * Sends WeChat template messages where each target entity id is a user key, not an openId:
 * WechatOpenIdStore.loadAll resolves the app id and user key to that user's openIds, and one
 * message goes to each. Before sending, customizeByEntity fills placeholders such as
 * {{target.name}} and {{source.shop}} in the argument fields named by notifyAttrs "@formatFields",
 * using the entities' attributes. Each outcome is counted through NotifyTracer under "WECHAT",
 * keyed by the source trace id and the message trace type. A failed send to one openId is logged
 * and counted without stopping the loop, while a missing id throws.
 */
package com.zentaro.wechat.notify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zentaro.wechat.api.model.TemplateMessageData;
import com.zentaro.wechat.service.WechatTMessageService;
import com.zentaro.wechat.store.WechatOpenIdStore;
import com.xiaomai.notify.INotifyWorker;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyMessage;
import com.xiaomai.notify.model.NotifyTargetMessage;
import com.xiaomai.notify.trace.NotifyTracer;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WechatUserNotifyWorker implements INotifyWorker {

    private static final Logger log = LoggerFactory.getLogger(WechatUserNotifyWorker.class);

    @Resource
    private WechatTMessageService wechatTMessageService;

    @Resource
    private WechatOpenIdStore wechatOpenIdStore;

    @Resource
    private NotifyTracer notifyTracer;

    /**
     * Returns a per-target copy of the message with placeholders filled. For example, with field
     * "first" = "Hi {{target.name}} from {{source.shop}}", target attrs name=Li and source attrs
     * shop=A, the result is "Hi Li from A". Placeholders with no matching attribute are left as
     * written.
     */
    private static NotifyMessage customizeByEntity(NotifyMessage rawMessage, NotifyEntity source, NotifyEntity target, JSONObject notifyAttrs) {
        // notifyAttrs must be non-null; when the key is absent or its array is empty, the raw
        // message is returned unchanged.
        JSONArray formatFields = notifyAttrs.getJSONArray("@formatFields");
        if (CollectionUtils.isNotEmpty(formatFields)) {
            // Works on a copy because the same raw message is reused for every target, and its
            // placeholders must survive for the next one.
            JSONObject newArgs = new JSONObject().fluentPutAll(rawMessage.getArguments());
            formatFields.toJavaList(String.class).forEach(field -> {
                String rawValue = newArgs.getString(field);
                // Target attributes are substituted first, then source attributes, each with its
                // own prefix, so the two namespaces never collide.
                String newValue = StrSubstitutor.replace(rawValue, target.getEntityAttrs(), "{{target.", "}}");
                newValue = StrSubstitutor.replace(newValue, source.getEntityAttrs(), "{{source.", "}}");
                newArgs.put(field, newValue);
            });
            // The rebuilt message carries only the template id and the new arguments; the tracer
            // calls below read the trace type from the original message.
            return NotifyMessage.builder(rawMessage.getTemplateID())
                    .arguments(newArgs)
                    .build();
        }
        return rawMessage;
    }

    @Override
    public void send(NotifyEntity source, List<NotifyTargetMessage> targetMessages, JSONObject notifyAttrs) {
        String appId = Objects.requireNonNull(source.getEntityId(), "Wechat appId not provided");
        log.info("Prepare to notify {} template messages from app: {}", targetMessages.size(), appId);

        for (NotifyTargetMessage targetMessage : targetMessages) {
            NotifyMessage message = targetMessage.getMessage();

            targetMessage.getTargets().forEach(target -> {
                // Unlike the other checks, a null user key throws NullPointerException without a
                // message.
                String userKey = Objects.requireNonNull(target.getEntityId());
                String templateType = Objects.requireNonNull(message.getTemplateID(), "Wechat template (short) id not provided");

                // Customized inside the target loop because the substituted values depend on each
                // target's attributes.
                NotifyMessage customizedMessage = customizeByEntity(message, source, target, notifyAttrs);

                List<String> openIds = wechatOpenIdStore.loadAll(appId, userKey);

                // An empty openId list is logged and counted as one error for this user; the
                // forEach below then sends nothing.
                if (CollectionUtils.isEmpty(openIds)) {
                    log.error("Wechat template message sending failed! " +
                            "source: {}, target: {}, message: {}, attributes: {}, reason: {}",
                            source, target, message, notifyAttrs.toJSONString(),
                            String.format("Failed to retrieve openIds of user %s", userKey));
                    notifyTracer.incrError("WECHAT", source.getTraceId(), message.getTraceType());
                }

                openIds.forEach(openId -> {
                    // Each openId gets its own try, so one failed send is logged and counted while
                    // the user's other openIds are still attempted.
                    try {
                        String msgId = wechatTMessageService.sendTemplateMessage(appId, openId, templateType,
                                getUrl(customizedMessage),
                                getTemplateMessageData(customizedMessage));
                        log.info("Wechat template message sending succeeded! id: {}, templateType{}, source: {}, target: {}, openId: {}, message: {}",
                                msgId, templateType, source, target, openId, customizedMessage);
                        // Counted once per openId, so a user with two openIds adds two successes.
                        notifyTracer.incrSuccess("WECHAT", source.getTraceId(), message.getTraceType());
                    } catch (Exception e) {
                        log.error("Wechat template message sending failed! " +
                                        "source: {}, target: {}, message: {}, attributes: {}, reason: {}",
                                source, target, message, notifyAttrs.toJSONString(), e.getMessage(), e);
                        notifyTracer.incrError("WECHAT", source.getTraceId(), message.getTraceType());
                    }
                });
            });
        }
    }

    @Override
    public String getChannel() {
        return "WECHAT";
    }

    private static TemplateMessageData getTemplateMessageData(NotifyMessage notifyMessage) {
        return JSON.parseObject(notifyMessage.getArguments().toString(), TemplateMessageData.class);
    }

    private static String getUrl(NotifyMessage notifyMessage) {
        return MapUtils.isNotEmpty(notifyMessage.getArguments()) && notifyMessage.getArguments().containsKey("url") ?
                notifyMessage.getArguments().get("url").toString() : null;
    }
}
