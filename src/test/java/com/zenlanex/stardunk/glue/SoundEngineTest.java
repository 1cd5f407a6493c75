/*
 * Plays the game's side against the SoundEngine that Main creates. Effects are loaded and started
 * by id on its SoundPool, and music fades as updateVolume is called in steps. Robolectric's
 * shadows expose each player's source, volume and state.
 */
package com.zenlanex.stardunk.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.openfeint.api.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool.Playback;

/** The test plays the native game, which calls the SoundEngine that Main creates. */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	Host host;
	SoundEngine engine;

	@Before
	public void launch() throws Exception {
		// Every media source gets a 1000 ms duration and no preparation delay, so the engine's
		// players can be prepared in the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		host = new Host();
		engine = host.main.getSoundEngine();
	}

	/**
	 * Each step is one updateVolume call with 0.1, and the fades below are counted in these steps.
	 */
	void steps(int count) {
		for (int i = 0; i < count; i++) {
			engine.updateVolume(0.1f);
		}
	}

	@Test
	public void effectsPlayByNameLoopedOrOnce() {
		// Ids follow load order, and an unknown name throws an Error.
		assertEquals(0, engine.load("ambient", true));
		assertEquals(1, engine.load("bgm_war", false));
		assertThrows(Error.class, () -> engine.load("missing", false));
		engine.start(0, 0.5f, 1.5f);
		engine.start(0, 0.5f, 1.5f);
		engine.start(1, 0.3f, 1f);
		List<Playback> looped = shadowOf(engine.soundPool).getResourcePlaybacks(R.raw.ambient);
		Playback once = shadowOf(engine.soundPool).getResourcePlaybacks(R.raw.bgm_war).get(0);
		assertEquals(2, looped.size());
		// The looped effect plays at volume 0.5, rate 1.5, priority 1 and loop -1; the one-shot
		// plays at priority 0 and loop 0.
		assertEquals("0.5 1.5 1 -1", looped.get(1).leftVolume + " " + looped.get(1).rate + " " + looped.get(1).priority + " " + looped.get(1).loop);
		assertEquals("0.3 1.0 0 0", once.leftVolume + " " + once.rate + " " + once.priority + " " + once.loop);
		// The stream id is kept while the effect plays and set back to 0 by stop.
		assertNotEquals(0, engine.sounds.get(0).streamId);
		engine.stop(0);
		assertEquals(0, engine.sounds.get(0).streamId);
	}

	@Test
	public void musicFadesSwitchesAndStops() {
		engine.setMusicVolume(1, 0);
		engine.resetBgTrack();
		MediaPlayer ambient = engine.player;
		assertEquals(R.raw.ambient, shadowOf(ambient).getSourceResId());
		steps(1);
		// Fading in from 0 adds 0.25 a step.
		assertEquals(0.25f, shadowOf(ambient).getLeftVolume(), 1e-4f);
		steps(1);
		assertEquals(0.5f, shadowOf(ambient).getLeftVolume(), 1e-4f);

		engine.transitionToMusic(1);
		steps(1);
		// The fade-out before the switch takes 0.125 a step, from 0.5 to 0.375 and then to 0 three
		// steps later; a fourth step keeps the old player at 0.
		assertEquals(0.375f, shadowOf(ambient).getLeftVolume(), 1e-4f);
		steps(4);
		assertSame(ambient, engine.player);
		assertEquals(0f, shadowOf(ambient).getLeftVolume(), 1e-4f);
		steps(3);
		MediaPlayer war = engine.player;
		// EMULATE moves the player into its error state on any call made in the wrong state, so
		// the STARTED check after re-enabling would catch one.
		shadowOf(war).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		// The ambient player has been released, and the war track starts looping at volume 0 and
		// rises to 1 in five steps.
		assertEquals(State.END, shadowOf(ambient).getState());
		assertEquals(R.raw.bgm_war, shadowOf(war).getSourceResId());
		assertTrue(war.isLooping());
		assertEquals(State.STARTED, shadowOf(war).getState());
		assertEquals(0f, shadowOf(war).getLeftVolume(), 1e-4f);
		steps(5);
		assertEquals(1f, shadowOf(war).getLeftVolume(), 1e-4f);
		engine.setEnabled(false);
		assertFalse(war.isPlaying());
		engine.setEnabled(true);
		assertEquals(State.STARTED, shadowOf(war).getState());
	}

	@Test
	public void pauseAndResumeFollowTheActivity() {
		engine.resetBgTrack();
		engine.setEnabled(true);
		host.controller.pause();
		// Pausing and resuming the activity pauses and restarts the music player.
		assertEquals(State.PAUSED, shadowOf(engine.player).getState());
		host.controller.resume();
		assertEquals(State.STARTED, shadowOf(engine.player).getState());
	}
}
