/*
 * Maps the integer action codes carried by an ActionRequest to the handler class that serves each
 * one. get looks a code up and falls back to UNKONW, whose handler is the abstract ActionHandler
 * itself.
 */
package com.norvania.dianjinweb.core;

public enum Action {
    SHOW_LIST(1, ShowListAction.class),        //显示列表
    GET_BALANCE(2, GetBalanceAction.class),        //获取余额
    DOWNLOAD_APP(3, DownloadAppAction.class),    //开始下载，包含添加监听回调
    INSTALL_APP(4, InstallAppAction.class),        //安装，包含添加监听回调
    OPEN_APP(5, OpenAppAction.class),            //打开应用
    DOWNLOAD_MANAGER(6, DownloadManagerAction.class),    //下载管理
    SHOW_DETAIL(7, ShowDetailAction.class),        //显示详情
    REFRESH(8, EmptyResultLoader.class),            //刷新列表
    BACK(9, BackAction.class),                    //返回
    REFRESH_DETAIL(10, RefreshDetailAction.class),        //刷新详情
    UNKONW(-1, ActionHandler.class);            //空操作

    public int act;
    public Class<? extends ActionHandler> handler;

    Action(int act, Class<? extends ActionHandler> handler) {
        this.act = act;
        this.handler = handler;
    }

    /**
     * Linear search over values(). An unknown code such as 42 returns UNKONW instead of null, so
     * callers always get a constant.
     */
    public static Action get(int act) {
        for (Action action : Action.values()) {
            if (action.act == act) {
                return action;
            }
        }
        return Action.UNKONW;
    }
}
