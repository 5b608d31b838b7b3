/*
 * Sends a request's entity by POST and wraps the raw response bytes in a response type chosen by
 * the caller. post first checks the active network. It then builds a fresh client for each call,
 * with 20-second connect and read timeouts and the device proxy when one is enabled, and shuts its
 * connections down on every outcome. Errors fall into three kinds: no usable connection, an
 * unusable body, or any other I/O problem.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 以POST发送请求包, 设置了代理时经由代理
 */
public class HttpClient2 {
    private static HttpClient2 instance;

    public static synchronized HttpClient2 getInstance() {
        if (instance == null) {
            instance = new HttpClient2();
        }
        return instance;
    }

    public <T extends HttpResponse2> T post(Context context, String url, HttpRequest request, Class<T> responseClass)
            throws NetworkDisconnectException, DecodeException, IOException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, fails at once without opening a socket.
        if (active == null || !active.isConnected()) {
            throw new NetworkDisconnectException();
        }
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
        if (DeviceInfo2.isProxyEnabled()) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, DeviceInfo2.getProxyHost());
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(request.getEntity());
        try {
            HttpResponse response = client.execute(post);
            // Any status other than 200 becomes an IOException carrying the code, such as "http
            // status 404".
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("http status " + response.getStatusLine().getStatusCode());
            }
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            if (body == null || body.length == 0) {
                throw new DecodeException("empty response");
            }
            // responseClass needs a reachable no-argument constructor. If the reflective creation
            // fails, it is reported as a DecodeException.
            T result = responseClass.newInstance();
            result.body = body;
            return result;
        } catch (ConnectException e) {
            throw new NetworkDisconnectException();
        } catch (UnknownHostException e) {
            throw new NetworkDisconnectException();
        } catch (InstantiationException e) {
            throw new DecodeException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new DecodeException(e.getMessage());
        } finally {
            // Runs after every outcome, including the DecodeException thrown above, so this
            // per-call client leaves no connection open.
            client.getConnectionManager().shutdown();
        }
    }
}
