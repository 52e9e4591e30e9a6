// Stand-in for the GL driver: a GL10 whose glGenTextures gives fresh names and whose other calls
// do nothing. Robolectric never runs a GLSurfaceView's GL thread, so the start and the tests call
// the renderer with it.
package com.valnezo.stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class StubGL10 {

	public static GL10 create() {
		final int[] lastName = {0};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++)
							names[(Integer) args[2] + i] = ++lastName[0];
					}
					return null;
				});
	}
}
