/*
 * Plays game audio for native code. Short effects go through a SoundPool with at most four streams
 * and are named by their index in the sounds list. Background music uses one MediaPlayer whose
 * volume is faded step by step through updateVolume. A music change runs as a small state machine:
 * fade out, a silent gap, swap the track, then fade in. start must be called so that setupRunLoop
 * runs before the native loop thread starts.
 */
package com.zenlanex.stardunk.glue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.zenlanex.stardunk.Config;
import com.openfeint.api.R;

import java.util.ArrayList;

public class SoundEngine implements Config{
	native void setupRunLoop();
	native void stopRunLoop();
	static native void init();
	native void runLoop();
	native boolean isEnabled();
	
	private static final String TAG = "SD::Glue::SoundEngineJ";
	
	private static final int kMusic_War = 1;
	private static final int kMusic_Ambient = 2;
	
	static {
		System.loadLibrary("Game");
		init();
	}
	
	/**
	 * streamId 0 means no stream is known to be playing for this sound.
	 */
	public static class Sound {
		boolean looping;
		int soundId;
		int streamId;
	}
	
	SoundPool soundPool;
	ArrayList<Sound> sounds;
	MediaPlayer player;
	Context ctx;

	public SoundEngine(Context ctx) {
		this.ctx = ctx;
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		this.sounds = new ArrayList<Sound>();
	}

	/**
	 * Pauses the latest stream of each sound and the music player.
	 */
	public synchronized void onPause() {
		final int count = sounds.size();
		for(int idx =0; idx < count; idx++) {
			Sound sndData = sounds.get(idx);
			if(sndData.streamId != 0) {
				soundPool.pause(sndData.streamId);
			}
		}
		if(null != player) {
			player.pause();
		}
	}

	public synchronized void onResume() {
		final int count = sounds.size();
		for(int idx =0; idx < count; idx++) {
			Sound sndData = sounds.get(idx);
			if(sndData.streamId != 0) {
				soundPool.resume(sndData.streamId);
			}
		}
		// Music stays paused while sound is disabled.
		if(null != player && isEnabled()) {
			player.start();
		}
	}

	/**
	 * Notifies engine to start processing commands
	 */
	public void start() {
		// setupRunLoop runs on the caller before the thread starts, so the loop is set up before
		// runLoop can begin.
		this.setupRunLoop();
		new Thread() {
			@Override
			public void run() {
				runLoop();
			}}.start();
	}
	
	/**
	 * Stops the native loop before releasing the pool and the player it may drive.
	 */
	public void dispose() {
		this.stopRunLoop();
		soundPool.release();
		if(null != player) {
			player.release();
			player = null;
		}
	}
	
	/**
	 * Returns id of the loaded sound, throws if cannot find such sound
	 */
	public int load(String name, boolean looped) {
		Sound snd = new Sound();
		// Looks up a raw resource by name; getIdentifier returns 0 when there is none.
		int id = ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
		if(id == 0) {
			throw new Error("Cannot find id for sound " + name);
		}
		snd.looping = looped;
		snd.soundId = soundPool.load(ctx, id, 1);
		snd.streamId = 0;
		this.sounds.add(snd);
		// The returned id is the index in sounds, so the third sound loaded gets 2; start and stop
		// take this index.
		return this.sounds.size()-1;
	}

	public void start(int soundId, float volume, float rate) {
		Sound snd = sounds.get(soundId);
		// A looping sound's earlier stream is stopped so only one loop plays. One-shot sounds may
		// overlap, with only the newest stream id kept.
		if(snd.looping && snd.streamId != 0) {
			soundPool.stop(snd.streamId);
			snd.streamId = 0;
		}
		// A loop count of -1 repeats forever; looping sounds also get priority 1 rather than 0.
		snd.streamId = soundPool.play(snd.soundId, volume, volume, (snd.looping ? 1 : 0), (snd.looping ? -1 : 0), rate);
	}

	public void stop(int soundId) {
		Sound snd = sounds.get(soundId);
		if(snd.streamId != 0) {
			soundPool.stop(snd.streamId);
			snd.streamId = 0;
		}
	}
	
	/**
	 * nextMusic is the track waiting to be swapped in, 0 meaning none; currentMusic is the track
	 * the player holds.
	 */
	private int nextMusic;
	private int currentMusic;

	public synchronized void setEnabled(boolean enable) {
		if(enable) {
			if(nextMusic > 0) {
				// transitionToMusic ignores the music it is already heading for, so nextMusic is
				// cleared first to make the kept switch.
				int music = nextMusic;
				nextMusic = 0;
				transitionToMusic(music);
			} else if(player != null) {
				player.start();
				player.setVolume(musicMasterVolume, musicMasterVolume);
			}
		} else {
			// Paused, not stopped: a stopped player cannot start again without prepare.
			if(player != null && player.isPlaying()) {
				player.pause();
			}
		}
	}

	// Music volume is faded gradually through updateVolume
	private float musicMasterVolume;
	private float targetMusicVolume;
	private float currentMusicVolume;
	
	private float musicVolumeElapsedTime;
	private float musicVolumeInterpolationDuration;
	
	public void setMusicVolume(float newValue, float time) {
		this.musicMasterVolume = newValue;
		this.fadeTo(newValue, time);

	}
	
	/**
	 * Value 0 means the first fade-out is running, 1 the silent gap, 2 a plain fade, and 3 idle
	 * after a fade.
	 */
	private int musicTransitionState;

	public void transitionToMusic(int musicId) {
		if(this.nextMusic != musicId) {
			this.nextMusic = musicId;
			// fadeTo sets the state to 2, so it is overwritten with 0 right after to run the full
			// switch sequence.
			fadeTo(0, 0.5f);
			musicTransitionState = 0;
		}
	}
	
	/**
	 * Reuses the player if ambient music is already loaded, then restarts the volume from 0 and
	 * fades to the master volume over 0.5.
	 */
	public void resetBgTrack() {
		if(kMusic_Ambient != this.currentMusic) {
			if(this.player != null) {
				player.release();
				player = null;
			}
			player = MediaPlayer.create(ctx, R.raw.ambient);
			player.setLooping(true);
			this.currentMusic = kMusic_Ambient;
		}
		if(this.player != null) {
			player.setVolume(0, 0);
		}
		fadeTo(musicMasterVolume, 0.5f);
	}
	
	private void fadeTo(float target, float time) {
		this.targetMusicVolume = target;
		this.musicVolumeElapsedTime = 0.0f;
		this.musicVolumeInterpolationDuration = time;
		this.musicTransitionState = 2;
	}
	
	private synchronized void switchToNextMusic() {
		// When disabled it returns with nextMusic still pending, so setEnabled(true) can start it
		// later.
		if(!isEnabled()) {
			return;
		}
		if(this.nextMusic > 0) {
			if(this.player != null) {
				player.release();
				player = null;
			}
			switch (this.nextMusic) {
			case kMusic_War:
				player = MediaPlayer.create(ctx, R.raw.bgm_war);
				break;
			case kMusic_Ambient:
				player = MediaPlayer.create(ctx, R.raw.ambient);
				break;
			}
			if(this.player != null) {
				player.setVolume(0, 0);
				player.setLooping(true);
				player.start();
			}
			// If nextMusic matches neither case, the player stays null but currentMusic still
			// records the id.
			this.currentMusic = this.nextMusic;
			this.nextMusic = 0;
		}
	}

	/**
	 * t is clamped to the range 0 to 1.
	 */
	private static float lerp(float a, float b, float t) {
		if(t < 0.0f) {
			return a;
		} else if(t > 1.0f) {
			return b;
		} else {
			return a + t * (b - a);
		}
	}

	/**
	 * Each call moves the volume a step/remaining share of the way to the target. For a fade from
	 * 1 to 0 over 0.5 with step 0.1, it goes 1, 0.75, 0.5, 0.25, then snaps to 0 when the
	 * remaining time is no longer above the step.
	 */
	public void updateVolume(float step) {
		musicVolumeElapsedTime += step;
		float remainingTime = Math.max(0.0f, musicVolumeInterpolationDuration - musicVolumeElapsedTime);
		if(remainingTime > step) {
			currentMusicVolume = lerp(currentMusicVolume, targetMusicVolume, step/remainingTime);
			if(null != player) {
				player.setVolume(currentMusicVolume, currentMusicVolume);
			}
		} else {
			currentMusicVolume = targetMusicVolume;
			switch (musicTransitionState) {
			case 0:
				// The first fade-out has finished, so this is another 0.5 at volume 0 as a silent
				// gap before the swap.
				fadeTo(0, 0.5f);
				musicTransitionState = 1;
				break;
			case 1:
				switchToNextMusic();
				// Swaps the track and fades in over 0.4; fadeTo sets the state to 2.
				fadeTo(musicMasterVolume, 0.4f);
				break;
			case 2:
				// State 3 is reached only when a player exists; otherwise the state stays 2.
				if(player != null) {
					player.setVolume(currentMusicVolume, currentMusicVolume);
					musicTransitionState = 3;
				}
				break;
			default:
				break;
			}
		}
    }
}
