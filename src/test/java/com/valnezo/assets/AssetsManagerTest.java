/*
 * Checks AssetsManager's static loaders after init with an activity and a stub GL10.
 * ShadowAssetsManager keeps, in lastBytes, the bytes each loader hands over. A "../assets/" prefix
 * on a path finds the same file as the bare path.
 */
package com.valnezo.assets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valnezo.stubs.StubGL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AssetsManagerTest {

	@Before
	public void init() {
		// The loaders are used only after init, so a fresh init runs before each test.
		AssetsManager.init(Robolectric.buildActivity(Activity.class).setup().get(), StubGL10.create());
		// as on a device, data that is not an image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@Test
	public void loadFileHandsTheFileOverWithoutTheAssetsPrefix() {
		AssetsManager.loadFile("../assets/level.txt");
		// The text file arrives as its raw bytes.
		assertEquals("level 1\n", new String(ShadowAssetsManager.lastBytes, StandardCharsets.UTF_8));
	}

	@Test
	public void loadTextureGivesAGlNameOrZeroForAMissingOrUndecodableFile() {
		int name = AssetsManager.loadTexture("../assets/tex/pixels.png");
		assertTrue(name > 0);
		// Names are handed out in order, so the next successful load gets name + 1.
		assertEquals(name + 1, AssetsManager.loadTexture("tex/pixels.png"));
		assertEquals(0, AssetsManager.loadTexture("tex/missing.png"));
		// A missing file and a file that is not an image both return 0.
		assertEquals(0, AssetsManager.loadTexture("level.txt"));
		// no name was taken for the failed loads
		assertEquals(name + 2, AssetsManager.loadTexture("tex/pixels.png"));
	}

	@Test
	public void loadTextureDataHandsOverRgbaBytes() {
		AssetsManager.loadTextureData("../assets/tex/pixels.png");
		// Eight bytes are two pixels in R, G, B, A order, and the second pixel's alpha of 128
		// shows that alpha is kept.
		assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 128},
				ShadowAssetsManager.lastBytes);

		// a file that is not an image hands nothing over
		ShadowAssetsManager.lastBytes = null;
		AssetsManager.loadTextureData("level.txt");
		assertNull(ShadowAssetsManager.lastBytes);
	}
}
