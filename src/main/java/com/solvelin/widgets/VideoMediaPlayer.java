/*
 * Plays a raw video resource through MediaPlayer, keeping its own lifecycle state so that prepare,
 * start, pause and stop can skip or reroute calls. Frames go either to a plain surface or display,
 * or to a renderer through a Surface this class creates, and choosing one detaches the other.
 * start loads the resource from Idle and prepares asynchronously when the player is not ready,
 * starting in the prepared callback. revive resets and restarts at the saved position. Looping
 * uses setLooping from Jelly Bean on, or else a completion listener that fully restarts every
 * fifth play.
 */
package com.solvelin.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.R;
import com.solvelin.wallpaper.gl.VideoTextureSurfaceRenderer;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoMediaPlayer extends MediaPlayer {

	public State state = State.Idle;

	protected VideoTextureSurfaceRenderer renderer;

	/**
	 * Counts completed plays for the pre-Jelly Bean loop and is reset to 0 after the fifth.
	 */
	protected int manualFullPlays = 0;
	/** Where revive resumes once the player is prepared again; 0 for the start. */
	protected int revivePosition = 0;
	/** The surface made for the renderer, released when it is replaced or the player released. */
	protected Surface surface;

	public int videoResId;
	public Context context;

	public enum State {
		Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, End, Error
	}


	public VideoMediaPlayer(Context context, SurfaceHolder holder) {
		super();
		this.context = context;
		setSurface(holder.getSurface());
	}

	public VideoMediaPlayer(Context context, VideoTextureSurfaceRenderer videoRendererSurface) {
		super();
		this.context = context;
		setRenderer(videoRendererSurface);
	}

	public VideoTextureSurfaceRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(VideoTextureSurfaceRenderer renderer) {
		// The old renderer is detached from the player before its Surface is released and the
		// renderer is stopped.
		if (this.renderer != null) {
			super.setSurface(null);
			surface.release();
			this.renderer.stop(true);
		}
		this.renderer = renderer;
		if (renderer != null) {
			super.setSurface(surface = new Surface(renderer.getSurfaceTexture()));
			setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					// Sizes are read back from the player and passed on only when both are
					// positive.
					if (VideoMediaPlayer.this.renderer != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
						VideoMediaPlayer.this.renderer.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
					}
				}
			});
		} else
			setOnVideoSizeChangedListener(null);
	}

	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
		super.setDataSource(fd, offset, length);
		state = State.Initialized;
	}

	public void setVideo(int videoResId) {
		// The same id changes nothing, while a new id resets to Idle so the next prepare or start
		// loads it.
		if (videoResId != this.videoResId) {
			this.videoResId = videoResId;
			reset();
		}

	}

	public void setDisplay(SurfaceHolder surfaceHolder) {
		setRenderer(null);
		try {
			super.setDisplay(surfaceHolder);
		} catch (UnsupportedOperationException usoe) {
			// This calls super.setSurface so that setRenderer, which was already called above, is
			// not run again.
			super.setSurface(surfaceHolder.getSurface());
		}
	}

	public void setSurface(Surface surface) {
		setRenderer(null);
		super.setSurface(surface);
	}

	public void prepare() throws IllegalStateException {
		D.w("state=" + state);
		D.w("isPlaying=" + isPlaying());
		// From Idle the resource is loaded first, which moves the state to Initialized.
		if (state == State.Idle)
			_initVideoSource();
		if (state == State.Prepared) {
			D.e("already prepared! return");
			return;
		}

		try {
			super.prepare();
			state = State.Prepared;
		} catch (IOException e) {
			// Below Jelly Bean inside an Activity, a failed prepare shows a message and finishes
			// the activity. Otherwise it is rethrown unchecked.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && this.context instanceof Activity) {
				AH.msg(context, "Press Back and open " + this.context.getString(R.string.t_app_title) + " app for Settings");
				((Activity) this.context).finish();

			} else
				throw new RuntimeException(e);
		}
	}

	public void start() throws IllegalStateException {
		if (state == State.Idle)
			_initVideoSource();
		// A prepared, started, paused or completed player plays on at once; prepareAsync is for
		// an initialized or stopped one.
		if (state == State.Prepared || state == State.Started || state == State.Paused || state == State.PlaybackCompleted) {
			super.start();
			state = State.Started;
			return;
		}

		// wait prepared before start
		setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				state = State.Prepared;
				// A saved position is restored only inside the clip. For a 10000 ms clip, 9999 is
				// below 9999.5 and is sought.
				if (revivePosition > 0 && revivePosition < getDuration() - 0.5)
					seekTo(revivePosition);
				revivePosition = 0;
				VideoMediaPlayer.super.start();
				state = State.Started;
			}
		});
		prepareAsync();
	}

	public void pause() throws IllegalStateException {
		if (state == State.Idle)
			return;
		// The state becomes Paused even when nothing was playing.
		if (isPlaying())
			super.pause();
		state = State.Paused;
	}

	public void stop() throws IllegalStateException {
		if (state == State.Idle)
			return;
		super.stop();
		state = State.Stopped;
	}

	public void reset() {
		super.reset();
		state = State.Idle;
	}

	public void revive() {
		// The position is restored once the asynchronous prepare that start() begins is done.
		revivePosition = getCurrentPosition();
		reset();
		start();
	}

	public void release() {
		// The renderer is stopped before the player is released, and the Surface is released after
		// it.
		if (renderer != null)
			renderer.stop(false);
		super.release();
		if (surface != null)
			surface.release();
		state = State.End;
	}

	protected void _initVideoSource() {
		try {
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(videoResId);
			// This override marks the state Initialized, and the descriptor is closed only after
			// it is handed over.
			setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			// loop
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				setLooping(true);
			else
				setOnCompletionListener(new OnCompletionListener() {
					@Override public void onCompletion(MediaPlayer mp) {
						try {
							manualFullPlays++;
							// On the fifth completion, reset and start reload the resource and
							// prepare it again.
							if (manualFullPlays >= 5) {
								reset();
								start();
								manualFullPlays = 0;
							} else
								start();
						} catch (IllegalStateException ise) {
							A.sendDebugEvent("VideoMediaPlayer._initVideoSource().onCompletion() IllegalStateException", "ise=" + D.getExceptionInfo(ise), false, 0.1f);
						}
					}
				});
			afd.close();

		} catch (Throwable e) {
			// Any failure while loading, including a missing resource, is wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

}
