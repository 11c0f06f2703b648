/*
 * Stand-in for the maker's cache library (com.zentaro.cache.loader), which cannot be had:
 * an in-memory token cache that loads what it misses and expires entries after their seconds.
 */
package com.zentaro.cache.loader;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class CacheToken<T> {

    /**
     * The key of the entry read and written by the key-less get() and set(value). When a key-less
     * load answers one entry under a key of its own, that value is also kept under this key.
     */
    private static final String NO_KEY = "-";

    private final int expireSeconds;
    private final Function<List<String>, Map<String, T>> loader;
    private final Map<String, T> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    CacheToken(int expireSeconds, Function<List<String>, Map<String, T>> loader) {
        this.expireSeconds = expireSeconds;
        this.loader = loader;
    }

    public T get() {
        return load(NO_KEY, Collections.emptyList());
    }

    public T get(String key) {
        return load(key, Collections.singletonList(key));
    }

    public void set(T value) {
        set(NO_KEY, value);
    }

    public void set(String key, T value) {
        if (value == null) {
            del(key);
            return;
        }
        values.put(key, value);
        expiries.put(key, expireSeconds > 0 ? System.currentTimeMillis() + expireSeconds * 1000L : Long.MAX_VALUE);
    }

    public void del(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    private synchronized T load(String key, List<String> keys) {
        if (expiries.getOrDefault(key, 0L) > System.currentTimeMillis()) {
            return values.get(key);
        }
        del(key);
        if (loader == null) {
            return null;
        }
        Map<String, T> loaded = loader.apply(keys);
        loaded.forEach(this::set);
        if (NO_KEY.equals(key) && loaded.size() == 1 && !loaded.containsKey(NO_KEY)) {
            set(NO_KEY, loaded.values().iterator().next());
        }
        return values.get(key);
    }
}
