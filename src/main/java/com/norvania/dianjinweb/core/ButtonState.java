/*
 * Lists download-button states, each with a numeric code, a status name, a button label, an image
 * file name and a flag for whether a click does anything. getEnum maps a code back to its state
 * and falls back to UNKOWN (-1).
 */
package com.norvania.dianjinweb.core;

public enum ButtonState {
	// DISPLAY:可下载, PAUSE:暂停中, DOWNLOADING:下载中, FAILED: 失败, COMPLETED: 下载成功,
	// INSTALLED 已安装, UPDATEABLE:可更新,WAITTING: 等待中

	DISPLAY(0, "可下载", "下载", "btn_download.png", true), 
	PAUSE(1, "暂停中", "继续", "btn_continue.png", true), 
	DOWNLOADING(2, "下载中", "暂停", "btn_pause.png",true), 
	FAILED(3, "失败", "重试", "btn_download.png",true), 
	COMPLETED(4, "下载成功", "安装", "btn_install.png",true), 
	INSTALLED(5, "已安装", "已安装", "btn_installed.png",false), 
	UPDATEABLE(6, "可更新", "更新", "btn_update.png",true), 
	WAITTING(7, "等待中", "等待中", "btn_download.png",false), 
	/**
	 * INSTALLED, WAITTING and UNKOWN are the states whose clickable flag is false.
	 */
	UNKOWN(-1, "错误", "错误", "",false);

	public int code;
	public String stateName;
	public String stateLabel;
	public String drawableRes;
	public boolean clickable;

	private ButtonState(int code, String stateName, String stateLabel, String drawableRes,boolean clickable) {
		this.code = code;
		this.stateName = stateName;
		this.stateLabel = stateLabel;
		this.drawableRes = drawableRes;
		this.clickable = clickable;
	}

	public static ButtonState getEnum(int code) {

		// Returns the first state whose code matches; an unmatched code such as 9 gives UNKOWN.
		for (ButtonState ds : ButtonState.values()) {
			if (ds.code == code) {
				return ds;
			}
		}
		return ButtonState.UNKOWN;
	}

	@Override
	public String toString() {

		// There is no separator before "action:", so DOWNLOADING prints as "CODE:2action:"
		// followed by its label.
		return "CODE:" + this.code + "action:" + this.stateLabel;
	}

}
