package com.zentaro.wechat;

import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;
import com.zentaro.cache.loader.CacheToken;
import com.zentaro.wechat.api.helper.WechatJSAPIHelper;
import com.zentaro.wechat.api.helper.WechatMenuAPIHelper;
import com.zentaro.wechat.api.model.ComponentAuthInfo;
import com.zentaro.wechat.service.WechatJSAPIService;
import com.zentaro.wechat.store.AuthRefreshTokenStore;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.zentaro.wechat.example.WechatExampleConfiguration.OWN_APP_ID;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Access tokens, the component's verify ticket and token, the JS-SDK signature and the menu.
 */
class WechatTokenTest extends WechatTestSupport {

    /**
     * Read through the static shared context, so entries loaded here can outlive this test
     * instance.
     */
    private final CacheToken<String> accessTokens = cache("wechatAccessToken");

    @Test
    void ownAppTokenIsLoadedWithItsSecretAndCached() {
        String token = accessTokens.get(OWN_APP_ID);
        assertNotNull(WechatJSAPIHelper.getJSAPITicket(token).get());
        assertEquals(token, accessTokens.get(OWN_APP_ID));

        // the key-less get() loads the main app's token once and keeps it
        String mainToken = accessTokens.get();
        // For this to hold, the key-less load must also write its token under OWN_APP_ID,
        // replacing the token read above, as CacheToken stores each entry the loader returns.
        assertEquals(mainToken, accessTokens.get(OWN_APP_ID));
        assertEquals(mainToken, accessTokens.get());
    }

    @Test
    void authorizerTokenIsRefreshedThroughTheComponentAndTheRotatedRefreshTokenStored() {
        ComponentAuthInfo auth = authorize("wx_authorizer_token");
        AuthRefreshTokenStore store = bean(AuthRefreshTokenStore.class);
        assertEquals(auth.getAuthRefreshToken(), store.load("wx_authorizer_token"));

        accessTokens.del("wx_authorizer_token");
        String token = accessTokens.get("wx_authorizer_token");
        assertNotEquals(auth.getAuthAccessToken(), token);
        assertNotEquals(auth.getAuthRefreshToken(), store.load("wx_authorizer_token"));
        assertNotNull(WechatJSAPIHelper.getJSAPITicket(token).get());

        // the old refresh token stopped working: a second refresh works only with the stored one
        accessTokens.del("wx_authorizer_token");
        assertNotEquals(token, accessTokens.get("wx_authorizer_token"));
    }

    @Test
    void wrongSecretFailsTheLoad() {
        Exception e = assertThrows(IllegalStateException.class, () -> accessTokens.get(WRONG_SECRET_APP_ID));
        assertTrue(e.getMessage().contains("40125"), e.getMessage());
    }

    @Test
    void pushedVerifyTicketIsCachedAndLoadsTheComponentToken() {
        CacheToken<String> componentTokens = cache("wechatComponentAccessToken");
        receiveVerifyTicket(pushedVerifyTicket());
        assertNotNull(cache("wechatComponentVerifyTicket").get());
        componentTokens.del("-");
        assertNotNull(componentTokens.get());
    }

    @Test
    void tamperedOrForeignVerifyTicketLeavesNoTicket() {
        CacheToken<String> tickets = cache("wechatComponentVerifyTicket");
        // Clears any ticket left by earlier tests, so a null below can only mean the library
        // rejected the push.
        tickets.del("-");
        JSONObject push = pushedVerifyTicket();
        String signature = push.getString("msg_signature");
        // Changes only the first hex digit (0 becomes 1, any other becomes 0), so the signature
        // keeps its length and form but no longer matches.
        receiveVerifyTicket(push.fluentPut("msg_signature", (signature.startsWith("0") ? "1" : "0") + signature.substring(1)));
        assertNull(tickets.get());

        // A push encrypted and addressed for an app other than the configured component must not
        // be stored as the component's ticket.
        receiveVerifyTicket(pushedVerifyTicket(OWN_APP_ID));
        assertNull(tickets.get());
    }

    @Test
    void jsSdkSignatureRecomputesFromItsOwnFields() {
        Map<String, String> sign = bean(WechatJSAPIService.class).getWechatSignature("https://example.com/a?b=1");
        assertEquals(OWN_APP_ID, sign.get("appId"));
        assertEquals("https://example.com/a?b=1", sign.get("url"));
        // The signed string lists its fields in ascending name order; the signature is the
        // lowercase hex SHA-1 of exactly this text.
        String text = "jsapi_ticket=" + sign.get("jsapi_ticket") + "&noncestr=" + sign.get("nonceStr")
                + "&timestamp=" + sign.get("timestamp") + "&url=" + sign.get("url");
        assertEquals(Hashing.sha1().hashString(text, StandardCharsets.UTF_8).toString(), sign.get("signature"));
    }

    @Test
    void menuIsCreatedAndARefusedMenuIsAnError() {
        WechatMenuAPIHelper.createMenu(accessTokens.get(OWN_APP_ID),
                "{\"button\":[{\"type\":\"view\",\"name\":\"Shop\",\"url\":\"https://example.com/shop\"}]}").get();
        assertEquals("Shop", standIn.menu(OWN_APP_ID).getJSONArray("button").getJSONObject(0).getString("name"));
        Exception e = assertThrows(IllegalStateException.class,
                () -> WechatMenuAPIHelper.createMenu(accessTokens.get(OWN_APP_ID), "{\"button\":\"Shop\"}").get());
        assertTrue(e.getMessage().contains("40016"), e.getMessage());
    }
}
