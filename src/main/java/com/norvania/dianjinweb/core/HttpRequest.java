/*
 * Holds the HttpEntity that HttpClient2.post sends as the POST body; it stays null until setEntity
 * is called.
 */
package com.norvania.dianjinweb.core;

import org.apache.http.HttpEntity;

/**
 * 发往服务器的请求
 */
public class HttpRequest {
    private HttpEntity entity;

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
