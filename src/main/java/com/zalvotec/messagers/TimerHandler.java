package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls the controller's tick() on the main looper every interval ms while started, until the
 * controller says the timer should no longer run.
 */
public class TimerHandler {

	public interface ITimerController {
		void tick();

		boolean shouldTimerBeRunning();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ITimerController controller;
	private int interval;
	private boolean running = false;

	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (!running)
				return;
			if (!controller.shouldTimerBeRunning()) {
				stop();
				return;
			}
			controller.tick();
			if (running)
				handler.postDelayed(this, interval);
		}
	};

	public TimerHandler(ITimerController controller, int intervalMs, boolean startNow) {
		this.controller = controller;
		this.interval = intervalMs;
		if (startNow)
			start();
	}

	/** (Re)starts: the first tick comes one interval from now. */
	public void start() {
		handler.removeCallbacks(tickRunnable);
		running = true;
		handler.postDelayed(tickRunnable, interval);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tickRunnable);
	}

	/** Takes effect from the next tick. */
	public void setInterval(int intervalMs) {
		interval = intervalMs;
	}
}
