// Stand-in for the native engine's receiving end of AssetsManager (libarmanager): it keeps the
// last bytes handed over.
package com.valnezo.assets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AssetsManager.class)
public class ShadowAssetsManager {

	public static byte[] lastBytes;

	@Implementation
	protected static void setJavaReturnedBytes(byte[] bytes) {
		lastBytes = bytes;
	}

	@Resetter
	public static void reset() {
		lastBytes = null;
	}
}
