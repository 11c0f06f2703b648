/*
 * Calls each notify worker's send directly with a source entity, a list of target messages and an
 * extra JSONObject. It then inspects what was delivered and how the NotifyTracer counts changed.
 * Counts are read before each send and compared after, because the tracer bean is shared across
 * tests and its totals keep growing. The helpers entity and messages build the inputs, and keyword
 * reads a delivered field back.
 */
package com.zentaro.wechat;

import com.alibaba.fastjson.JSONObject;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyMessage;
import com.xiaomai.notify.model.NotifyTargetMessage;
import com.xiaomai.notify.trace.NotifyTracer;
import com.zentaro.wechat.notify.WechatNotifyWorker;
import com.zentaro.wechat.notify.WechatUserNotifyWorker;
import com.zentaro.wechat.notify.WechatXcxUserNotifyWorker;
import com.zentaro.wechat.store.WechatOpenIdStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.zentaro.wechat.example.WechatExampleConfiguration.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The three notify workers, called as the notify framework calls them.
 */
class WechatNotifyWorkerTest extends WechatTestSupport {

    private final NotifyTracer tracer = bean(NotifyTracer.class);

    /**
     * Builds an entity from alternating key and value strings, e.g. entity("ann", "name", "Ann")
     * gives attributes {name=Ann} and trace id trace-ann. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static NotifyEntity entity(String id, String... attrs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < attrs.length; i += 2) {
            map.put(attrs[i], attrs[i + 1]);
        }
        return new NotifyEntity(id, map, "trace-" + id);
    }

    /**
     * Wraps one message, built from the template id and arguments and addressed to all the given
     * targets, in a one-element list.
     */
    private static List<NotifyTargetMessage> messages(String templateId, JSONObject arguments, NotifyEntity... targets) {
        return Collections.singletonList(new NotifyTargetMessage(
                NotifyMessage.builder(templateId).arguments(arguments).build(), Arrays.asList(targets)));
    }

    /**
     * Reads the value of one data item of a delivered message. back counts from the latest
     * delivery: the tests below use 0 for the last send and 1 for the one before.
     */
    private static String keyword(int back, String name) {
        return deliveredData(back).getJSONObject(name).getString("value");
    }

    @Test
    void userWorkerFillsFormatFieldsFromTargetAndSourceAttributes() {
        // Gives ann an openId in the own app, so the user worker can address the target ann.
        userOpenId(OWN_APP_ID, "code-ann", "ann");
        int successes = tracer.count("WECHAT:success");
        // Only keyword1 is listed in @formatFields, so only its placeholders are filled from the
        // target's and the source's attributes. keyword2 keeps its text as given.
        bean(WechatUserNotifyWorker.class).send(entity(OWN_APP_ID, "shop", "Tea House"),
                messages("TM20001", new JSONObject().fluentPut("keyword1", "Hello {{target.name}} from {{source.shop}}")
                        .fluentPut("keyword2", "{{target.name}}"), entity("ann", "name", "Ann")),
                new JSONObject().fluentPut("@formatFields", Collections.singletonList("keyword1")));
        assertEquals("Hello Ann from Tea House", keyword(0, "keyword1"));
        assertEquals("{{target.name}}", keyword(0, "keyword2"));
        assertEquals(successes + 1, tracer.count("WECHAT:success"));
    }

    @Test
    void userWorkerCountsErrorsAndGoesOnAfterAFailedSend() {
        // After the next line bob holds two openIds in the store: the refused one first and the
        // issued one last.
        bean(WechatOpenIdStore.class).store(OWN_APP_ID, "bob", "o-never-issued");
        String openId = userOpenId(OWN_APP_ID, "code-bob", "bob");
        int successes = tracer.count("WECHAT:success");
        int errors = tracer.count("WECHAT:error");
        bean(WechatUserNotifyWorker.class).send(entity(OWN_APP_ID),
                messages("TM20002", new JSONObject().fluentPut("keyword1", "for bob"), entity("nobody"), entity("bob")),
                new JSONObject());
        // one error for the user without openId, one for the openId WeChat refuses
        assertEquals(errors + 2, tracer.count("WECHAT:error"));
        assertEquals(successes + 1, tracer.count("WECHAT:success"));
        // The one success went to the openId that userOpenId returned.
        assertEquals(openId, delivered(0).getString("touser"));
    }

    @Test
    void xcxWorkerSendsEachMessageWithItsOwnData() {
        // Registers AT0007 with the mini-program so the sends below have a template to find.
        addXcxTemplate("AT0007");
        String openId = xcxOpenId("js-code-worker");
        // The arguments carry the app id, openId, form id and jump url. clone gives each message
        // its own copy, so setting keyword1 on one leaves the other unchanged.
        JSONObject arguments = new JSONObject().fluentPut("appId", XCX_APP_ID).fluentPut("openId", openId)
                .fluentPut("formId", "form-worker").fluentPut("jumpUrl", "pages/order");
        List<NotifyTargetMessage> both = Arrays.asList(
                messages("AT0007", arguments.clone().fluentPut("keyword1", "first"), entity("u1")).get(0),
                messages("AT0007", arguments.clone().fluentPut("keyword1", "second"), entity("u2")).get(0));
        bean(WechatXcxUserNotifyWorker.class).send(entity(XCX_APP_ID), both, new JSONObject());
        // The first message is found at 1 and the second at 0, each with its own keyword1.
        assertEquals("first", keyword(1, "keyword1"));
        assertEquals("second", keyword(0, "keyword1"));
    }

    @Test
    void plainWorkerSendsToTheTargetOpenId() {
        // No user id is passed, since the plain worker takes the openId itself as the target id.
        String openId = userOpenId(OWN_APP_ID, "code-carl", null);
        bean(WechatNotifyWorker.class).send(entity(OWN_APP_ID),
                messages("TM20003", new JSONObject().fluentPut("keyword1", "direct"), entity(openId)), new JSONObject());
        assertEquals("direct", keyword(0, "keyword1"));
        assertEquals(openId, delivered(0).getString("touser"));
    }
}
