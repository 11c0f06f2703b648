/*
 * Tests official-account template messages, their stored template ids and the lock that guards
 * them, plus mini-program template messages and the code image. The helper send fixes the app, url
 * and first line, so each test varies only the openId, template type and keyword1. The lock tests
 * hold the CacheLock under app id, "-" and template type from the test thread, start other
 * threads, and use awaitLockWait until they block. Template ids persist in the shared
 * WechatTemplateIdStore, so each test uses a template type of its own.
 */
package com.zentaro.wechat;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.cache.loader.CacheLock;
import com.zentaro.wechat.api.helper.WechatTemplateAPIHelper;
import com.zentaro.wechat.api.helper.WechatXcxTemplateManagerAPIHelper;
import com.zentaro.wechat.api.model.TemplateInfo;
import com.zentaro.wechat.api.model.TemplateMessageData;
import com.zentaro.wechat.api.model.WechatXcxSendData;
import com.zentaro.wechat.service.WechatTMessageService;
import com.zentaro.wechat.service.WechatXcxTMessageService;
import com.zentaro.wechat.store.WechatTemplateIdStore;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static com.zentaro.wechat.example.WechatExampleConfiguration.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Official-account and mini-program template messages, and the mini-program code image.
 */
class WechatTemplateMessageTest extends WechatTestSupport {

    private final WechatTMessageService messages = bean(WechatTMessageService.class);
    private final WechatXcxTMessageService xcxMessages = bean(WechatXcxTMessageService.class);
    private final WechatTemplateIdStore templateIds = bean(WechatTemplateIdStore.class);
    /**
     * bean(CacheLock.class) yields the raw type, and assigning it to CacheLock<String> is
     * unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private final CacheLock<String> templateLock = bean(CacheLock.class);

    private String send(String openId, String templateType, String keyword1) {
        return messages.sendTemplateMessage(OWN_APP_ID, openId, templateType, "https://example.com/orders/1",
                TemplateMessageData.builder().first("Order update").keyword1(keyword1).build());
    }

    @Test
    void templateMessageAddsStoresAndReusesItsTemplateId() {
        String openId = userOpenId(OWN_APP_ID, "code-template", null);
        // With no stored id, the send adds the template and stores its id under TM10001, and the
        // delivered message carries that id.
        String msgId = send(openId, "TM10001", "A-1");
        String templateId = templateIds.load(OWN_APP_ID, "TM10001");
        JSONObject sent = delivered(0);
        assertEquals(msgId, sent.getString("msgid"));
        assertEquals(templateId, sent.getString("template_id"));
        assertEquals("A-1", deliveredData(0).getJSONObject("keyword1").getString("value"));

        // A second send gets a new msgid but reuses the stored template id instead of adding
        // another.
        assertNotEquals(msgId, send(openId, "TM10001", "A-2"));
        assertEquals(templateId, templateIds.load(OWN_APP_ID, "TM10001"));
    }

    @Test
    void staleTemplateIdAnswered40037IsRefreshedAndResent() {
        String openId = userOpenId(OWN_APP_ID, "code-template", null);
        // Seeding an id WeChat does not know makes the first try fail; the send still returns a
        // msgid, and the store ends up with a new id.
        templateIds.store(OWN_APP_ID, "TM10002", "stale-template-id");
        assertNotNull(send(openId, "TM10002", "B-1"));
        assertNotEquals("stale-template-id", templateIds.load(OWN_APP_ID, "TM10002"));
        assertEquals("B-1", deliveredData(0).getJSONObject("keyword1").getString("value"));
    }

    @Test
    void templateLimit45026CleansUpAndAddsAgain() {
        String openId = userOpenId(OWN_APP_ID, "code-template", null);
        String token = cache("wechatAccessToken").get(OWN_APP_ID);
        // orElseGet(e -> null) gives null on the first error result, so the loop adds templates
        // until the account refuses any more.
        while (WechatTemplateAPIHelper.addTemplateId(token, "TM-fill").orElseGet(e -> null) != null) {
        }
        assertNotNull(send(openId, "TM10003", "C-1"));
        List<TemplateInfo> left = WechatTemplateAPIHelper.getAllTemplateIds(token).get();
        // After the cleanup only the newly added template is left, and it is the one stored for
        // TM10003.
        assertEquals(1, left.size());
        assertEquals(templateIds.load(OWN_APP_ID, "TM10003"), left.get(0).getTemplateId());
    }

    /**
     * Until the thread waits on the template lock (or has ended).
     */
    private static void awaitLockWait(Thread thread) throws InterruptedException {
        // Polls every 10 ms; the loop also stops once the thread has died, so a thread that ends
        // early cannot hang the test.
        while (thread.isAlive() && thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
    }

    @Test
    void templateLockIsHeldUntilTheIdAddedAfter45026IsStored() throws InterruptedException {
        String openId = userOpenId(OWN_APP_ID, "code-template", null);
        String token = cache("wechatAccessToken").get(OWN_APP_ID);
        while (WechatTemplateAPIHelper.addTemplateId(token, "TM-fill").orElseGet(e -> null) != null) {
        }
        // The one-element array lets the lambda hand its read back, and join makes that write
        // visible to the test thread.
        String[] seen = new String[1];
        Thread other = new Thread(() -> {
            templateLock.getLock(OWN_APP_ID + "-TM10004");
            seen[0] = templateIds.load(OWN_APP_ID, "TM10004");
            templateLock.releaseLock(OWN_APP_ID + "-TM10004");
        });
        templateLock.getLock(OWN_APP_ID + "-TM10004");
        other.start();
        awaitLockWait(other);
        assertNotNull(send(openId, "TM10004", "D-1"));
        other.join();
        // other reads the store only after getting the lock, so matching ids show the lock was not
        // free before the new template id was stored.
        assertEquals(templateIds.load(OWN_APP_ID, "TM10004"), seen[0]);
    }

    @Test
    void concurrentSendsWithoutAStoredIdShareTheOneTemplateAdded() throws InterruptedException {
        String openId = userOpenId(OWN_APP_ID, "code-template", null);
        cache("wechatAccessToken").get(OWN_APP_ID);
        // Holding the lock before the senders start makes both block on it. Once it is released
        // they run with no stored id, and both deliveries must carry the same id, so only one
        // template was added.
        templateLock.getLock(OWN_APP_ID + "-TM10005");
        List<Thread> senders = Arrays.asList(new Thread(() -> send(openId, "TM10005", "E-1")),
                new Thread(() -> send(openId, "TM10005", "E-2")));
        senders.forEach(Thread::start);
        for (Thread sender : senders) {
            awaitLockWait(sender);
        }
        templateLock.releaseLock(OWN_APP_ID + "-TM10005");
        for (Thread sender : senders) {
            sender.join();
        }
        String templateId = templateIds.load(OWN_APP_ID, "TM10005");
        assertEquals(templateId, delivered(0).getString("template_id"));
        assertEquals(templateId, delivered(1).getString("template_id"));
    }

    @Test
    void templateListsRefusedByWeChatAreErrorResults() {
        // A refused token surfaces as an IllegalStateException from get on the result, with
        // WeChat's error code 40001 in its message.
        Exception e = assertThrows(IllegalStateException.class, () -> WechatTemplateAPIHelper.getAllTemplateIds("expired-token").get());
        assertTrue(e.getMessage().contains("40001"), e.getMessage());
        assertThrows(IllegalStateException.class, () -> WechatXcxTemplateManagerAPIHelper.getTemplateList("expired-token", 0, 20).get());
    }

    @Test
    void xcxCodeImageHasTheRequestedWidth() throws IOException {
        // The width entry goes into the code request; the decoded image must be exactly 280 pixels
        // wide.
        BufferedImage image = ImageIO.read(messages.getXcxStream(XCX_APP_ID,
                Collections.singletonMap("width", 280)));
        assertEquals(280, image.getWidth());
    }

    @Test
    void xcxTemplateMessageIsSentWithTheTemplateFoundByTitle() {
        String templateId = addXcxTemplate("AT0002");
        String openId = xcxOpenId("js-code-template");
        // The result is WeChat's error code as a string, "0" on success.
        assertEquals("0", xcxMessages.sendXcxTemplateMessage(XCX_APP_ID, openId, "AT0002", "form-1",
                WechatXcxSendData.builder().keyword1("Paid").build(), "pages/order"));
        assertEquals(templateId, templateIds.load(XCX_APP_ID, "AT0002"));
        assertEquals("Paid", deliveredData(0).getJSONObject("keyword1").getString("value"));
    }

    @Test
    void xcxTemplateWithoutTitleMatchGetsAnEmptyIdThatIsRefused() {
        String openId = xcxOpenId("js-code-template");
        // No template title matches AT0104, so an empty id is stored and WeChat refuses the send
        // with 40037.
        assertEquals("40037", xcxMessages.sendXcxTemplateMessage(XCX_APP_ID, openId, "AT0104", "form-2",
                WechatXcxSendData.builder().keyword1("Booked").build(), "pages/booking"));
        assertEquals("", templateIds.load(XCX_APP_ID, "AT0104"));
    }

    @Test
    void xcxTemplateBeyondTheFirstPageOfTwentyIsFound() {
        // Twenty AT0007 templates fill a first page of twenty, pushing AT0010 onto the second
        // page, which the lookup must still reach.
        for (int i = 0; i < 20; i++) {
            addXcxTemplate("AT0007");
        }
        String templateId = addXcxTemplate("AT0010");
        String openId = xcxOpenId("js-code-template");
        assertEquals("0", xcxMessages.sendXcxTemplateMessage(XCX_APP_ID, openId, "AT0010", "form-3",
                WechatXcxSendData.builder().keyword1("Refunded").build(), "pages/refund"));
        assertEquals(templateId, templateIds.load(XCX_APP_ID, "AT0010"));
    }

    @Test
    void xcxTemplateLockIsFreedWhenTheTitleLookupFails() {
        String openId = xcxOpenId("js-code-template");
        // AT9999 matches no template and the lookup fails with IllegalStateException.
        // assertTimeoutPreemptively runs the second call on a separate thread, so a lock left held
        // by the first call would make it time out after ten seconds.
        Executable send = () -> xcxMessages.sendXcxTemplateMessage(XCX_APP_ID, openId, "AT9999", "form-4",
                WechatXcxSendData.builder().keyword1("None").build(), "pages/none");
        assertThrows(IllegalStateException.class, send);
        // another caller, on another thread, is not kept waiting on the lock
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class, send));
    }
}
