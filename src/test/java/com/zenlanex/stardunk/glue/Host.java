package com.zenlanex.stardunk.glue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zenlanex.stardunk.Main;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches Main as the program starts it, plays the GL host that Robolectric lacks and reads the
 * native stand-in's trace.
 */
class Host {
	static final Path TRACE = Paths.get(System.getenv("GAME_TRACE"));

	final ActivityController<Main> controller;
	final Main main;
	final GLSurfaceView surface;
	final Renderer renderer;
	final List<String> glCalls = new ArrayList<String>();
	final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				glCalls.add(method.getName() + Arrays.toString(args));
				return method.getName().equals("glGetString") ? "Adreno 200" : null;
			});

	Host() throws Exception {
		Files.write(TRACE, new byte[0]);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		surface = (GLSurfaceView)((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
		renderer = (Renderer)shadowOf(surface).getOnTouchListener();
	}

	/** The first surface callbacks, then waits until loading is done. */
	Host start() throws Exception {
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 320);
		awaitLoaded();
		return this;
	}

	/** Waits until loadingThreadDone has run on the GL thread. */
	void awaitLoaded() throws Exception {
		awaitLine("loadingFinished");
		awaitGlThread();
	}

	/** Keeps the GL thread busy until the returned latch is counted down. */
	CountDownLatch holdGlThread() {
		CountDownLatch release = new CountDownLatch(1);
		surface.queueEvent(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		return release;
	}

	void awaitGlThread() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		surface.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	void touch(int action, float x, float y) {
		renderer.onTouch(surface, MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	List<String> trace() throws Exception {
		return Files.readAllLines(TRACE);
	}

	/** Waits for a trace line that starts with prefix and returns what follows it. */
	String awaitLine(String prefix) throws Exception {
		for (int i = 0; i < 500; i++) {
			for (String line : trace()) {
				if (line.startsWith(prefix)) {
					return line.substring(prefix.length());
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no trace line " + prefix);
	}
}
