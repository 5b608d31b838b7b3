/*
 * Thrown when no network is connected, or when the server cannot be reached.
 */
package com.norvania.dianjinweb.core;

/**
 * 没有可用的网络连接
 */
public class NetworkDisconnectException extends Exception {
    private static final long serialVersionUID = 1L;
}
