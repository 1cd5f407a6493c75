/*
 * Drives Renderer through the Main that Host launches, and checks two records: the trace lines in
 * the GAME_TRACE file and the GL calls that Host's proxy collects. Several tests first make a call
 * before the game has loaded, then call start, which runs the first surface callbacks at 480 by
 * 320 and waits for loading to finish. Holding or draining the GL thread's queue sets the timing,
 * so work queued to that thread has run before the trace is read.
 */
package com.zenlanex.stardunk.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/** Renderer's calls and Main's keys and lifecycle, through the Main that starts them. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
	@Test
	public void framesRenderAndLaterSizeChangesOnlySetTheViewport() throws Exception {
		Host host = new Host().start();
		host.renderer.onDrawFrame(host.gl);
		host.renderer.onSurfaceChanged(host.gl, 800, 600);
		List<String> trace = host.trace();
		assertTrue(trace.contains("renderView"));
		assertTrue(host.glCalls.contains("glViewport[0, 0, 800, 600]"));
		// A single initialize line shows that the second onSurfaceChanged, at 800 by 600, only
		// resized the viewport and did not set the game up again.
		assertEquals(1, trace.stream().filter(line -> line.startsWith("initialize")).count());
	}

	@Test
	public void lostContextRestoresWithZeroWhileLoadingAndAFreshLoaderAfter() throws Exception {
		Host host = new Host();
		// While the GL thread is held, nothing queued to it runs, the end of loading included, so
		// the second onSurfaceCreated below comes while loading is still under way.
		CountDownLatch release = host.holdGlThread();
		host.renderer.onSurfaceCreated(host.gl, null);
		host.renderer.onSurfaceChanged(host.gl, 480, 320);
		host.renderer.onSurfaceCreated(host.gl, null);
		release.countDown();
		host.awaitLoaded();
		host.renderer.onSurfaceCreated(host.gl, null);
		List<String> trace = host.trace();
		String last = trace.get(trace.size() - 1);
		// The last trace line is expected to be "disposeLoader <handle>", so the handle is read
		// from its tail.
		int loader = Integer.parseInt(last.substring("disposeLoader ".length()));
		// A context lost during loading is restored with handle 0. One lost after loading gets its
		// own buffered loader, which is created, used and disposed in the last three trace lines.
		assertTrue(trace.contains("restoreContext 0"));
		assertNotEquals(0, loader);
		assertEquals(Arrays.asList("newLoader 1048576 -> " + loader, "restoreContext " + loader, last),
				trace.subList(trace.size() - 3, trace.size()));
	}

	@Test
	public void touchesReachTheGameAndAFullPoolDropsTheNewOne() throws Exception {
		Host host = new Host().start();
		host.touch(MotionEvent.ACTION_DOWN, 10, 20);
		host.touch(MotionEvent.ACTION_MOVE, 30, 40);
		host.touch(MotionEvent.ACTION_UP, 50, 60);
		host.touch(MotionEvent.ACTION_CANCEL, 70, 80);
		host.awaitGlThread();
		// UP at 50,60 and CANCEL at 70,80 are both expected to trace as touchesEnded 30 40, the
		// position of the last move, so that line appears twice.
		assertTrue(host.trace().containsAll(Arrays.asList("touchesBegan 10 20", "touchesMoved 30 40", "touchesEnded 30 40")));
		assertEquals(2, host.trace().stream().filter(line -> line.equals("touchesEnded 30 40")).count());

		// While the GL thread is held, none of the 21 touches can be handled and they pile up. The
		// test expects the first 20 to be kept and the 21st to be dropped.
		CountDownLatch release = host.holdGlThread();
		for (int i = 1; i <= 21; i++) {
			host.touch(MotionEvent.ACTION_DOWN, i, 0);
		}
		release.countDown();
		host.awaitGlThread();
		// Once the GL thread has drained, a new touch gets through again.
		host.touch(MotionEvent.ACTION_DOWN, 5, 7);
		host.awaitGlThread();
		List<String> trace = host.trace();
		// There are 22 touchesBegan lines: the first down, touches 1 to 20, and the one at 5,7.
		assertEquals(22, trace.stream().filter(line -> line.startsWith("touchesBegan")).count());
		assertTrue(trace.contains("touchesBegan 20 0"));
		assertFalse(trace.contains("touchesBegan 21 0"));
		assertTrue(trace.contains("touchesBegan 5 7"));
	}

	@Test
	public void backGoesBackOutsideTheMainMenuAndMenuKeyOpensIt() throws Exception {
		Host early = new Host();
		// Before loading is done, Main skips the renderer and the default back handling finishes
		// the activity.
		early.main.onBackPressed();
		assertTrue(early.main.isFinishing());

		Host host = new Host().start();
		// After loading, the renderer takes back, which traces as back0, and the activity stays
		// open.
		host.main.onBackPressed();
		host.awaitGlThread();
		assertFalse(host.main.isFinishing());
		assertTrue(host.trace().contains("back0"));
		assertTrue(host.main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		host.awaitGlThread();
		assertTrue(host.trace().contains("showMainMenu0"));
		// In the main menu back returns false, so Main falls through to the default handling and
		// finishes.
		assertFalse(host.renderer.back());
		host.main.onBackPressed();
		assertTrue(host.main.isFinishing());
	}

	@Test
	public void gameCallsReachTheEngine() throws Exception {
		Host host = new Host();
		Renderer renderer = host.renderer;
		// Before start there is no game view, so updateFeatures never reaches the engine, even
		// after the GL thread drains.
		renderer.updateFeatures();
		host.awaitGlThread();
		assertFalse(host.trace().contains("updateFeatures0"));

		host.start();
		assertFalse(renderer.isFriendCodeEntered());
		renderer.logIn();
		// The expected trace turns request 4, BUTTON_ACCEPT and BUTTON_OTHER into "4 2 3".
		renderer.onAlertBoxResult(4, Renderer.BUTTON_ACCEPT, Renderer.BUTTON_OTHER);
		renderer.sendStarCode("FRIEND42");
		renderer.updateTapPoints(15);
		renderer.updateFeatures();
		renderer.openStarShop();
		renderer.unlockItemsForAchievement("firstDunk");
		host.awaitGlThread();
		assertTrue(host.trace().containsAll(Arrays.asList("logIn0 " + renderer.onlineManager.getNativeInstance(),
				"onAlertBoxResult0 4 2 3", "sendStarCode0 FRIEND42", "updateTapPoints0 15", "updateFeatures0",
				"openStarShop0", "unlockItemsForAchievement0 firstDunk")));
		// Sending a star code turns isFriendCodeEntered true. Both share texts are built on the
		// best score of 4200.
		assertTrue(renderer.isFriendCodeEntered());
		assertEquals("STAR-" + renderer.gameViewPtr, renderer.getStarCode());
		assertEquals(4200, renderer.getBestScore());
		assertEquals("My best score is 4200 points.", renderer.getFacebookFeedBody());
		assertEquals("Best score: 4200", renderer.getTwitterStatusBody());
	}

	@Test
	public void profileIsSavedThroughItsOwnLoaderOnlyWithAGameView() throws Exception {
		Host host = new Host();
		// Without a game view, saveProfile writes no profile data.
		host.renderer.saveProfile(host.main);
		assertTrue(host.trace().stream().noneMatch(line -> line.startsWith("saveProfileData")));

		host.start();
		// Pausing makes Main call saveProfile. It is expected to open a fresh unbuffered loader
		// (-1), separate from the GL thread's, save through it and dispose it.
		host.controller.pause();
		int loader = Integer.parseInt(host.awaitLine("saveProfileData "));
		assertNotEquals(host.renderer.glThreadLoader.getNativeInstance(), loader);
		assertTrue(host.trace().containsAll(Arrays.asList("newLoader -1 -> " + loader, "disposeLoader " + loader)));
	}

	@Test
	public void friendsGoToTheServerOnceLoaded() throws Exception {
		// requests is static and shared by every test, so it is cleared first; this first
		// reference also starts the server in GameServer's static block.
		GameServer.requests.clear();
		Host host = new Host();
		host.renderer.submitFriends("[1]");
		host.renderer.submitFriends("[1,2]");
		// Friends submitted before loading are held, not posted, as 200 ms without a request
		// shows.
		assertNull(GameServer.requests.poll(200, TimeUnit.MILLISECONDS));
		host.start();
		// Only the last list submitted before loading, [1,2], is sent; [1] is never posted, which
		// the empty queue at the end confirms.
		assertEquals("POST /submitFriends [1,2]", GameServer.requests.poll(5, TimeUnit.SECONDS));
		host.renderer.submitFriends("[3]");
		assertEquals("POST /submitFriends [3]", GameServer.requests.poll(5, TimeUnit.SECONDS));
		assertTrue(GameServer.requests.isEmpty());
	}

	@Test
	public void purchaseSyncSendsUserDataOnlyWhenThereIsSome() throws Exception {
		Host host = new Host();
		Loader loader = new Loader(host.main, -1);
		int handle = loader.getNativeInstance();
		// SET_PREMIUM_STATUS and REVOKE_PREMIUM_STATUS are expected to trace as 1 and 2. With null
		// user data the device id is dropped too, so all three trace as null.
		Renderer.syncProfileAfterPurchase(loader, 2, Renderer.SET_PREMIUM_STATUS, new String[] {"user7", "key7"}, "device7");
		Renderer.syncProfileAfterPurchase(loader, 3, Renderer.REVOKE_PREMIUM_STATUS, null, "device7");
		assertTrue(host.trace().containsAll(Arrays.asList("syncProfileAfterPurchase0 " + handle + " 2 1 user7 key7 device7",
				"syncProfileAfterPurchase0 " + handle + " 3 2 null null null")));
	}

	@Test
	public void destroyDisposesTheGameAndEndsItsThreads() throws Exception {
		Host host = new Host().start();
		OnlineManager online = host.renderer.onlineManager;
		// Destroying disposes the renderer. That must end the OnlineManager thread through its
		// interrupt and stop the game's run loop, which traces "runLoop done".
		host.controller.pause().stop().destroy();
		online.join(5000);
		assertFalse(online.isAlive());
		host.awaitLine("runLoop done");
		assertTrue(host.trace().containsAll(Arrays.asList("disposeView", "disposeOnlineManager " + online.getNativeInstance())));
	}
}
