/*
 * Base for response types: HttpClient2.post creates a subclass reflectively and fills body with
 * the raw bytes.
 */
package com.norvania.dianjinweb.core;

/**
 * 服务器的响应数据
 */
public class HttpResponse2 {
    byte[] body;

    public byte[] getBody() {
        return body;
    }
}
