/*
 * Thrown when a response cannot be used, such as an empty body or a response type that cannot be
 * created.
 */
package com.norvania.dianjinweb.core;

/**
 * 响应数据无法解析
 */
public class DecodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecodeException(String message) {
        super(message);
    }
}
