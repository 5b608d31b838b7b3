/*
 * Singleton timer that checks every 5 seconds whether the app is in the foreground. If it is, it
 * asks RewardService for a reward ad once. The running flag blocks further requests after the
 * first one, and going to the background clears it, so the next foreground tick requests again.
 * Results are ignored.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkPoller {

	private static NetworkPoller instance;

	private Timer timer;

	private PollTask pollTask;

	private final long intervalMs = 5 * 1000; // 5秒询问一次

    /**
     * volatile because the timer thread writes it while other threads may read it.
     */
    public volatile boolean running = false;

	private NetworkPoller() {
	}

	public void start(Context context) {
		pollTask = new PollTask(context);
		timer = new Timer();
		// The first run is immediate (delay 0).
		timer.schedule(pollTask, 0, intervalMs);
	}

	public void stop() {
		if (timer != null && pollTask != null) {
			timer.purge();
			// A cancelled Timer cannot be reused, and start creates a new one each time.
			timer.cancel();
			pollTask = null;
		}
	}

	public synchronized static NetworkPoller getInstance() {
		if (instance == null) {
			instance = new NetworkPoller();
		}
		return instance;
	}

	class PollTask extends TimerTask {
		Context appContext;

		public PollTask(Context context) {
			appContext = context;
		}

		@Override
		public void run() {
            if(!AppUtils.isAppForeground(appContext.getApplicationContext())) {
                running = false;
                return;
            }

			if(running)
				return;

			ServiceLocator.getRewardService().loadRewardAd(appContext, new ResultCallback<RewardAd>() {
                @Override
                public void onSuccess(RewardAd result) {

                }

                @Override
                public void onFailure(ResultCode error) {

                }
            });
            // Set right after the request is issued, not when it completes.
            running = true;
		}
	}
}
