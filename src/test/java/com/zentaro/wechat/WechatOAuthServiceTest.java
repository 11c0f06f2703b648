/*
 * Tests WechatOAuthService for its own apps and for authorizers through the component. A synced
 * openId must be queryable back by user id, a blank code must give null, and an unknown user must
 * throw. The raw queries must return WeChat's JSON fields.
 */
package com.zentaro.wechat;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.wechat.service.WechatOAuthService;
import com.zentaro.wechat.store.WechatOpenIdStore;

import org.junit.jupiter.api.Test;

import static com.zentaro.wechat.example.WechatExampleConfiguration.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Users' openIds through OAuth, of our own apps and through the component, and the raw queries.
 */
class WechatOAuthServiceTest extends WechatTestSupport {

    private final WechatOAuthService service = bean(WechatOAuthService.class);

    @Test
    void ownAppOpenIdIsSyncedStoredAndQueried() {
        String openId = service.syncUserOpenId(OWN_APP_ID, "code-own", "user-own");
        assertNotNull(openId);
        assertEquals(openId, service.queryUserOpenId(OWN_APP_ID, "user-own"));
        // The two-argument sync, without a user id, yields the same openId for the same code.
        assertEquals(openId, service.syncUserOpenId(OWN_APP_ID, "code-own"));
    }

    @Test
    void authorizerOpenIdIsSyncedThroughTheComponent() {
        // The app must be authorized to the component first; the last check shows that an app
        // never authorized gets null instead of an openId.
        authorize("wx_authorizer_oauth");
        String openId = service.syncUserOpenId("wx_authorizer_oauth", "code-component", "user-component");
        assertNotNull(openId);
        assertEquals(openId, service.queryUserOpenId("wx_authorizer_oauth", "user-component"));
        assertNull(service.syncUserOpenId("wx_not_authorized", "code-component", "user-component"));
    }

    @Test
    void blankCodeGivesNullAndStoresNothing() {
        assertNull(service.syncUserOpenId(OWN_APP_ID, "", "user-blank"));
        // loadAll returns an empty copy for a pair never stored, which shows that nothing was
        // written.
        assertTrue(bean(WechatOpenIdStore.class).loadAll(OWN_APP_ID, "user-blank").isEmpty());
    }

    @Test
    void unknownUserFailsWithItsMessage() {
        // The failure is a NullPointerException whose message names both the user and the app.
        Exception e = assertThrows(NullPointerException.class, () -> service.queryUserOpenId(OWN_APP_ID, "nobody"));
        assertEquals("User openId of user: nobody in app: " + OWN_APP_ID + " not found", e.getMessage());
    }

    @Test
    void rawQueriesAnswerWithWechatsFields() {
        JSONObject session = service.getXcxOpenIdFromWeChat(XCX_APP_ID, XCX_APP_SECRET, "js-code");
        assertNotNull(session.getString("openid"));
        assertNotNull(session.getString("session_key"));

        JSONObject token = service.queryAccessTokenAndOpenId(OWN_APP_ID, OWN_APP_SECRET, "code-raw");
        JSONObject user = service.queryUserInfo(token.getString("access_token"), token.getString("openid"));
        assertEquals(token.getString("openid"), user.getString("openid"));
        // A wrong secret comes back in the answer's errcode, 40125, not as an exception.
        assertEquals(40125, service.queryAccessTokenAndOpenId(OWN_APP_ID, "wrong", "code-raw").getIntValue("errcode"));
    }
}
