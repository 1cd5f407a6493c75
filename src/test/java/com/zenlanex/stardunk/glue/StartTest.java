/*
 * Runs the whole start-up once. A known network location is set, Main is launched, and the first
 * surface callbacks must create the loaders, the game view and the OnlineManager, then finish
 * loading with that location.
 */
package com.zenlanex.stardunk.glue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher activity starts the game and the first surface callbacks run it to its end. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startRunsToTheEnd() throws Exception {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLongitude(13.4);
		location.setLatitude(52.5);
		LocationManager lm = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		Host host = new Host();
		// Before loading is done, Main does not take the menu key.
		assertFalse(host.main.onKeyDown(KeyEvent.KEYCODE_MENU, menu));

		host.start();
		Renderer renderer = host.renderer;
		int glLoader = renderer.glThreadLoader.getNativeInstance();
		int ownLoader = Integer.parseInt(host.awaitLine("loadGameResources "));
		List<String> trace = host.trace();
		assertNotEquals(0, renderer.gameViewPtr);
		// The GL thread's loader is unbuffered (-1). Resources load through a second loader with
		// buffer 1048576, which is disposed afterwards. loadingFinished carries the GL loader, the
		// online handle, null, and the longitude and latitude that were set.
		assertTrue(trace.containsAll(Arrays.asList("newLoader -1 -> " + glLoader,
				"initialize " + glLoader + " 480 320 v1.0 false", "initAndLoadSounds", "setupRunLoop",
				"newLoader 1048576 -> " + ownLoader, "disposeLoader " + ownLoader,
				"newOnlineManager " + renderer.gameViewPtr + " -> " + renderer.onlineManager.getNativeInstance(),
				"loadingFinished " + glLoader + " " + renderer.onlineManager.getNativeInstance() + " null 13.4 52.5")));
		assertNotEquals(glLoader, ownLoader);
		// By now the OnlineManager thread has started, and Main takes the menu key.
		assertTrue(renderer.onlineManager.isAlive());
		assertTrue(host.main.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
	}
}
