/*
 * Stand-in for the maker's common library (com.zentaro.common), which cannot be had:
 * a fluent map builder, with only the members the library calls.
 */
package com.zentaro.common.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static class Builder<K, V> {
        private final Map<K, V> map = new HashMap<>();

        public Builder<K, V> with(K key, V value) {
            map.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            return map;
        }
    }
}
