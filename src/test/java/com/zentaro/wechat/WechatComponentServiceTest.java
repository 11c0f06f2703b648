/*
 * Tests the component service through helpers inherited from WechatTestSupport: a verify ticket is
 * received, an admin consents for an authorizer, and the resulting authorization code is
 * exchanged. The exchange must store the refresh token and cache the access token. Authorizer info
 * and industries must then answer per app.
 */
package com.zentaro.wechat;

import com.zentaro.wechat.api.model.ComponentAuthInfo;
import com.zentaro.wechat.constant.IndustryType;
import com.zentaro.wechat.service.WechatComponentService;
import com.zentaro.wechat.store.AuthRefreshTokenStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The component's pre-auth code, authorization, authorizer info and industries.
 */
class WechatComponentServiceTest extends WechatTestSupport {

    private final WechatComponentService service = bean(WechatComponentService.class);

    @Test
    void preAuthCodeIsIssuedAndTakesTheAdminsConsent() {
        // A verify ticket is pushed before consent asks for a pre-auth code.
        receiveVerifyTicket(pushedVerifyTicket());
        assertNotNull(consent("wx_authorizer_preauth"));
    }

    @Test
    void authorizationStoresTheRefreshTokenAndCachesTheAccessToken() {
        receiveVerifyTicket(pushedVerifyTicket());
        String authCode = consent("wx_authorizer_sync");
        ComponentAuthInfo auth = service.syncAccessTokenAndRefreshToken(authCode);
        assertEquals("wx_authorizer_sync", auth.getAuthAppId());
        assertEquals(auth.getAuthRefreshToken(), bean(AuthRefreshTokenStore.class).load("wx_authorizer_sync"));
        // The access token lands in the wechatAccessToken cache under the authorizer app id, the
        // same cache the template tests read the own app's token from.
        assertEquals(auth.getAuthAccessToken(), cache("wechatAccessToken").get("wx_authorizer_sync"));
        // an authorization code is exchanged once
        assertThrows(IllegalStateException.class, () -> service.syncAccessTokenAndRefreshToken(authCode));
    }

    @Test
    void authorizerInfoAnswersForAuthorizedApps() {
        authorize("wx_authorizer_info");
        assertTrue(service.getAuthorizerInfo("wx_authorizer_info").contains("\"authorizer_appid\":\"wx_authorizer_info\""));
        // An app never authorized gets no exception but an answer carrying error code 61003.
        assertTrue(service.getAuthorizerInfo("wx_never_authorized").contains("61003"));
    }

    @Test
    void industriesSetComeBackWithTheirClassNames() {
        authorize("wx_authorizer_industry");
        // IT_INTERNET goes in as primary and CATERING as secondary, matching the class names
        // checked below.
        service.setIndustry("wx_authorizer_industry", IndustryType.IT_INTERNET, IndustryType.CATERING);
        String info = service.getIndustryInfo("wx_authorizer_industry");
        assertTrue(info.contains("primaryIndustry=IndustryInfoItem(firstClass=IT科技, secondClass=互联网/电子商务)"), info);
        assertTrue(info.contains("secondaryIndustry=IndustryInfoItem(firstClass=餐饮, secondClass=餐饮)"), info);
    }
}
