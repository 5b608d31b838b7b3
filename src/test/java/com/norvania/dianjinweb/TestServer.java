package com.norvania.dianjinweb;

import adserver.AdServer;

/**
 * Starts the stand-in ad server once and points the device proxy at it.
 */
public class TestServer {
    private static AdServer server;

    public static synchronized AdServer get() throws Exception {
        if (server == null) {
            server = AdServer.start(0);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }
}
