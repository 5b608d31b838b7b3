/*
 * Singleton that keeps SDK app downloads in three lists: unfinished tasks matched by URL, finished
 * ones (history) matched by package name, and those whose APK install was launched.
 * DownloadEventAdapter turns DownloadManager callbacks into ButtonState changes, tells every
 * TaskChangeListener and saves the downloading or history list through CacheStore. On an install
 * callback the pending task is reported for activation and the result goes to the
 * AppActiveListener. load reads both lists back from disk once, and registerDownloadListener must
 * precede downloads for their events to update tasks.
 */
package com.norvania.dianjinweb.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.norvania.dianjinweb.DianJinPlatform;
import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;
import com.norvania.dianjinweb.listener.AppActiveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadController {
    /**
     * Created lazily in getInstance under a lock on the class.
     */
    private static DownloadController instance;

    /**
     * Called on every state or progress change through onTaskChanged; adding ignores null and
     * duplicates.
     */
    private List<TaskChangeListener> taskChangeListeners;

    private List<AppStateListener> appStateListeners;

    /**
     * Unfinished tasks in DISPLAY, WAITTING, DOWNLOADING, PAUSE or FAILED state; saved whole under
     * the key downloading and looked up by downloadUrl.
     */
    private List<AppDownloadInfo> downloadingTasks;

    /**
     * Finished tasks, COMPLETED or INSTALLED; saved whole under the key history and looked up by
     * packageName.
     */
    private List<AppDownloadInfo> historyTasks;

    /**
     * Tasks whose install was launched by installApk and that wait for onInstalled; this list is
     * never saved, so it holds only what happened in the current process.
     */
    private List<AppDownloadInfo> pendingInstallTasks;

    /**
     * Non-null exactly while the adapter is registered with DownloadManager, so repeated register
     * or unregister calls do nothing.
     */
    private DownloadEventAdapter downloadListener;

    /**
     * Set by load; once true, later load calls do nothing even if the lists have been emptied
     * since.
     */
    private boolean loaded = false;

    /**
     * Single receiver of activation results; replaced by setAppActiveListener and may be null.
     */
    AppActiveListener appActiveListener;

    /**
     * Called synchronously on whatever thread changed the task, including on every progress tick.
     */
    public interface TaskChangeListener {
        void onTaskChanged(AppDownloadInfo task);
    }

    public interface AppStateListener {
    }

    private DownloadController() {
        taskChangeListeners = new ArrayList<TaskChangeListener>();
        appStateListeners = new ArrayList<AppStateListener>();
        historyTasks = new ArrayList<AppDownloadInfo>();
        downloadingTasks = new ArrayList<AppDownloadInfo>();
        pendingInstallTasks = new ArrayList<AppDownloadInfo>();
        DownloadManager.getInstance().setThreadCount(2);
    }

    public static DownloadController getInstance() {
        if (instance == null) {
            synchronized (DownloadController.class) {
                if (instance == null) {
                    instance = new DownloadController();
                }
            }
        }
        return instance;
    }

    /**
     * Only tasks in DOWNLOADING are paused; their state changes only if the adapter's onPaused
     * arrives afterwards.
     */
    public void pauseDownloading(Context context) {
        synchronized (downloadingTasks) {
            for (AppDownloadInfo appDownloadInfo : downloadingTasks) {
                if (appDownloadInfo.state == ButtonState.DOWNLOADING) {
                    DownloadManager.getInstance().pause(context, new String[] { appDownloadInfo.downloadUrl });
                }
            }
        }
    }

    public void setAppActiveListener(AppActiveListener listener) {
        appActiveListener = listener;
    }

    public void registerDownloadListener() {
        if (downloadListener == null) {
            downloadListener = new DownloadEventAdapter();
            DownloadManager.getInstance().addListener(downloadListener);
        }
    }

    public void unregisterDownloadListener() {
        if (downloadListener != null) {
            DownloadManager.getInstance().removeListener(downloadListener);
            downloadListener = null;
        }
    }

    public synchronized void addTaskChangeListener(TaskChangeListener listener) {
        if (listener != null && !taskChangeListeners.contains(listener)) {
            taskChangeListeners.add(listener);
        }
    }

    public synchronized void removeTaskChangeListener(TaskChangeListener listener) {
        taskChangeListeners.remove(listener);
    }

    public synchronized void addAppStateListener(AppStateListener listener) {
        if (listener != null && !appStateListeners.contains(listener)) {
            appStateListeners.add(listener);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and anything they change
     * alters what gets saved next.
     */
    public List<AppDownloadInfo> getDownloadingTasks() {
        return downloadingTasks;
    }

    public List<AppDownloadInfo> getHistoryTasks() {
        return historyTasks;
    }

    /**
     * Same search as findDownloadingByUrl, but without locking the list.
     */
    public AppDownloadInfo getTaskByUrl(String url) {
        for (AppDownloadInfo task : downloadingTasks) {
            if (TextUtils.equals(url, task.downloadUrl)) {
                return task;
            }
        }
        return null;
    }

    /**
     * False for a null or empty path and for a path that names a directory.
     */
    public boolean isFileExists(String filePath) {
        if (!TextUtils.isEmpty(filePath) && new File(filePath).isFile())
            return true;
        else
            return false;
    }

    /**
     * Refreshes history before restoring downloads; each of the two reads from disk only while its
     * list is still empty.
     */
    public synchronized void load(Context context) {
        if (!loaded) {
            refreshHistoryState(context);
            restoreDownloadingTasks(context);
            loaded = true;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * 下载中、等待中的任务重新加入下载队列
     * 
     * @param context
     */
    public void resumeAll(Context context) {
        // Only tasks already in memory are restarted; the list stays empty until load or
        // startDownload fills it. WAITTING tasks are switched to DOWNLOADING first, so
        // startDownload neither shows the first-download notification nor keeps them waiting;
        // PAUSE and FAILED tasks are left as they are.
        if (downloadingTasks.isEmpty())
            return;
        for (AppDownloadInfo info : downloadingTasks) {
            if (info.state == ButtonState.DOWNLOADING || info.state == ButtonState.WAITTING) {
                info.state = ButtonState.DOWNLOADING;
                startDownload(context, info);
            }
        }
    }

    /**
     * Queues the URL without adding a tracked task, so the adapter finds nothing by this URL and
     * its events change no task, list or listener.
     */
    public synchronized void downloadApp(Context context, String url, String fileName) {
        DownloadManager.getInstance().download(context, url, fileName, false);
    }

    public void setDownloadPath(Context context) {
        DownloadManager.getInstance().setSaveDir(StorageUtils.getApkDir(context));
    }

    public synchronized void startDownload(Context context, AppDownloadInfo task) {
        if (task == null)
            return;
        String downloadUrl = task.downloadUrl;
        if (TextUtils.isEmpty(downloadUrl))
            return;

        // A task object not in the list is swapped for an existing one with the same URL, and the
        // caller's object is then left unchanged. For a genuinely new task: addDownloadingTask
        // sets DISPLAY, notifies and saves; DISPLAY then triggers the summary notification; the
        // state becomes DOWNLOADING and the file is queued under makeFileName.
        if (!downloadingTasks.contains(task)) {
            AppDownloadInfo downloadingTask = getTaskByUrl(task.downloadUrl);
            if (downloadingTask == null)
                addDownloadingTask(context, task);
            else
                task = downloadingTask;
        }

        // 初次显示通知
        if (task.state == ButtonState.DISPLAY) {
            showDownloadingNotification(context);
        }
        // WAITTING is kept so a queued task stays shown as waiting until the adapter's onDequeued
        // switches it; every other state, including PAUSE and FAILED, becomes DOWNLOADING.
        if (task.state != ButtonState.WAITTING) {
            task.state = ButtonState.DOWNLOADING;
        }
        onTaskChanged(task);
        DownloadManager.getInstance().download(context, task.downloadUrl, task.makeFileName(), false);
    }

    /**
     * The state changes before the pause request so listeners update at once; the adapter's
     * onPaused sets PAUSE again and then saves the list.
     */
    public synchronized void pauseDownload(Context context, AppDownloadInfo task) {
        task.state = ButtonState.PAUSE;
        onTaskChanged(task);
        DownloadManager.getInstance().pause(context, new String[] { task.downloadUrl });
    }

    /**
     * 删除下载任务
     * 
     * @param context
     * @param task
     * @param isDownloading true 下载中任务 ； false 下载完成任务
     */
    public synchronized void removeTask(Context context, AppDownloadInfo task, boolean isDownloading) {
        // Reset before removal so the listeners called by removeDownloadingTask or
        // removeHistoryTask already see DISPLAY at 0 percent.
        task.state = ButtonState.DISPLAY;
        task.percentage = 0;

        if (isDownloading) {
            removeDownloadingTask(context, task);
            // Cancelled after removal from the list, so any later adapter callback for this URL
            // finds no task.
            DownloadManager.getInstance().cancel(context, task.downloadUrl);
        } else {
            removeHistoryTask(context, task);
            onTaskChanged(task);
        }
        // Runs in both branches; nothing happens when filePath is empty.
        deleteDownloadedFile(context, task);

        if (task.packageName != null) {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the downloading summary notification, whose id is the host package name
            // hash, not one tied to the removed app.
            mNotificationManager.cancel(context.getPackageName().hashCode());
        }
    }

    /** 删除任务对应的已下载文件 */
    public void deleteDownloadedFile(Context context, AppDownloadInfo appDownloadInfo) {
        if (appDownloadInfo == null || TextUtils.isEmpty(appDownloadInfo.filePath))
            return;
        DownloadManager.getInstance().deleteFiles(context, appDownloadInfo.filePath);
    }

    public void onDownloadComplete(Context context, AppDownloadInfo task) {
        if (task == null)
            return;
        // The install starts before the completion notification; installApk may drop the task from
        // history again when its file is missing.
        installApk(context, task);
        showCompleteNotification(context, task);
    }

    public void installApk(Context context, AppDownloadInfo task) {
        // A task enters pendingInstallTasks only once, however many install attempts are made; if
        // the file is gone, the task returns to DISPLAY and leaves history.
        if (isFileExists(task.filePath)) {
            AppUtils.installApk(context, task.filePath);
            if (!pendingInstallTasks.contains(task))
                pendingInstallTasks.add(task);
        } else {
            task.state = ButtonState.DISPLAY;
            removeHistoryTask(context, task);
        }
    }

    /** 打开应用；已下载但未安装的先安装 */
    public void openApp(Context context, String packageName) {
        // History is reloaded from disk when empty, but pendingInstallTasks is not rebuilt, so
        // after a restart this method can only launch apps that are already installed.
        if (historyTasks == null || historyTasks.isEmpty()) {
            refreshHistoryState(context);
        }

        AppDownloadInfo task = findPendingInstallByPackage(packageName);
        // Only a pending task still in COMPLETED is reinstalled; otherwise the app is launched if
        // InstalledAppManager knows it, and launch errors are only printed.
        if (task != null && task.state == ButtonState.COMPLETED) {
            // 未安装 直接安装
            installApk(context, task);
        } else if (InstalledAppManager.getInstance().getApp(context, packageName) != null) {
            try {
                AppUtils.launchApp(context, packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onInstalled(final Context context, String packageName) {
        // The history update and the activation report are independent: a package can be in
        // history without a pending install, or the other way round.
        AppDownloadInfo info = findHistoryByPackage(packageName);
        if (info != null) {
            info.state = ButtonState.INSTALLED;
            onTaskChanged(info);
            saveHistoryTasks(context);
        }

        // 发送app激活请求
        final AppDownloadInfo pending = findPendingInstallByPackage(packageName);
        if (pending != null) {
            // Removed before reporting, so a second install event for the same package sends no
            // second activation.
            pendingInstallTasks.remove(pending);

            // On success the listener gets the task's awardCount, then a toast and an app launch
            // follow. On failure each ResultCode maps to a DianJinPlatform constant, e.g.
            // DUPLICATE_ACTIVATION gives 1, and unlisted codes fall back to
            // DIANJIN_ACTIVATION_FAILURE. Without a listener a failure has no visible effect.
            ResultCallback<Object> activationCallback = new ResultCallback<Object>() {

                @Override
                public void onSuccess(Object response) {

                    if (appActiveListener != null) {
                        appActiveListener.onSuccess(pending.awardCount);
                    }

                    try {
                        ToastUtils.showToast(context, "激活成功");
                        AppUtils.launchApp(context, pending.packageName);// 激活成功后自动打开已安装的APP
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    onTaskChanged(pending);// 刷新UI

                }

                @Override
                public void onFailure(ResultCode errorCode) {
                    if (appActiveListener != null) {
                        switch (errorCode) {
                        case NET_ERROR:// 联网失败
                            appActiveListener.onError(DianJinPlatform.DIANJIN_NET_ERROR, errorCode.message);
                            break;
                        case DUPLICATE_ACTIVATION:// 重复激活
                            appActiveListener.onError(DianJinPlatform.DIANJIN_DUPLICATE_ACTIVATION, errorCode.message);
                            break;
                        case ACTIVATION_FAILURE:// 激活失败
                            appActiveListener.onError(DianJinPlatform.DIANJIN_ACTIVATION_FAILURE, errorCode.message);
                            break;
                        case ADVERTSING_EXPIRED:// 广告过期
                            appActiveListener.onError(DianJinPlatform.DIANJIN_ADVERTSING_EXPIRED, errorCode.message);
                            break;

                        default:
                            appActiveListener.onError(DianJinPlatform.DIANJIN_ACTIVATION_FAILURE, errorCode.message);
                            break;
                        }
                    }
                }
            };
            ServiceLocator.getUserAppReporter().reportActivation(context, pending, activationCallback);

        }
    }

    public void onPackageReplaced(Context context, String packageName) {
    }

    public void onPackageRemoved(Context context, String packageName) {
        // The history entry stays. If the APK is still on disk, the task goes back to COMPLETED
        // and history is saved; if not, it shows DISPLAY and only the listeners learn of it.
        AppDownloadInfo task = findHistoryByPackage(packageName);
        if (task != null) {
            if (!isFileExists(task.filePath)) {
                task.state = ButtonState.DISPLAY;
            } else {
                task.state = ButtonState.COMPLETED;
                saveHistoryTasks(context);
            }
            onTaskChanged(task);
        }
    }

    public AppDownloadInfo findPendingInstallByPackage(String packageName) {
        // Locks the list it scans and returns the first match or null; a null packageName matches
        // a task whose packageName is also null.
        synchronized (pendingInstallTasks) {
            for (AppDownloadInfo task : pendingInstallTasks)
                if (TextUtils.equals(task.packageName, packageName))
                    return task;
            return null;
        }
    }

    public AppDownloadInfo findHistoryByPackage(String packageName) {
        synchronized (historyTasks) {
            for (AppDownloadInfo task : historyTasks)
                if (TextUtils.equals(task.packageName, packageName))
                    return task;
            return null;
        }
    }

    public AppDownloadInfo findDownloadingByUrl(String downloadUrl) {
        synchronized (downloadingTasks) {
            for (AppDownloadInfo task : downloadingTasks)
                if (TextUtils.equals(downloadUrl, task.downloadUrl))
                    return task;
            return null;
        }
    }

    /**
     * Every callback finds its task in downloadingTasks by URL and ignores URLs not tracked there,
     * such as those queued by downloadApp.
     */
    class DownloadEventAdapter implements NotificationSender {

        @Override
        public void onFileExists(Context context, String url, String filePath) {
            // A file that is already present skips the download: the task moves straight to
            // history as COMPLETED, with no install and no completion notification, unlike
            // onCompleted.
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                task.filePath = filePath;
                task.state = ButtonState.COMPLETED;
                removeDownloadingTask(context, task);
                addHistoryTask(context, task);
            }
        }

        @Override
        public void onAdded(Context context, String url, String filePath) {
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                task.filePath = filePath;
                task.state = ButtonState.DOWNLOADING;
                onTaskChanged(task);
                saveDownloadingTasks(context);
            }
        }

        @Override
        public void onPaused(Context context, String url, long downloadedLength, String filePath) {
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                task.state = ButtonState.PAUSE;
                onTaskChanged(task);
                saveDownloadingTasks(context);
            }
        }

        @Override
        public void onProgress(Context context, String url, String fileName, float progress, long downloadedLength,
                long totalSize, float speed, long remainSeconds) {
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                // The cast truncates, e.g. 57.9 becomes 57; progress ticks only notify listeners
                // and are not saved.
                task.percentage = (int) progress;
                task.completedCount = downloadedLength;
                task.appSize = totalSize;
                task.speed = speed;
                task.remainTime = remainSeconds;
                onTaskChanged(task);
            }
        }

        @Override
        public void onCompleted(Context context, String url, String fileName, String filePath) {
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                task.filePath = filePath;
                task.state = ButtonState.COMPLETED;
                // Moved to history before onDownloadComplete so that installApk can take it out
                // again when the file is missing.
                removeDownloadingTask(context, task);
                addHistoryTask(context, task);
                onDownloadComplete(context, task);
            }
        }

        @Override
        public void onWaiting(Context context, String url, int number) {
        }

        @Override
        public void onError(Context context, String url, int errorCode, String message) {
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                // The toast comes first, then FAILED is saved along with the code.
                // restoreDownloadingTasks retries FAILED tasks with code 6, the code that
                // showFailureMessage pairs with the network-check toast.
                showFailureMessage(context, errorCode, task.name);
                task.state = ButtonState.FAILED;
                task.errorCode = errorCode;
                onTaskChanged(task);
                saveDownloadingTasks(context);
            }
        }

        @Override
        public void onCancelled(Context context, String url, String filePath) {
        }

        @Override
        public void onTaskExists(Context context, String url) {
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                // The manager already holds this URL, so the task is shown as waiting until
                // onDequeued.
                task.state = ButtonState.WAITTING;
                onTaskChanged(task);
            }
        }

        @Override
        public void onStarted(Context context, String url, String filePath) {
        }

        @Override
        public void onDequeued(Context context, String url) {
            // Back to DOWNLOADING when the queue releases the task; the list is not saved here.
            AppDownloadInfo task = findDownloadingByUrl(url);
            if (task != null) {
                task.state = ButtonState.DOWNLOADING;
                onTaskChanged(task);
            }
        }

        @Override
        public void cancel(Context context, String key) {
        }

        @Override
        public void onOverflow() {
        }

        @Override
        public void onProgressNotification(Context context, String url, Notification notification) {
        }

        @Override
        public void onFinishNotification(Context context, String url, String filePath, Notification notification) {
        }

        private void showFailureMessage(Context context, int errorCode, String title) {
            switch (errorCode) {
            case 4:
                ToastUtils.showToast(context, title + "下载失败，" + "内部存储空间不足");
                break;

            case 6:
                ToastUtils.showToast(context, title + "下载失败，" + "请检查网络");
                break;

            default:
                ToastUtils.showToast(context, title + "下载失败");
                break;
            }
        }

    }

    private void showDownloadingNotification(Context c) {
        try {
            // Counts come from both lists: 2 downloading and 3 finished give 进行中2个，已完成3个，点击查看 with
            // the downloading icon, 0 downloading switches to the done icon, and 0 and 0 posts
            // nothing. The id is the host package name hash, so each call replaces the previous
            // summary, and every exception is dropped.
            int downloadCount = getDownloadingTasks().size();
            int completeCount = getHistoryTasks().size();

            String text = String.format("进行中%s个，已完成%s个，点击查看", downloadCount, completeCount);
            if (downloadCount == 0 && completeCount == 0) {
                return;
            }

            String title = c.getPackageManager().getApplicationLabel(c.getApplicationInfo()).toString();
            Intent intent = new Intent(c, DianJinDownloadManager.class);
            PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, 1);

            Notification notification = new Notification();
            notification.icon = downloadCount != 0 ? android.R.drawable.stat_sys_download
                    : android.R.drawable.stat_sys_download_done;
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.tickerText = text;
            notification.setLatestEventInfo(c, title, text, contentIntent);
            notification.contentView.setImageViewResource(android.R.id.icon, downloadCount != 0 ? android.R.drawable.stat_sys_download
                    : android.R.drawable.stat_sys_download_done);

            NotificationManager mNotificationManager = (NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(c.getPackageName().hashCode(), notification);
        } catch (Exception e) {

        }
    }

    private void showCompleteNotification(Context context, AppDownloadInfo appDownloadInfo) {
        if (appDownloadInfo == null || appDownloadInfo.packageName == null)
            return;
        // Refreshes the summary first, so its counts already include the task that just moved to
        // history.
        showDownloadingNotification(context);
        try {
            String tickerText, contentText, title;
            title = appDownloadInfo.name;
            contentText = "下载完成。";
            tickerText = title + "下载完成。";

            Intent intent = new Intent();

            PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, 1);

            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.tickerText = tickerText;
            notification.setLatestEventInfo(context, title, contentText, contentIntent);

            // When no bitmap is returned, the stock download-done icon stays.
            Bitmap icon = ImageLoader.getInstance().load(appDownloadInfo.iconUrl, false);
            if (icon != null) {
                notification.contentView.setImageViewBitmap(android.R.id.icon, icon);
            }
            if (appDownloadInfo.packageName != null) {
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(appDownloadInfo.packageName.hashCode(), notification);
                mNotificationManager.cancel(appDownloadInfo.packageName.hashCode());
            }
        } catch (Exception e) {
            Log.w("notify:", "warn:", e);
        }

    }

    /**
     * New entries start in DISPLAY, which is how startDownload knows to show the summary
     * notification; an entry already present is left untouched.
     */
    private void addDownloadingTask(Context c, AppDownloadInfo task) {
        if (!downloadingTasks.contains(task)) {
            downloadingTasks.add(task);
            task.state = ButtonState.DISPLAY;
            // 准备下载
            onTaskChanged(task);
            saveDownloadingTasks(c);
        }
    }

    /**
     * Each of these list helpers notifies listeners and then rewrites the whole list on disk.
     */
    private void removeDownloadingTask(Context c, AppDownloadInfo task) {
        downloadingTasks.remove(task);
        onTaskChanged(task);
        saveDownloadingTasks(c);
    }

    private void addHistoryTask(Context c, AppDownloadInfo task) {
        if (!historyTasks.contains(task)) {
            historyTasks.add(task);
            onTaskChanged(task);
            saveHistoryTasks(c);
        }
    }

    private void removeHistoryTask(Context c, AppDownloadInfo task) {
        historyTasks.remove(task);
        onTaskChanged(task);
        saveHistoryTasks(c);
    }

    /**
     * Listeners run on the calling thread, in the order they were added.
     */
    private void onTaskChanged(AppDownloadInfo task) {
        // a copy: a listener may remove itself when it is called
        for (TaskChangeListener l : new ArrayList<TaskChangeListener>(taskChangeListeners)) {
            l.onTaskChanged(task);
        }
    }

    private synchronized void saveDownloadingTasks(final Context context) {
        // Writes the entire list every time, under the properties directory plus downloading; the
        // history list uses the key history.
        CacheStore.put(StorageUtils.getPropertiesDir(context) + "downloading", downloadingTasks);
    }

    private synchronized void saveHistoryTasks(final Context context) {
        CacheStore.put(StorageUtils.getPropertiesDir(context) + "history", historyTasks);
    }

    @SuppressWarnings("unchecked")
    private List<AppDownloadInfo> loadDownloadingTasks(Context context) {
        // A null result means nothing is stored; both restore methods check for it.
        return (List<AppDownloadInfo>) CacheStore.get(StorageUtils.getPropertiesDir(context) + "downloading");
    }

    @SuppressWarnings("unchecked")
    private List<AppDownloadInfo> loadHistoryTasks(Context context) {
        return (List<AppDownloadInfo>) CacheStore.get(StorageUtils.getPropertiesDir(context) + "history");
    }

    private final int FLAG_OFF = 0;
    private final int FLAG_ON = 1;

    /**
     * Disk is read only while the list is empty, so tasks added before load take precedence and
     * the saved copy is ignored. DOWNLOADING tasks and FAILED tasks with code 6 are restarted;
     * PAUSE tasks stay paused.
     */
    private void restoreDownloadingTasks(Context context) {
        synchronized (downloadingTasks) {
            // filled in place: other threads lock this same list
            if (downloadingTasks.isEmpty()) {
                List<AppDownloadInfo> loaded = loadDownloadingTasks(context);
                if (loaded != null)
                    downloadingTasks.addAll(loaded);
            }
            int count = downloadingTasks.size();
            for (int i = count - 1; i >= 0; i--) {
                AppDownloadInfo task = downloadingTasks.get(i);
                // 继续下载
                if (task.state == ButtonState.DOWNLOADING || (task.state == ButtonState.FAILED && task.errorCode == 6)) {
                    startDownload(context, task);
                }
            }
        }
    }

    private void refreshHistoryState(Context context) {
        synchronized (historyTasks) {
            if (historyTasks.isEmpty()) {
                List<AppDownloadInfo> loaded = loadHistoryTasks(context);
                if (loaded != null) {
                    historyTasks.addAll(loaded);
                }
            }
            int count = historyTasks.size();
            // Walks backwards because remove(i) shifts later entries: with 3 tasks, removing index
            // 2 and then index 1 still leaves index 0 valid to visit.
            for (int i = count - 1; i >= 0; i--) {
                AppDownloadInfo task = historyTasks.get(i);
                // Installed apps become INSTALLED; uninstalled ones become COMPLETED and are
                // dropped when their APK file is gone. The list is saved even when nothing
                // changed.
                if (InstalledAppManager.getInstance().isInstalled(context, task.packageName)) {
                    task.state = ButtonState.INSTALLED;
                } else {
                    task.state = ButtonState.COMPLETED;
                    if (!isFileExists(task.filePath))
                        historyTasks.remove(i);
                }
            }
            saveHistoryTasks(context);
        }
    }
}
