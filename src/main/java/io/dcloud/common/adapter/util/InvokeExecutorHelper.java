package io.dcloud.common.adapter.util;

/**
 * Calls the static methods of an optional outside SDK by reflection: when the SDK is not in the app,
 * invoke gives back null or the default value.
 */
public class InvokeExecutorHelper {
	public static final InvokeExecutorHelper QihooInnerStatisticUtil = new InvokeExecutorHelper("com.qihoo.stat.QihooInnerStatisticUtil");
	public static final InvokeExecutorHelper QHPushHelper = new InvokeExecutorHelper("com.qihoo.push.QHPushHelper");

	private final String mClassName;

	private InvokeExecutorHelper(String className) {
		mClassName = className;
	}

	public Object invoke(String method, Class<?>[] types, Object... args) {
		try {
			return Class.forName(mClassName).getMethod(method, types).invoke(null, args);
		} catch (Exception e) {
			Logger.d("InvokeExecutorHelper", mClassName + "." + method + " not called: " + e);
			return null;
		}
	}

	public Object invoke(String method, String appid, Object defaultValue) {
		Object ret = invoke(method, new Class[]{String.class}, appid);
		return ret == null ? defaultValue : ret;
	}
}
