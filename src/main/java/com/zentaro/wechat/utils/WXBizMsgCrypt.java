package com.zentaro.wechat.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts messages that WeChat pushes, by its published message-encryption scheme: the
 * signature is the SHA-1 of the sorted token, timestamp, nonce and ciphertext; the ciphertext is
 * AES-256-CBC under the key decoded from the 43-character encoding key, with the key's first 16
 * bytes as IV and PKCS#7 padding to 32 bytes, over 16 random bytes, the 4-byte big-endian message
 * length, the message and the app id.
 */
public class WXBizMsgCrypt {

    private static final int BLOCK_SIZE = 32;

    private final String token;
    private final byte[] aesKey;
    private final String appId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) throws AesException {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.ILLEGAL_AES_KEY, "The encoding AES key must have 43 characters");
        }
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.appId = appId;
    }

    /**
     * Checks the signature of the pushed XML's Encrypt element, decrypts it and returns the message.
     */
    public String decryptMsg(String msgSignature, String timeStamp, String nonce, String postData) throws AesException {
        String encrypt = XMLParse.extract(postData, "Encrypt");
        String[] parts = {token, timeStamp, nonce, encrypt};
        Arrays.sort(parts);
        if (encrypt == null || !Sign.sha1Hex(String.join("", parts)).equals(msgSignature)) {
            throw new AesException(AesException.VALIDATE_SIGNATURE_ERROR, "Message signature does not match");
        }
        return decrypt(encrypt);
    }

    private String decrypt(String encrypt) throws AesException {
        String message;
        String fromAppId;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypt));
            int pad = plain[plain.length - 1];
            if (pad < 1 || pad > BLOCK_SIZE) {
                throw new IllegalArgumentException("bad padding");
            }
            int length = ByteBuffer.wrap(plain, 16, 4).getInt();
            message = new String(plain, 20, length, StandardCharsets.UTF_8);
            fromAppId = new String(plain, 20 + length, plain.length - pad - 20 - length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AesException(AesException.DECRYPT_AES_ERROR, "Decrypt message failed: " + e.getMessage());
        }
        if (!fromAppId.equals(appId)) {
            throw new AesException(AesException.VALIDATE_APPID_ERROR, "Message is not for app " + appId);
        }
        return message;
    }
}
