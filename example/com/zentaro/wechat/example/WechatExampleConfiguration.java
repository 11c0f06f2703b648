/*
 * Supplies the library's configuration by overriding three hooks of WechatConfigurerSupport: the
 * own official account, the component with its verify token and AES key, and a mini-program
 * appended to the app list. It also registers a CacheLoaderFactory and three in-memory stores
 * backed by ConcurrentHashMap, for refresh tokens, template ids and users' openIds. Their contents
 * last only as long as the context. The example and the tests reuse the public constants to name
 * the same apps.
 */
package com.zentaro.wechat.example;

import com.zentaro.cache.loader.CacheLoaderFactory;
import com.zentaro.wechat.config.EnableWechatNotify;
import com.zentaro.wechat.config.WechatAppConfig;
import com.zentaro.wechat.config.WechatComponentConfig;
import com.zentaro.wechat.config.WechatConfigurerSupport;
import com.zentaro.wechat.store.AuthRefreshTokenStore;
import com.zentaro.wechat.store.WechatOpenIdStore;
import com.zentaro.wechat.store.WechatTemplateIdStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A caller's configuration: its own official account, a mini-program and the component, with
 * in-memory stores (a real caller keeps these in its database).
 */
@Configuration
@EnableWechatNotify
public class WechatExampleConfiguration extends WechatConfigurerSupport {

    public static final String OWN_APP_ID = "wx_example_own";
    public static final String OWN_APP_SECRET = "own-secret";
    public static final String XCX_APP_ID = "wx_example_xcx";
    public static final String XCX_APP_SECRET = "xcx-secret";
    public static final String COMPONENT_APP_ID = "wx_example_component";
    public static final String COMPONENT_APP_SECRET = "component-secret";
    public static final String COMPONENT_VERIFY_TOKEN = "example-verify-token";
    /**
     * WXBizMsgCrypt rejects with ILLEGAL_AES_KEY any encoding key whose length is not exactly 43
     * characters.
     */
    public static final String COMPONENT_AES_KEY = "7+gAv/1sHAdCROpxpuPUddxQ5ff98iaSo06MP5IXxrN";

    @Override
    protected WechatAppConfig wechatAppConfig() {
        return new WechatAppConfig(OWN_APP_ID, OWN_APP_SECRET);
    }

    @Override
    protected WechatComponentConfig wechatComponentConfig() {
        return WechatComponentConfig.builder()
                .appConfig(new WechatAppConfig(COMPONENT_APP_ID, COMPONENT_APP_SECRET))
                .verifyToken(COMPONENT_VERIFY_TOKEN)
                .verifyKey(COMPONENT_AES_KEY)
                .build();
    }

    @Override
    protected void customizeWechatConfigList(List<WechatAppConfig> wechatAppConfigs) {
        // Adding to the list handed in registers the mini-program app as well.
        wechatAppConfigs.add(new WechatAppConfig(XCX_APP_ID, XCX_APP_SECRET));
    }

    /**
     * Declared static so Spring can create this bean without first instantiating the configuration
     * class.
     */
    @Bean
    public static CacheLoaderFactory cacheLoaderFactory() {
        return new CacheLoaderFactory();
    }

    @Bean
    public AuthRefreshTokenStore authRefreshTokenStore() {
        Map<String, String> tokens = new ConcurrentHashMap<>();
        // A later store for the same groupId overwrites the earlier token; load gives null for a
        // group never stored.
        return new AuthRefreshTokenStore() {
            public void store(String groupId, String refreshToken) {
                tokens.put(groupId, refreshToken);
            }

            public String load(String groupId) {
                return tokens.get(groupId);
            }
        };
    }

    @Bean
    public WechatTemplateIdStore wechatTemplateIdStore() {
        Map<String, String> ids = new ConcurrentHashMap<>();
        // Keys join platform and name with a slash, e.g. platform wx_example_own and name TM10001
        // give wx_example_own/TM10001.
        return new WechatTemplateIdStore() {
            public void store(String platform, String name, String templateId) {
                ids.put(platform + "/" + name, templateId);
            }

            public String load(String platform, String name) {
                return ids.get(platform + "/" + name);
            }
        };
    }

    /**
     * Keeps every openId a user has in an app; load gives the latest.
     */
    @Bean
    public WechatOpenIdStore wechatOpenIdStore() {
        Map<String, List<String>> openIds = new ConcurrentHashMap<>();
        return new WechatOpenIdStore() {
            public synchronized void store(String unionId, String platform, String openId) {
                // Synchronized because the per-key ArrayList is not thread-safe. Removing and then
                // re-adding moves a repeated openId to the end, e.g. storing a, b, a leaves [b,
                // a], so load returns a.
                List<String> all = openIds.computeIfAbsent(unionId + "/" + platform, k -> new ArrayList<>());
                all.remove(openId);
                all.add(openId);
            }

            public String load(String unionId, String platform) {
                List<String> all = loadAll(unionId, platform);
                // Gives null when nothing was stored for the pair.
                return all.isEmpty() ? null : all.get(all.size() - 1);
            }

            public synchronized List<String> loadAll(String unionId, String platform) {
                // Returns a copy, so later stores don't change a list already handed out. It
                // shares the lock with store, so the copy is never taken mid-update.
                return new ArrayList<>(openIds.getOrDefault(unionId + "/" + platform, new ArrayList<>()));
            }
        };
    }
}
