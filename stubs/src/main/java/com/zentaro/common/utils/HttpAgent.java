/*
 * Stand-in for the maker's common library (com.zentaro.common), which cannot be had:
 * plain HTTP through the JDK, with only the members the library calls.
 * When the system property wechat.api.base is set, a leading https://api.weixin.qq.com of every
 * URL is replaced by it, so that the library talks to a local WeChat API stand-in.
 */
package com.zentaro.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpAgent {

    private static final String WECHAT_API = "https://api.weixin.qq.com";

    public static ResponseWrapper get(String url) {
        return request("GET", url, null);
    }

    /**
     * body is a JSONObject or a Map, sent as JSON.
     */
    public static ResponseWrapper postAsJson(String url, Object body) {
        return postJson(url, JSON.toJSONString(body));
    }

    public static ResponseWrapper postJson(String url, String json) {
        return request("POST", url, json);
    }

    private static String resolve(String url) {
        String base = System.getProperty("wechat.api.base");
        return base != null && url.startsWith(WECHAT_API) ? base + url.substring(WECHAT_API.length()) : url;
    }

    private static ResponseWrapper request(String method, String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setRequestMethod(method);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new ResponseWrapper(body.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class ResponseWrapper {
        private final byte[] body;

        ResponseWrapper(byte[] body) {
            this.body = body;
        }

        public JSONObject asJSONObject() {
            return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        }

        public InputStream asStream() {
            return new ByteArrayInputStream(body);
        }
    }
}
