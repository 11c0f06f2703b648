/*
 * Stand-in for the maker's cache library (com.zentaro.cache.loader), which cannot be had:
 * an in-memory lock per key in place of the shared cache's.
 */
package com.zentaro.cache.loader;

import java.util.HashMap;
import java.util.Map;

public class CacheLock<T> {

    private final Map<T, Thread> holders = new HashMap<>();

    /**
     * Waits while another thread holds the key, then holds it.
     */
    public synchronized void getLock(T key) {
        while (holders.containsKey(key) && holders.get(key) != Thread.currentThread()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for lock " + key, e);
            }
        }
        holders.put(key, Thread.currentThread());
    }

    /**
     * Frees the key, also when it is not held.
     */
    public synchronized void releaseLock(T key) {
        holders.remove(key);
        notifyAll();
    }

    /**
     * The in-memory lock has no shared cache to name.
     */
    public void setConfKey(String confKey) {
    }
}
