/*
 * Answers GL20 and GL10 calls through a proxy that draws nothing; unlike a real OpenGL ES driver,
 * compile and link status always read 1, and glGetIntegerv writes 4096 whatever is queried.
 */
package com.lordalin.lineup.device;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import com.badlogic.gdx.graphics.GL20;

/**
 * Device stand-in: a GL that draws nothing. Shaders compile and link, object names are handed out in
 * order, queries answer sizes, and everything else returns a zero value.
 */
public class GLStandIn {

	private static final int COMPILE_STATUS = 0x8B81;
	private static final int LINK_STATUS = 0x8B82;

	private static int sNextName = 1;

	public static Object create() {
		return Proxy.newProxyInstance(GL20.class.getClassLoader(),
				new Class<?>[] { GL20.class, javax.microedition.khronos.opengles.GL10.class },
				(pProxy, pMethod, pArgs) -> answer(pMethod, pArgs));
	}

	private static Object answer(Method pMethod, Object[] pArgs) {
		String name = pMethod.getName();
		Class<?> type = pMethod.getReturnType();
		if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
			int pname = (Integer) pArgs[1];
			((IntBuffer) pArgs[2]).put(0, pname == COMPILE_STATUS || pname == LINK_STATUS ? 1 : 0);
			return null;
		}
		if (name.equals("glGetIntegerv") && pArgs[1] instanceof IntBuffer) {
			((IntBuffer) pArgs[1]).put(0, 4096);
			return null;
		}
		if (name.startsWith("glGen") || name.startsWith("glCreate")) {
			if (type == int.class) {
				return sNextName++;
			}
			for (Object arg : pArgs) {
				if (arg instanceof IntBuffer) {
					IntBuffer names = (IntBuffer) arg;
					for (int i = names.position(); i < names.limit(); i++) {
						names.put(i, sNextName++);
					}
				}
			}
			return null;
		}
		if (name.equals("glGetString")) {
			return "OpenGL ES 2.0 device stand-in";
		}
		if (type == String.class) {
			return "";
		}
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == float.class) {
			return 0f;
		}
		if (type == long.class) {
			return 0L;
		}
		return null;
	}
}
