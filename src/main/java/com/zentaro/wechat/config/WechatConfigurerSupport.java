/*
 * Base for a configuration subclass that supplies the main WechatAppConfig and gets back cached
 * WeChat credentials and the services built on them. Each credential is a CacheToken from
 * CacheLoaderFactory whose loader function produces the value. The access token loader uses an
 * owned app's secret directly. For any other app id it goes through the component access token,
 * which needs the verify ticket, and the authorizer refresh token, which is read from
 * AuthRefreshTokenStore. Subclasses may override the component config, the extra config list and
 * each cache key prefix.
 */
package com.zentaro.wechat.config;

import com.google.common.collect.Lists;
import com.zentaro.cache.loader.CacheLoaderFactory;
import com.zentaro.cache.loader.CacheLock;
import com.zentaro.cache.loader.CacheToken;
import com.zentaro.common.utils.MapUtil;
import com.zentaro.wechat.api.helper.WechatAPIHelper;
import com.zentaro.wechat.api.helper.WechatComponentAPIHelper;
import com.zentaro.wechat.api.helper.WechatJSAPIHelper;
import com.zentaro.wechat.api.model.ComponentAuthInfo;
import com.zentaro.wechat.service.WechatComponentService;
import com.zentaro.wechat.service.WechatJSAPIService;
import com.zentaro.wechat.service.WechatOAuthService;
import com.zentaro.wechat.service.WechatTMessageService;
import com.zentaro.wechat.service.WechatXcxTMessageService;
import com.zentaro.wechat.store.AuthRefreshTokenStore;
import com.zentaro.wechat.store.WechatOpenIdStore;
import com.zentaro.wechat.store.WechatTemplateIdStore;
import com.zentaro.wechat.utils.AesException;
import com.zentaro.wechat.utils.WXBizMsgCrypt;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 微信服务号配置支持
 * </p>
 */
public abstract class WechatConfigurerSupport {

    @Resource
    private CacheLoaderFactory cacheLoaderFactory;
    /**
     * The stores are injected as lazy proxies, so the target beans are looked up only on first
     * use.
     */
    @Lazy
    @Resource
    private AuthRefreshTokenStore authRefreshTokenStore;
    @Lazy
    @Resource
    private WechatTemplateIdStore wechatTemplateIdStore;
    @Lazy
    @Resource
    private WechatOpenIdStore wechatOpenIdStore;

    /**
     * 注册微信公众号配置
     *
     * @return WechatAppConfig
     */
    protected abstract WechatAppConfig wechatAppConfig();

    /**
     * 注册微信服务号配置
     *
     * @return WechatComponentConfig
     */
    protected WechatComponentConfig wechatComponentConfig() {
        // By default the component wraps the main app config and has no verify token or key, so
        // wxBizMsgCrypt receives null for both.
        return WechatComponentConfig.builder()
                .appConfig(wechatAppConfig()).build();
    }

    /**
     * Order matters: the main config comes first, then the component's, then subclass additions,
     * because wechatAccessToken keeps the first config when app ids repeat.
     */
    private List<WechatAppConfig> wechatAppConfigList() {
        List<WechatAppConfig> configList = Lists.newArrayList(wechatAppConfig(), wechatComponentConfig().getAppConfig());
        customizeWechatConfigList(configList);
        return configList;
    }

    /**
     * 定制附加微信配置
     */
    protected void customizeWechatConfigList(List<WechatAppConfig> wechatAppConfigs) {
    }

    /**
     * 缓存配置
     */
    protected String cacheConfigKey() {
        return "cache";
    }

    /**
     * Key prefixes passed to CacheLoaderFactory, one per credential cache or lock.
     */
    protected String wechatAccessTokenCachePrefix() {
        return "wechat-access-token";
    }

    protected String wechatJSAPITicketCachePrefix() {
        return "wechat-jsapi-ticket";
    }

    protected String wechatComponentVerifyTicketCachePrefix() {
        return "wechat-component-verify-ticket";
    }

    protected String wechatComponentAccessTokenCachePrefix() {
        return "wechat-component-access-token";
    }

    protected String wechatAuthorizerRefreshTokenCachePrefix() {
        return "wechat-authorizer-refresh-token";
    }

    protected String wechatTemplateIdLockPrefix() {
        return "wechat-template-id-lock";
    }

    @Bean
    public CacheToken<String> wechatAccessToken() {
        // The loader gets the requested keys and returns a single-entry map from app id to access
        // token.
        return cacheLoaderFactory.buildTokenLoader(cacheConfigKey(), wechatAccessTokenCachePrefix(), 7080, (keys) -> {
            // With no key, the main app's token is loaded; a null first key throws
            // NullPointerException.
            String appId = CollectionUtils.isEmpty(keys) ? wechatAppConfig().getAppId() : Objects.requireNonNull(keys.get(0));
            // Example: with the default component config, both list entries carry the same app id,
            // so the merge keeps the first and the map has one entry.
            Map<String, WechatAppConfig> ownedWechatAppConfigs =
                    wechatAppConfigList().stream().collect(Collectors.toMap(WechatAppConfig::getAppId, x -> x, (p, q) -> p));
            if (ownedWechatAppConfigs.containsKey(appId)) {
                String appSecret = ownedWechatAppConfigs.get(appId).getAppSecret();
                return MapUtil.<String, String>builder()
                        .with(appId, WechatAPIHelper.getAccessToken(appId, appSecret).get())
                        .build();
            }
            // Any other app id is treated as an authorizer app, refreshed with the component
            // access token and its cached refresh token.
            String componentAccessToken = Objects.requireNonNull(wechatComponentAccessToken().get());
            String authRefreshToken = wechatAuthorizerRefreshToken().get(appId);
            ComponentAuthInfo componentAuthInfo =
                    WechatComponentAPIHelper.refreshComponentAuthInfo(
                            componentAccessToken, authRefreshToken, wechatComponentConfig().getAppId(), appId).get();
            // The refresh returns a new refresh token, which is saved to the store; the cached
            // copy is then deleted so it no longer holds the replaced token.
            authRefreshTokenStore.store(appId, componentAuthInfo.getAuthRefreshToken());
            wechatAuthorizerRefreshToken().del(appId);
            return MapUtil.<String, String>builder()
                    .with(appId, componentAuthInfo.getAuthAccessToken())
                    .build();
        });
    }

    @Bean
    public CacheToken<String> wechatJSAPITicket() {
        // There is one ticket for the main app, under the fixed key "-". It is fetched with the
        // main app's access token, and a null token throws NullPointerException.
        return cacheLoaderFactory.buildTokenLoader(cacheConfigKey(), wechatJSAPITicketCachePrefix(), 7080, (keys) -> {
            // The loader expects no keys; the assert is checked only when assertions are enabled.
            assert CollectionUtils.isEmpty(keys);
            return MapUtil.<String, String>builder()
                    .with("-", WechatJSAPIHelper.getJSAPITicket(
                            Objects.requireNonNull(
                                    wechatAccessToken().get(wechatAppConfig().getAppId()),
                                    "Get wechat service verify ticket failed")).get())
                    .build();
        });
    }

    @Bean
    public CacheToken<String> wechatComponentVerifyTicket() {
        // No loader function is given, unlike the other tokens; the component access token loader
        // requires this value to be non-null.
        return cacheLoaderFactory.buildTokenLoader(cacheConfigKey(), wechatComponentVerifyTicketCachePrefix());
    }

    @Bean
    public CacheToken<String> wechatComponentAccessToken() {
        // Fetched with the verify ticket and the component app id and secret, and stored under
        // "-"; a missing ticket throws NullPointerException with the given message.
        return cacheLoaderFactory.buildTokenLoader(cacheConfigKey(), wechatComponentAccessTokenCachePrefix(), 7080, (keys) -> {
            assert CollectionUtils.isEmpty(keys);
            return MapUtil.<String, String>builder()
                    .with("-", WechatComponentAPIHelper.getComponentAccessToken(
                            Objects.requireNonNull(wechatComponentVerifyTicket().get(), "Get wechat service verify ticket failed"),
                            wechatComponentConfig().getAppId(),
                            wechatComponentConfig().getAppSecret()).get()
                    ).build();
        });
    }

    @Bean
    public CacheToken<String> wechatAuthorizerRefreshToken() {
        // Keyed by authorizer app id and loaded from AuthRefreshTokenStore; wechatAccessToken
        // deletes an entry after storing a refreshed token.
        return cacheLoaderFactory.buildTokenLoader(cacheConfigKey(), wechatAuthorizerRefreshTokenCachePrefix(), 120, (keys) -> {
            // At least one key is expected; only the first is used.
            assert !CollectionUtils.isEmpty(keys);
            String authorizerAppId = Objects.requireNonNull(keys.get(0));
            return MapUtil.<String, String>builder()
                    .with(authorizerAppId, authRefreshTokenStore.load(authorizerAppId))
                    .build();
        });
    }

    @Bean
    public CacheLock<String> wechatTemplateIdLock() {
        // Both template message services share this lock; setConfKey sets the config key again on
        // the returned lock.
        CacheLock<String> templateLock = cacheLoaderFactory.buildLockLoader(cacheConfigKey(), wechatTemplateIdLockPrefix());
        templateLock.setConfKey(cacheConfigKey());
        return templateLock;
    }

    @Bean
    public WechatTMessageService wechatTemplateMessageService() {
        // Both template services share the template id store, the access token cache and the lock.
        return new WechatTMessageService(
                wechatTemplateIdStore, wechatAccessToken(), wechatTemplateIdLock());
    }

    @Bean
    public WechatXcxTMessageService wechatXcxTMessageService() {
        return new WechatXcxTMessageService(
                wechatTemplateIdStore, wechatAccessToken(), wechatTemplateIdLock());
    }

    @Bean
    public WechatOAuthService wechatOAuthService() {
        // Receives the same ordered config list that wechatAccessToken uses, plus the component
        // config and component access token.
        return new WechatOAuthService(
                wechatOpenIdStore, wechatAppConfigList(), wechatComponentConfig(), wechatComponentAccessToken());
    }

    @Bean
    public WXBizMsgCrypt wxBizMsgCrypt() {
        try {
            return new WXBizMsgCrypt(
                    wechatComponentConfig().getVerifyToken(),
                    wechatComponentConfig().getVerifyKey(),
                    wechatComponentConfig().getAppId());
        } catch (AesException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Bean
    public WechatComponentService wechatComponentService() {
        // Receives every component credential cache, the refresh token store and the message
        // crypt.
        return new WechatComponentService(
                wechatComponentVerifyTicket(),
                wechatAuthorizerRefreshToken(),
                wechatComponentAccessToken(),
                wechatAccessToken(),
                authRefreshTokenStore,
                wechatComponentConfig(),
                wxBizMsgCrypt());
    }

    @Bean
    public WechatJSAPIService wechatJSAPIService() {
        // Uses only the main app config and the JSAPI ticket cache.
        return new WechatJSAPIService(wechatAppConfig(), wechatJSAPITicket());
    }
}
