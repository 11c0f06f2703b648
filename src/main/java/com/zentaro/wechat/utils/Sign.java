package com.zentaro.wechat.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The JS-SDK page signature.
 */
public class Sign {

    /**
     * Signs the page url with a fresh nonce string and timestamp. The map is mutable, so the caller
     * can add to it.
     */
    public static Map<String, String> sign(String jsapiTicket, String url) {
        String nonceStr = UUID.randomUUID().toString();
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String signature = sha1Hex("jsapi_ticket=" + jsapiTicket + "&noncestr=" + nonceStr
                + "&timestamp=" + timestamp + "&url=" + url);
        Map<String, String> ret = new HashMap<>();
        ret.put("url", url);
        ret.put("jsapi_ticket", jsapiTicket);
        ret.put("nonceStr", nonceStr);
        ret.put("timestamp", timestamp);
        ret.put("signature", signature);
        return ret;
    }

    /**
     * Lower-case hex of the SHA-1 of the UTF-8 text.
     */
    static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
