/*
 * Covers the remove-ads purchase from the menu by tapping through Device and reading the
 * preferences. IabHelper.sOwnedSkus decides whether the purchase goes through. It is static, so
 * unpaid() clears it after every test. inView() tells a bar that is in view apart from one that is
 * still on the stage.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.google.android.gms.ads.InterstitialAd;
import com.lordalin.lineup.billing.IabHelper;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.utils.Tools;

/**
 * Removing the ads: the corner button, the purchase through AndroidBillingHelper and the billing
 * stand-in, which answers unpaid unless a test owns the item.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@After
	public void unpaid() {
		// The set is static and would otherwise carry an owned item into the next test.
		IabHelper.sOwnedSkus.clear();
	}

	@Test
	public void withNoConnectionABarSaysSoEachTime() {
		Device device = menu();
		// Without a network the tap raises only the bar and opens no purchase modal.
		device.network(false);
		device.tap("remove_ads");
		assertTrue(device.print(), inView(device, "\"No connection\""));
		assertFalse(device.shows("modal_body"));
		// After 5 s the bar has left the view, so the next tap must bring it back.
		device.waitSeconds(5);
		assertFalse(inView(device, "\"No connection\""));
		device.tap("remove_ads");
		assertTrue(device.print(), inView(device, "\"No connection\""));
		// A tap while the bar shows gives the bar its full time again.
		device.waitSeconds(3);
		device.tap("remove_ads");
		device.waitSeconds(2);
		assertTrue(device.print(), inView(device, "\"No connection\""));
	}

	@Test
	public void theUnpaidPurchaseShowsTheFailureBarAndTheAdsStay() {
		Device device = menu();
		device.tap("remove_ads");
		assertTrue(device.shows("\"Buy the ad-free version and play LineUp! without ads.\""));
		device.tap("modal_button_ok");
		assertTrue(device.print(), inView(device, "\"The purchase could not be completed\""));
		assertFalse(device.shows("modal_body"));
		assertTrue(device.shows("remove_ads"));
		// A failed purchase stores nothing.
		assertNull(Device.prefs().getString("prefs_purchased", null));
	}

	@Test
	public void aPaidPurchaseIsStoredHidesTheButtonAndNoAdsFollow() {
		Device device = menu();
		IabHelper.sOwnedSkus.add("lineup_ad_free");
		device.tap("remove_ads");
		device.tap("modal_button_ok");
		assertTrue(device.print(), device.shows("\"Thank you!\""));
		// Success stores a hash in place of a flag; anOwnedPurchaseFoundAtStartIsKept expects the
		// same value.
		assertEquals(Tools.MD5("1912"), Device.prefs().getString("prefs_purchased", null));
		assertFalse(device.shows("remove_ads"));
		device.tap("modal_button_ok");
		// Snapshot of the loaded count; playing a level and pausing must load no further
		// interstitial.
		int loaded = InterstitialAd.loadedCount;
		device.tap("play");
		device.tap("level_box_green");
		device.back();
		device.back();
		assertTrue(device.shows("modal_sound_on"));
		assertFalse(device.bannerShown());
		assertEquals(loaded, InterstitialAd.loadedCount);
	}

	@Test
	public void anOwnedPurchaseFoundAtStartIsKept() {
		// Owned before the start, so the startup check is what has to find it.
		IabHelper.sOwnedSkus.add("lineup_ad_free");
		Device device = menu();
		assertEquals(Tools.MD5("1912"), Device.prefs().getString("prefs_purchased", null));
		assertFalse(device.print(), device.shows("remove_ads"));
		assertFalse(device.shows("modal_body"));
	}

	/** Whether the text shows within the screen, not above it. */
	private static boolean inView(Device pDevice, String pText) {
		for (Actor actor : pDevice.find(pText)) {
			// Checks every actor carrying the text by its centre in stage coordinates; one with y
			// above zero counts.
			if (Device.centre(pDevice.stage(), actor).y > 0) {
				return true;
			}
		}
		return false;
	}

	private static Device menu() {
		Device device = Device.start();
		device.waitFor(MenuScreen.class, 30);
		return device;
	}
}
