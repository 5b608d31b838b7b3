package com.norvania.dianjinweb.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 启动时长统计服务类
 *
 */
public final class SessionTracker {
	/**
	 * Id of the current stats session; init loads it from PrefsStore, and reportResume replaces it
	 * after a long gap.
	 */
	public static String sessionId;

	/**
	 * Counts code-1 messages that arrive while no session is active; code 2 resets it.
	 */
	public static int launchCount = 0;// 应用启动次数

	/**
	 * Elapsed-realtime stamp of the last code-3 message, used to spot a quick return.
	 */
	private static long lastPauseTime = 0l;
	private static boolean sessionActive = false;

    public static void init() {
        sessionId = PrefsStore.getSessionId(DianJinStatistics.context);
        if (PrefsStore.getInitTime(DianJinStatistics.context) == 0) {
            PrefsStore.setInitTime(DianJinStatistics.context, System.currentTimeMillis());
        }
        launchCount = 0;
        // Schedules the first code-6 tick after 5 s, which flushes and arms the periodic code-1
        // timer.
        scheduleMessage(6, 5000L);
    }

    public static void scheduleMessage(int flag, long time) {
        Handler handler = HandlerHolder.getHandler();
        Message message = Message.obtain(handler, flag);
        // Removing pending messages of the same code first keeps at most one of each queued, so
        // rescheduling replaces the old delay.
        handler.removeMessages(flag);
        handler.sendMessageDelayed(message, time);
    }

	public static void handleMessage(Message msg) {
        try {
            boolean hasUpdated = false;
            boolean shouldNextLaunch = false;
            // begin and end bracket the switch, so each case's reporting happens between them.
            StatsReporter.begin(DianJinStatistics.context);
            switch (msg.what) {
                case 1:
                    if (!sessionActive) {
                        launchCount++;
                    }
                    hasUpdated = true;
                    break;
                // Code 3 ends the session: it stores the end time and schedules code 7 ten seconds
                // later, which a return within one second cancels.
                case 3:
                    sessionActive = false;
                    reportPause(msg);
                    scheduleMessage(7, 10000L);
                    lastPauseTime = SystemClock.elapsedRealtime();
                    break;
                case 2:
                    // Two or more code-1 counts while inactive schedule another code 1 in 5 s.
                    if (launchCount >= 2) {
                        scheduleMessage(1, 5000L);
                    }
                    launchCount = 0;
                    sessionActive = true;
                    reportResume(msg);
                    // Example: a pause at 10 000 ms elapsed and a resume at 10 600 give 600 <
                    // 1000, so the pending code 7 is dropped; otherwise, unless the profile flag
                    // is set, a code-1 tick runs at once.
                    if (SystemClock.elapsedRealtime() - lastPauseTime < 1000l) {// 暂停后1秒内恢复则取消延迟消息
                        HandlerHolder.getHandler().removeMessages(7);
                    } else {
                        if (!PrefsStore.isProfileEnabled(DianJinStatistics.context)) {
                            scheduleMessage(1, 0);
                        }
                    }
                    break;
                case 7:
                    hasUpdated = true;
                    shouldNextLaunch = true;
                    break;
                case 6:
                    hasUpdated = true;
                    break;
            }

            StatsReporter.end();
            // After codes 1, 6 and 7 the pending stats are flushed; the 300 000 ms (5-minute)
            // code-1 timer is re-armed unless code 7 ran or the count reached 2.
            if (hasUpdated) {
                HandlerHolder.getInstance().flush();
                if (launchCount >= 2 || shouldNextLaunch) {
                    shouldNextLaunch = false;
                } else {
                    scheduleMessage(1, 300000L);
                }
            }
        }catch (Throwable e){
            // Any error is printed and swallowed, so the handler keeps running.
            e.printStackTrace();
        }
    }


    private static void reportPause(Message msg) {
        // msg.obj must be an Activity; otherwise the cast throws and handleMessage catches it.
        Activity activity = (Activity) msg.obj;
        long currentMills = System.currentTimeMillis();
        PrefsStore.setEndTime(activity, currentMills);// EndTime不管3721直接记录
    }

    private static void reportResume(Message msg) {
        Activity activity = (Activity) msg.obj;
        long currentMills = System.currentTimeMillis();
        long startTime = PrefsStore.getStartTime(activity);
        long endTime = PrefsStore.getEndTime(activity);
        // An end time before the start time, for example when no pause was recorded since the last
        // start, is clamped, giving length 0.
        if (endTime < startTime) {
            endTime = startTime;
        }
        long length = endTime - startTime;// 单位毫秒
        // Sessions under 500 ms become -1000 and are reported as -1 second; 750 ms reports 0 after
        // integer division.
        length = length < 500l ? -1000l : length;
        // A new session starts only when more than 30 s have passed since the last recorded end; a
        // quicker return continues the same session.
        if (currentMills - endTime > 30 * 1000) { // 如果大于30s则新上传一个记录
            // 报告上次的统计session
            if (!TextUtils.isEmpty(sessionId)) {
                StatsReporter.reportDuration(sessionId, (int) length / 1000);
            }

            sessionId = UUID.randomUUID().toString();
            PrefsStore.setSessionId(DianJinStatistics.context, sessionId);
            PrefsStore.setStartTime(DianJinStatistics.context, currentMills);

            long lastSessionTime = PrefsStore.getLastSessionStart(DianJinStatistics.context);
            long duration = currentMills - lastSessionTime;
            // The first session ever reports a gap of 0 instead of time since the epoch.
            if (0 == lastSessionTime) {
                duration = 0l;
            }
            PrefsStore.setLastSessionStart(DianJinStatistics.context, currentMills);

            // Network status is reported as 1 or -1.
            int network = DeviceInfo2.isNetworkAvailable() ? 1 : -1;
            StatsReporter.reportSession(sessionId, currentMills, duration, network);
        }
    }

}
