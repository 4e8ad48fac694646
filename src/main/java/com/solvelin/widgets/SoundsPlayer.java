/*
 * Plays a sound from a raw resource through one MediaPlayer, switching it on or off by a combined
 * volume. setVolume multiplies the local and main volume and clamps the result to 0..1. A positive
 * result starts playback and applies the level only when it changed, while zero pauses and
 * rewinds.
 */
package com.solvelin.widgets;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundsPlayer {

	protected MediaPlayer player;

	protected String resName;

	protected float localVolume;

	protected float volume;


	public void setVolume(float localVolume, float mainVolume) {
		this.localVolume = localVolume;
		// For example, local 0.8 and main 0.5 give 0.4, and local 2 with main 1 is clamped to 1.
		float volume = Math.max(0, Math.min(localVolume * mainVolume, 1));
		this._setSoundState(volume > 0, volume);
	}

	public float getLocalVolume() {
		return localVolume;
	}

	public int getPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	// creating /////////////////////
	public SoundsPlayer(final Context context, String resName, String packageName) {
		// getIdentifier gives 0 when no raw resource of that name exists in the package, so the
		// constructor throws instead of creating a player.
		int resId = context.getResources().getIdentifier(resName, "raw", packageName);
		if (resId == 0) {
			throw new Error("resource not found: raw/" + resName);
		}
		player = MediaPlayer.create(context, resId);
		this.resName = resName;
	}

	public boolean hasResName(String resName) {
		return this.resName.equals(resName);
	}

	// setting /////////////////////
	protected void _setSoundState(boolean isOn, float volume) {
		if (player == null)
			return;
		if (isOn) {
			if (!player.isPlaying())
				player.start();
			// The level is set only when it differs from the last one applied, so repeated calls
			// with the same volume skip the player call.
			if (volume != this.volume) {
				player.setVolume(volume, volume);
				this.volume = volume;
			}
		} else {
			if (player.isPlaying())
				player.pause();
			// Rewinding means the next start plays the sound from the beginning.
			player.seekTo(0);
		}
	}

	// disposing /////////////////////
	public void recycle() {
		player.release();
	}
}
