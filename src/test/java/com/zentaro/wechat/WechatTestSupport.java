package com.zentaro.wechat;

import com.alibaba.fastjson.JSONObject;
import com.zentaro.cache.loader.CacheToken;
import com.zentaro.common.utils.HttpAgent;
import com.zentaro.wechat.api.model.ComponentAuthInfo;
import com.zentaro.wechat.api.url.WechatXcxTemplateManagerAPIUrl;
import com.zentaro.wechat.example.WechatExampleConfiguration;
import com.zentaro.wechat.notify.WechatNotifyWorker;
import com.zentaro.wechat.service.WechatComponentService;
import com.zentaro.wechat.service.WechatOAuthService;
import com.zentaro.wechat.config.WechatAppConfig;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import wechat.standin.WechatApiStandIn;

import static com.zentaro.wechat.example.WechatExampleConfiguration.*;

/**
 * The library joined as a caller joins it (the example's configuration), against the WeChat API
 * stand-in started in-process; one of each for all test classes.
 */
public abstract class WechatTestSupport {

    static final String WRONG_SECRET_APP_ID = "wx_wrong_secret";

    static final WechatApiStandIn standIn;
    static final AnnotationConfigApplicationContext context;

    static {
        try {
            standIn = WechatApiStandIn.start("0", OWN_APP_ID + "=" + OWN_APP_SECRET, XCX_APP_ID + "=" + XCX_APP_SECRET,
                    COMPONENT_APP_ID + "=" + COMPONENT_APP_SECRET, WRONG_SECRET_APP_ID + "=right-secret");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("wechat.api.base", "http://127.0.0.1:" + standIn.port());
        context = new AnnotationConfigApplicationContext(TestConfiguration.class);
    }

    /**
     * The example, with an app whose secret is wrong and the WechatNotifyWorker that a caller
     * registers itself.
     */
    @Configuration
    static class TestConfiguration extends WechatExampleConfiguration {
        @Override
        protected void customizeWechatConfigList(List<WechatAppConfig> wechatAppConfigs) {
            super.customizeWechatConfigList(wechatAppConfigs);
            wechatAppConfigs.add(new WechatAppConfig(WRONG_SECRET_APP_ID, "wrong-secret"));
        }

        @Bean
        public WechatNotifyWorker plainWechatNotifyWorker() {
            return new WechatNotifyWorker();
        }
    }

    static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    @SuppressWarnings("unchecked")
    static CacheToken<String> cache(String name) {
        return context.getBean(name, CacheToken.class);
    }

    /**
     * A stand-in-only request, through the same base URL setting as the library's.
     */
    static JSONObject standInRequest(String pathAndQuery) {
        return HttpAgent.get("https://api.weixin.qq.com" + pathAndQuery).asJSONObject();
    }

    /**
     * WeChat's push of a new verify ticket to the component: msg_signature, timestamp, nonce, body.
     */
    static JSONObject pushedVerifyTicket() {
        return pushedVerifyTicket(COMPONENT_APP_ID);
    }

    static JSONObject pushedVerifyTicket(String componentAppId) {
        return standInRequest("/stub/push_verify_ticket?component_appid=" + componentAppId
                + "&token=" + COMPONENT_VERIFY_TOKEN + "&aes_key=" + COMPONENT_AES_KEY.replace("+", "%2B").replace("/", "%2F"));
    }

    static void receiveVerifyTicket(JSONObject push) {
        bean(WechatComponentService.class).receiveComponentVerifyTicket(push.getString("msg_signature"),
                push.getString("timestamp"), push.getString("nonce"), push.getString("body"));
    }

    /**
     * The whole component authorization of an account: ticket, pre-auth code, the admin's consent,
     * and the exchange of the authorization code.
     */
    static ComponentAuthInfo authorize(String authorizerAppId) {
        receiveVerifyTicket(pushedVerifyTicket());
        return bean(WechatComponentService.class).syncAccessTokenAndRefreshToken(consent(authorizerAppId));
    }

    static String consent(String authorizerAppId) {
        String preAuthCode = bean(WechatComponentService.class).getComponentPreAuthCode();
        return standInRequest("/stub/authorize?pre_auth_code=" + preAuthCode + "&authorizer_appid=" + authorizerAppId)
                .getString("authorization_code");
    }

    /**
     * The mini-program admin's step: a template of the library added to the app's list.
     */
    static String addXcxTemplate(String libraryId) {
        return HttpAgent.postAsJson(WechatXcxTemplateManagerAPIUrl.ADD_XCX_TEMPLATE.format(cache("wechatAccessToken").get(XCX_APP_ID)),
                new JSONObject().fluentPut("id", libraryId)).asJSONObject().getString("template_id");
    }

    static String xcxOpenId(String jsCode) {
        return bean(WechatOAuthService.class).getXcxOpenIdFromWeChat(XCX_APP_ID, XCX_APP_SECRET, jsCode).getString("openid");
    }

    /**
     * The message delivered last but back (0: the last), as the stand-in received it.
     */
    static JSONObject delivered(int back) {
        List<JSONObject> delivered = standIn.delivered();
        return delivered.get(delivered.size() - 1 - back);
    }

    static JSONObject deliveredData(int back) {
        return delivered(back).getJSONObject("data");
    }

    static String userOpenId(String appId, String code, String userKey) {
        return bean(WechatOAuthService.class).syncUserOpenId(appId, code, userKey);
    }
}
