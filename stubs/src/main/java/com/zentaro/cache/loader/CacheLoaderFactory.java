/*
 * Stand-in for the maker's cache library (com.zentaro.cache.loader), which cannot be had:
 * builds in-memory token caches and locks in place of the shared cache behind confKey.
 * Each loader keeps its own entries, so the key prefix is not needed to keep them apart.
 */
package com.zentaro.cache.loader;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class CacheLoaderFactory {

    /**
     * loader gets the keys that missed (empty for the key-less get()) and returns key to value;
     * entries expire after expireSeconds.
     */
    public <T> CacheToken<T> buildTokenLoader(String confKey, String prefix, int expireSeconds,
                                              Function<List<String>, Map<String, T>> loader) {
        return new CacheToken<>(expireSeconds, loader);
    }

    /**
     * No loader and no expiry: values are only those set.
     */
    public <T> CacheToken<T> buildTokenLoader(String confKey, String prefix) {
        return new CacheToken<>(0, null);
    }

    public <T> CacheLock<T> buildLockLoader(String confKey, String prefix) {
        return new CacheLock<>();
    }
}
