package com.zenlanex.stardunk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenlanex.stardunk.glue.Renderer;
import com.zenlanex.stardunk.glue.SoundEngine;

/**
 * The start: joins the SoundEngine, a GLSurfaceView and the Renderer, and hands the activity's
 * lifecycle and keys on to them.
 */
public class Main extends Activity {
	private SoundEngine soundEngine;
	private GLSurfaceView surface;
	private Renderer renderer;
	// Set on the GL thread when loading is done. Until then the keys take their default path.
	private volatile boolean ready;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		soundEngine = new SoundEngine(this);
		surface = new GLSurfaceView(this);
		renderer = new Renderer(this, surface);
		surface.setRenderer(renderer);
		surface.setOnTouchListener(renderer);
		setContentView(surface);
	}

	public SoundEngine getSoundEngine() {
		return soundEngine;
	}

	public void intializationDone() {
		ready = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		surface.onPause();
		soundEngine.onPause();
		renderer.saveProfile(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		surface.onResume();
		soundEngine.onResume();
	}

	@Override
	protected void onDestroy() {
		renderer.dispose();
		soundEngine.dispose();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!ready || !renderer.back()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (ready && keyCode == KeyEvent.KEYCODE_MENU) {
			renderer.openMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
