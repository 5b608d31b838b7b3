/*
 * Looks up the hidden SystemProperties.get(String) once, when the class loads. A failed lookup
 * leaves the method null instead of breaking class initialization, and isAvailable reports that.
 */
package com.norvania.dianjinweb.core;

import java.lang.reflect.Method;

/**
 * 反射取得隐藏的系统接口
 */
class ReflectUtils {
	/**
	 * android.os.SystemProperties.get(String)
	 */
	static Method basebandMethod;

	static {
		try {
			basebandMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
		} catch (Exception e) {
			basebandMethod = null;
		}
	}

	static boolean isAvailable() {
		return basebandMethod != null;
	}
}
