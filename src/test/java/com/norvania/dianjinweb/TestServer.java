/*
 * Keeps one AdServer for all tests in the JVM. get starts it lazily on a free port (start(0)), and
 * on every call it registers free disk space and points the http proxy properties at that port.
 * restart keeps that port, so the proxy settings stay valid.
 */
package com.norvania.dianjinweb;

import adserver.AdServer;

/**
 * Starts the stand-in ad server once and points the device proxy at it.
 */
public class TestServer {
    private static AdServer server;

    /** Starts the server and gives the device free storage, which Robolectric reports as none. */
    public static synchronized AdServer get() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 50000, 50000);
        if (server == null) {
            server = AdServer.start(0);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** A new server on the same port, after a test stopped it. */
    public static synchronized AdServer restart() throws Exception {
        // Needs an earlier get(): with server still null, server.port() throws
        // NullPointerException.
        server = AdServer.start(server.port());
        return server;
    }
}
