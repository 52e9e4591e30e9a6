/*
 * Checks the menu's first run. A non-cancelable EULA appears whose only visible button is Accept;
 * accepting shows three animated splash images. After three seconds of main-looper time, the game
 * activity starts with the steering mode set.
 */
package com.valnezo.rrrts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valnezo.rrrlative.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void acceptingTheEulaPlaysTheSplashThenStartsTheGame() {
		// The steering mode is static; clearing it shows that this menu run, not an earlier test,
		// sets it.
		MenuActivity.mChoosedSteeringMode = null;
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals("EULA", shadowOf(eula).getTitle().toString());
		assertEquals(menu.getString(R.string.eula), shadowOf(eula).getMessage().toString());
		// Not cancelable, so back or an outside touch cannot skip the EULA.
		assertFalse(shadowOf(eula).isCancelable());
		assertEquals("Accept", eula.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, eula.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, eula.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dismissal and the splash start run on the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(eula.isShowing());
		for (int id : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3}) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
			assertNotNull(menu.findViewById(id).getAnimation());
		}

		// splash2 is the one whose end starts the game
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(GameRenderer.SteeringMode.AR_FREELATIVE_B, MenuActivity.mChoosedSteeringMode);
	}
}
