/*
 * Turns each API call into a RequestState and queues it on one shared HttpRequestTask. Inside
 * RequestTask's retry loop, the task encodes the parameters with PacketCodec, wraps them with the
 * type, request id and session code, posts them through HttpClient2 and parses the reply packet.
 * The packet status decides the outcome: 0 yields decoded data typed from the callback's generic
 * argument, 2 drops the session and asks for a retry, and any other status maps to a ResultCode.
 * Results are written into the state, which RequestTask hands to the callback.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * 网络请求交互的任务
     */
    static class HttpRequestTask extends RequestTask {

        /**
         * Private constructor: the only instance is the static sender below, which every call
         * shares.
         */
        private HttpRequestTask() {
        }

        @Override
        protected <T> void sendRequest(Context context, String authCode,
                                       RequestState<T> state, HashMap<String, Object> params,
                                       int requestId, ResultCallback<T> callback) {
            // 编组请求包
            HttpRequest request = new HttpRequest();
            // The type comes from dispatch and is used both for encoding the body and for building
            // the packet.
            byte type = state.type;
            try {
                // Encoding comes first and wrapping second; buildPacket receives the encoded body
                // plus the type, the requestId and the session code obtained by
                // RequestTask.processRequest.
                byte[] body = PacketCodec.encodeRequest(context, params, type);
                body = PacketCodec.buildPacket(body, type, requestId, authCode);
                request.setEntity(new ByteArrayEntity(body));
                // 发送请求包给服务器
                String url = "http://sdk.example/index.php/server2";
                HttpResponse2 response = HttpClient2.getInstance().post(context, url,
                        request, HttpResponse2.class);
                byte[] content = response.getBody();
                // 解包响应数据
                PacketCodec.Packet packet = PacketCodec.parsePacket(content);
                Type responseType = null;
                // Status 0 is success, 2 means the session was rejected, and anything else is
                // looked up as a ResultCode.
                switch (packet.header.status) {
                    case 0:
                        // 接口的响应结果数据
                        byte[] data = packet.body;
                        // With no body or no callback there is nothing to decode, so success is
                        // reported without data. If a callback exists and the body was empty,
                        // onSuccess then receives null.
                        if (data == null || callback == null) {
                            // 对于无返回数据的请求, 以请求成功为准
                            state.retry = false;
                            state.result = ResultCode.SUCCEED;
                        } else {
                            state.retry = false;
                            String s = new String(data, "utf-8");
                            try {
                                // Round-trips the text through JSONObject when the body is an
                                // object. A body that is not a JSON object, such as an array for
                                // List<AdBanner>, fails here silently and the raw text is parsed
                                // unchanged.
                                JSONObject json = new JSONObject(s);
                                s = json.toString();
                            } catch (Exception e) {
                            }
                            // The decoding target is read from the callback's class, for example
                            // List<AppRecommend> for fetchRecommends. A null result from
                            // JsonParser counts as DECODE_ERROR, not as an empty success.
                            responseType = resolveResponseType(callback);
                            try {
                                T t = JsonParser.fromJson(s, responseType);
                                if (t != null) {
                                    state.data = t;
                                    state.result = ResultCode.SUCCEED;
                                } else {
                                    state.result = ResultCode.DECODE_ERROR;
                                }
                            } catch (Exception e) {
                                state.result = ResultCode.DECODE_ERROR;
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 2:
                        // The result is left unchanged, so if every attempt ends here the callback
                        // sees the result of an earlier attempt or the initial UNKNOWN. The
                        // session for this authCode is cleared before the next attempt calls
                        // obtainSession again.
                        state.retry = true;
                        ServiceLocator.getSessionManager().clearSession(authCode);
                        break;
                    default:
                        int errorCode = packet.header.status;
                        // Unlisted status numbers become UNKNOWN through getInstance, and these
                        // server errors are retried like network errors, up to RequestTask's
                        // limit.
                        ResultCode result = ResultCode.getInstance(errorCode);
                        state.result = result;
                        state.retry = true;
                }
            } catch (UnsupportedEncodingException e) {
                state.retry = true;
                state.result = ResultCode.SERVER_ERROR;
                e.printStackTrace();
            } catch (JSONException e) {
                state.retry = true;
                state.result = ResultCode.ENCODE_ERROR;
                e.printStackTrace();
            } catch (NetworkDisconnectException e) {
                state.retry = true;
                state.result = ResultCode.NET_DISCONNECT;
                e.printStackTrace();
            } catch (DecodeException e) {
                state.retry = true;
                state.result = ResultCode.DECODE_ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                state.retry = true;
                state.result = ResultCode.NET_ERROR;
                e.printStackTrace();
            }
        }

    }

    /**
     * 从回调实现的泛型接口中取出响应结果的类型
     */
    private static <T> Type resolveResponseType(
            ResultCallback<T> callback) {
        // Only the interfaces that the callback's own class implements are scanned. An anonymous
        // new ResultCallback<RewardAd>() {...} yields RewardAd, while a class that gets
        // ResultCallback only through a superclass leaves the result null.
        Type type = null;
        Type[] genericTypes = callback.getClass()
                .getGenericInterfaces();
        for (Type genericType : genericTypes) {
            Class<?> genericClass = JsonParser.TypeResolver.getRawType(genericType);
            if (ResultCallback.class.isAssignableFrom(genericClass)) {
                ParameterizedType pt = (ParameterizedType) genericType;
                // The first type argument is the T of ResultCallback<T>.
                type = pt.getActualTypeArguments()[0];
                break;
            }
        }
        return type;
    }

    /**
     * Http请求任务
     */
    private static HttpRequestTask sender = new HttpRequestTask();

    //====================================以下为具体接口==========================================

    /**
     * 获取渠道信息
     */
    public static void getChannelInfo(Context context, int channel_id, ResultCallback<SdkConfig> callback) {

        // Every endpoint has the same shape: a fixed request id, a map of named fields, then send.
        int requestId = 2025;
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("channel_id", channel_id);

        send(context, requestId, params, callback);
    }

    /**
     * 获取应用信息
     *
     * @param context  程序上下文
     */
    public static void getAppInfo(Context context, int app_id, ResultCallback<Object> callback) {
        int requestId = 2003;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app_id", app_id);
        // from_id is sent as a string while app_id stays an int; PacketCodec.encodeRequest
        // receives both values as they are.
        params.put("from_id", String.valueOf(4));
        send(context, requestId, params, callback);
    }

    /**
     * 上报应用动作
     */
    public static void reportAppAction(Context context, int app_id, ResultCallback<Object> callback) {
        int requestId = 2004;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app_id", app_id);
        params.put("action", String.valueOf(1));
        params.put("from_id", String.valueOf(4));
        send(context, requestId, params, callback);
    }

    /**
     * 检查应用列表
     *
     * @param context  程序上下文
     * @param app_ids  应用列表
     */
    public static void checkAppList(Context context, List<String> app_ids, ResultCallback<Object> callback) {
        int requestId = 2009;
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The whole list goes into the map under app_list; how it is serialized is up to
        // PacketCodec.encodeRequest.
        params.put("app_list", app_ids);
        send(context, requestId, params, callback);
    }

    /**
     * 获取配置信息
     *
     * @param context  程序上下文
     */
    public static void fetchRewardAd(Context context,
                                   ResultCallback<RewardAd> callback) {
        int requestId = 2026;
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The map is empty, so the request carries no fields, only its id, its type and the
        // session.
        send(context, requestId, params, callback);
    }

    /**
     * 获取广告列表
     *
     * @param context  程序上下文
     */
    public static void fetchBanners(Context context,
                                    ResultCallback<List<AdBanner>> callback) {
        int requestId = 2024;
        HashMap<String, Object> params = new HashMap<String, Object>();
        send(context, requestId, params, callback);
    }

    /**
     * 获取应用推荐列表
     *
     * @param context  程序上下文
     */
    public static void fetchRecommends(Context context,
                                         ResultCallback<List<AppRecommend>> callback) {
        int requestId = 2023;
        HashMap<String, Object> params = new HashMap<String, Object>();
        send(context, requestId, params, callback);
    }

    /**
     * 获取渠道显示详情
     *
     * @param context  程序上下文
     */
    public static void fetchChannelVisibility(Context context,
                                   ResultCallback<ChannelVisibility> callback) {
        int requestId = 2027;
        HashMap<String, Object> params = new HashMap<String, Object>();
        send(context, requestId, params, callback);
    }

    private static <T> void send(Context context, int requestId,
                                 HashMap<String, Object> params, ResultCallback<T> callback,
                                 Object... args) {
        // All public endpoints use packet type 2, while dispatch itself accepts any type byte.
        dispatch(context, requestId, (byte) 2, params, callback, args);
    }

    private static <T> void dispatch(Context context, int requestId,
                                     byte type, HashMap<String, Object> params,
                                     ResultCallback<T> callback, Object... args) {
        RequestState<T> state = new RequestState<T>();
        state.context = context;
        state.requestId = requestId;
        state.callback = callback;
        state.params = params;
        state.type = type;
        state.args = args;
        // Queues the state as the single task argument; RequestTask.doWork reads it back as
        // args[0] and returns it to onResult.
        sender.enqueue(null, new Object[]{state});
    }

}
