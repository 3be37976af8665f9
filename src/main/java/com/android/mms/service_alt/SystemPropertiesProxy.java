/*
 * Reads and writes Android system properties by loading the hidden android.os.SystemProperties
 * class through reflection and invoking its static get, getInt, getLong, getBoolean and set
 * methods. Each getter starts from a fallback (an empty string, or the caller's default) and
 * returns it when loading, lookup or invocation fails. Only IllegalArgumentException is rethrown;
 * every other failure is swallowed, including a null key, whose copy in new String throws. The
 * class cannot be instantiated.
 */
package com.android.mms.service_alt;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class SystemPropertiesProxy {

	private SystemPropertiesProxy() {}

	@SuppressWarnings("unchecked")
	public static String get(Context context, String key)
			throws IllegalArgumentException {
		// Stays empty if any step fails; if the invoked get itself returns null, null is returned.
		String ret = "";
		try {
			ClassLoader mCL = context.getClassLoader();
			// Loaded through the context's class loader on every call; nothing is cached, so each
			// call repeats the lookup.
			Class SystemProperties = mCL.loadClass("android.os.SystemProperties");
			
			Method get = SystemProperties.getMethod("get", String.class);
			Object[] params = new Object[1];
			params[0] = new String(key);
			// The method is static, so invoke ignores its receiver and passing the Class object
			// works just as null would.
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			// Only an IllegalArgumentException raised by the reflective calls themselves lands
			// here; one thrown inside SystemProperties arrives wrapped in
			// InvocationTargetException and falls to the generic catch.
			throw iAE;
		} catch (Exception e) {
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static String get(Context context, String key, String def)
			throws IllegalArgumentException {
		String ret = def;
		try {
			ClassLoader mCL = context.getClassLoader();
			Class SystemProperties = mCL.loadClass("android.os.SystemProperties");
			Class[] paramTypes = { String.class, String.class };
			Method get = SystemProperties.getMethod("get", paramTypes);
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new String(def);
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static Integer getInt(Context context, String key, int def)
			throws IllegalArgumentException {
		Integer ret = def;
		try {
			ClassLoader mCL = context.getClassLoader();
			Class SystemProperties = mCL.loadClass("android.os.SystemProperties");
			Class[] paramTypes = { String.class, int.class };
			Method get = SystemProperties.getMethod("getInt", paramTypes);
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new Integer(def);
			// The boxed default is passed to match the (String, int) signature looked up above;
			// reflection unboxes it.
			ret = (Integer) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static Long getLong(Context context, String key, long def)
			throws IllegalArgumentException {
		Long ret = def;
		try {
			ClassLoader mCL = context.getClassLoader();
			Class SystemProperties = mCL.loadClass("android.os.SystemProperties");
			Class[] paramTypes = { String.class, long.class };
			Method get = SystemProperties.getMethod("getLong", paramTypes);
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new Long(def);
			ret = (Long) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static Boolean getBoolean(Context context, String key, boolean def)
			throws IllegalArgumentException {
		Boolean ret = def;
		try {
			ClassLoader mCL = context.getClassLoader();
			Class SystemProperties = mCL.loadClass("android.os.SystemProperties");
			Class[] paramTypes = { String.class, boolean.class };
			Method getBoolean = SystemProperties.getMethod("getBoolean", paramTypes);
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new Boolean(def);
			ret = (Boolean) getBoolean.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static void set(Context context, String key, String val)
			throws IllegalArgumentException {
		try {
			// The DexFile is only opened and closed: if the file is absent or unreadable its
			// constructor throws and the set call still runs. The loader below is never used.
			try {
				DexFile dexFile = new DexFile(
					new File("/system/app/Settings.apk"));
				dexFile.close();
			} catch (IOException e) {
			}
			
			ClassLoader loader = context.getClassLoader();
			
			// Class.forName resolves through this class's own defining loader, unlike the getters,
			// which use the context's loader.
			Class setting = Class.forName("android.os.SystemProperties");
			Class[] paramTypes = {String.class,String.class};
			Method set = setting.getMethod("set", paramTypes);
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new String(val);
			// Any failure other than IllegalArgumentException is dropped silently, so a caller
			// cannot tell whether the property was written.
			set.invoke(setting, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
	}

}
