/*
 * Stand-in for the notify framework (com.xiaomai.notify) that loads the workers, which cannot be
 * had:
 * counts and logs the successes and errors of each channel.
 */
package com.xiaomai.notify.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyTracer {

    private static final Logger log = LoggerFactory.getLogger(NotifyTracer.class);

    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    public void incrSuccess(String channel, String traceId, String traceType) {
        incr(channel + ":success", traceId, traceType);
    }

    public void incrError(String channel, String traceId, String traceType) {
        incr(channel + ":error", traceId, traceType);
    }

    /**
     * The count of a channel's successes ("WECHAT:success") or errors ("WECHAT:error").
     */
    public int count(String counter) {
        return counts.getOrDefault(counter, new AtomicInteger()).get();
    }

    private void incr(String counter, String traceId, String traceType) {
        int count = counts.computeIfAbsent(counter, k -> new AtomicInteger()).incrementAndGet();
        log.info("{} #{} trace: {} type: {}", counter, count, traceId, traceType);
    }
}
