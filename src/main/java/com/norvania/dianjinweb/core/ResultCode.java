/*
 * Result codes shared by the request pipeline and the callbacks. Each constant pairs a numeric
 * code with a display message, and getInstance maps a number from the server or from a session
 * error back to its constant, falling back to UNKNOWN.
 */
package com.norvania.dianjinweb.core;

/**
 * 结果码与结果消息定义
 */
public enum ResultCode {

    /**
     * 通用结果码
     */
    SUCCEED(0, "成功"),

    // 初始化异常
    UNINIT_APPKEY(-1000, "appKey没有准备"),

    UNINIT_APPSECRETE(-1001, "appSecrete没有准备"),

    APP_NOT_AUTHORIZED(-1002, "App未授权接入"),

    SDK_DEPRECATED(-1003, "SDK已经过期"),

    NET_DISCONNECT(-99, "没有连接网络"),

    SERVER_ERROR(-102, "服务器错误"),

    NET_ERROR(-103, "网络错误"),

    ENCODE_ERROR(-104, "数据组装错误"),

    DECODE_ERROR(-105, "数据解析错误"),

    /**
     * 支付结果码
     */
    REQUEST_FAILED(6001, "支付请求失败"),

    NOT_ENOUGH(6002, "余额不足"),

    USER_INVAILD(6003, " 账号不存在"),

    ORDER_REPEAT(6004, "   订单号重复"),

    PASS_MAX(6005, "一次性交易金额超过最大限定金额"),

    ACTION_INVAILD(6006, "  不存在该类型的消费动作ID"),

    DUPLICATE_INSTALL(3000, "重复安装"),

    INSTALL_FAILURE(3001, "上报安装完成失败"),

    /**
     * 广告结果码
     */
    DUPLICATE_ACTIVATION(4000, "重复激活"),

    ACTIVATION_FAILURE(4001, "应用激活失败"),

    ADVERTSING_EXPIRED(4004, "激活的广告应用已下架"),

    UNKNOWN(-1, "未知错误");

    /**
     * 结果码
     */
    public int code;
    /**
     * 结果消息
     */
    public String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 根据结果码获取ResultCode的一个实例, 找不到时返回UNKNOWN
     *
     * @param code 结果码
     * @return ResultCode
     */
    public static ResultCode getInstance(int code) {
        // A linear scan over all constants. The codes are unique, so 6002 gives NOT_ENOUGH, while
        // an unlisted value such as 5 gives UNKNOWN, the same constant that -1 maps to.
        ResultCode result = UNKNOWN;
        for (ResultCode rc : ResultCode.values()) {
            if (rc.code == code) {
                result = rc;
                break;
            }
        }
        return result;
    }

}
