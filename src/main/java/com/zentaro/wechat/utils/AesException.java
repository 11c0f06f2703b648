package com.zentaro.wechat.utils;

import lombok.Getter;

/**
 * A failure of the WeChat message encryption scheme, with its error code.
 */
@Getter
public class AesException extends Exception {

    public static final int VALIDATE_SIGNATURE_ERROR = -40001;
    public static final int PARSE_XML_ERROR = -40002;
    public static final int ILLEGAL_AES_KEY = -40004;
    public static final int VALIDATE_APPID_ERROR = -40005;
    public static final int DECRYPT_AES_ERROR = -40007;

    private final int code;

    public AesException(int code, String message) {
        super(message);
        this.code = code;
    }
}
