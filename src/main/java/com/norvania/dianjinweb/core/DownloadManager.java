/*
 * Downloads files over HTTP into a save directory with resume support, tracking each job by URL in
 * a shared map and reporting to registered listeners and to the status bar. download checks the
 * network and the Wi-Fi rule, probes the notification layout for a progress bar once, purges old
 * files once, and hands each new job to the DownloadTask queue. pause and cancel change a job's
 * state, and the worker's write loop polls that state. The worker asks for the remainder of a
 * ".temp" file with a Range header, checks the size, free space and status, streams bytes into the
 * file, and renames it when all bytes have arrived. onDispatch turns worker message codes into
 * listener calls and, when autoSave is on, persists the job map through the DataStore.
 */
package com.norvania.dianjinweb.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadManager {
	
	/**
	 * 用于保存任务的锁
	 */
	private final String saveLock = "save_lock";
	
	/**
	 * 异步任务锁
	 */
	private final String asyncTaskLock = "async_task_lock";
	private final String syncTaskLock = "sync_task_lock";
	
	/**
	 * 文件流的缓冲大小
	 */
	private final int bufferSize = 8192;
	
	/**
	 * 本地保存数据的key
	 */
	private final String dataSaveKey = "norvania_commontools_download_data_save";
	
	/**
	 * 同时下载线程的大小
	 */
	private final int poolSize = 10;
	
	/**
	 * 超时时间(毫秒)
	 */
	private final int timeoutMillis = 1000 * 600;
	
	/**
	 * 默认的落地目录
	 */
	private String saveDir;
	
	/**
	 * 是否计数网速
	 */
	private boolean calcSpeed = true;
	
	/**
	 * 更新进度间隔时间(毫秒)
	 */
	private int progressIntervalMillis= 1000;
	
	/**
	 * 设置通知回调的间隔时间(毫秒)
	 */
	private int notifyIntervalMillis = 1000;
	
	/**
	 * 保存数据接口
	 */
	private DataStore storage;
	
	/**
	 * 是否自动保存数据
	 */
	private boolean autoSave = true;
	
	/**
	 * 格式化类
	 */
	private DecimalFormat decimalFormat;
	
	/**
	 * 失败重试次数
	 */
	private int maxRetries = 3;
	
	/**
	 * 失败重试间隔(毫秒)
	 */
	private int retryDelayMillis = 3000;
	
	/**
	 * 是否需要清除过期文件
	 */
	private boolean needsCleanup = true;
	
	/**
	 * 进度条的id
	 */
	private int progressBarId = -1;
	
	/**
	 * 保存的文件夹
	 */
	private String subDirectory;
	
	/**
	 * 是否只在wifi下下载
	 */
	private boolean wifiOnly = false;
	
	
	/**
	 * Handler() binds to the Looper of the thread that builds the manager, so the listener
	 * callbacks posted from download run on that thread.
	 */
	private Handler mainHandler = new Handler();
	
	/**
	 * 默认缓存时间(毫秒)
	 */
	private long fileExpireMillis = 1000 * 60 * 60 * 24 * 7;
	
	private static volatile DownloadManager instance;
	
	/**
	 * 下载任务队列
	 */
	private DownloadTask taskRunner;
	
	/**
	 * 通知监听回调的接口
	 */
	private CopyOnWriteArrayList<NotificationSender> listeners;
	
	/**
	 * 下载过程中的任务，key为访问的url
	 */
	private HashMap<String, NotificationInfo> tasks;
	
	public DownloadManager() {
		// Created first because download and removeTasks route every job through this queue.
		taskRunner = new DownloadTask();
		
		// Copy-on-write lets the callback loops iterate while listeners are added or removed on
		// other threads.
		listeners = new CopyOnWriteArrayList<NotificationSender>();
		
		storage = new DataStoreImpl();
		
		tasks = new HashMap<String, NotificationInfo>();
		
		// "#.00" keeps two decimals: 25.5 becomes "25.50" and 0.5 becomes ".50".
		decimalFormat = new DecimalFormat("#.00");
	}
	
	public static DownloadManager getInstance() {
		// Double-checked creation: the volatile field makes the unlocked first read see a fully
		// built instance, and the inner check stops two threads that both saw null from creating
		// two managers.
		if (instance == null) {
			synchronized ("instance_lock") {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 设置文件保存目录
	 * @param saveDir
	 */
	public void setSaveDir(String saveDir) {
		// Empty or null input leaves the previous directory; "/sdcard/x" is stored as "/sdcard/x/"
		// so later code can append a file name directly.
		if (TextUtils.isEmpty(saveDir) == false) {
			this.saveDir = saveDir.endsWith("/") ? saveDir : saveDir + "/";
		}
	}
	
	/**
	 * 获取保存的文件目录，包括子目录
	 */
	public String getSaveDir(Context context) {
		// Lazily falls back to the default directory the first time no directory has been set.
		if (TextUtils.isEmpty(saveDir)) {
			initSaveDir(context);
		}
		return saveDir;
	}
	
	/**
	 * 保存任务数据
	 */
	public void saveTasks(Context context) {
		// Snapshots the values under the tasks lock, then writes them outside that lock, so
		// storage I/O does not block threads that update jobs; saveLock keeps two saves from
		// interleaving.
		synchronized (saveLock) {
			List<NotificationInfo> cache = new ArrayList<NotificationInfo>();
			synchronized (tasks) {
				for (NotificationInfo info : tasks.values()) {
					cache.add(info);
				}
			}
			storage.save(context, dataSaveKey, cache);
		}
	}
	
	/**
	 * 设置多线程的数量
	 * @param count
	 */
	public void setThreadCount(int count) {
		taskRunner.setMaxConcurrent(count);
	}
	
	/**
	 * 删除文件及其未完成的临时文件
	 * @param context
	 * @param fileName 文件路径
	 * @return 是否有文件被删除
	 */
	public boolean deleteFiles(Context context, String fileName) {
		// fileName is used as a full path, not relative to saveDir; the directory is initialised
		// only as a side effect. The result is true if either the finished file or its ".temp"
		// partner was removed.
		boolean deleteSuccess = false;
		
		//初始化下载目录
		if (TextUtils.isEmpty(saveDir)) {
			initSaveDir(context);
		}
		
		File realFile = new File(fileName);
		if (realFile.exists()) {
			deleteSuccess = realFile.delete();
		}
		
		File tempFile = new File(fileName + ".temp");
		if (tempFile.exists()) {
			boolean tempDelete = tempFile.delete();
			deleteSuccess = deleteSuccess || tempDelete;
		}
		
		return deleteSuccess;
	}
	
	/**
	 * 加入通知接收者
	 * @param listener
	 */
	public synchronized void addListener(NotificationSender listener) {
		// The contains check under the method lock keeps one listener from being registered twice
		// and so called twice per event.
		if (listener != null && listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}
	
	/**
	 * 删除通知接收者
	 * @param listener
	 */
	public void removeListener(NotificationSender listener) {
		listeners.remove(listener);
	}
	
	/**
	 * 下载文件
	 * @param url 包含http://schema
	 * @param saveFileName 不包含file://schema
	 * @param renameIfExists 文件已存在时是否重命名后重新下载
	 */
	public void download(final Context context, final String url, String saveFileName, boolean renameIfExists) {
		download(context, url, saveFileName, renameIfExists, false, false);
	}
	
	/**
	 * 下载文件
	 * 
	 * @param context
	 * @param url
	 * @param saveFileName
	 * @param renameIfExists 文件已存在时是否重命名后重新下载
	 * @param showProgress 是否在通知栏显示下载进度
	 * @param notifyOnComplete 是否在下载完成后显示通知
	 */
	public void download(final Context context, final String url, String saveFileName, boolean renameIfExists, boolean showProgress, boolean notifyOnComplete) {
		// Passing 0 starts the job without delay.
		download(context, url, saveFileName, renameIfExists, showProgress, notifyOnComplete, 0);
	}
	
	/**
	 * 下载文件
	 * 
	 * @param context
	 * @param url
	 * @param saveFileName
	 * @param renameIfExists 文件已存在时是否重命名后重新下载
	 * @param showProgress 是否在通知栏显示下载进度
	 * @param notifyOnComplete 是否在下载完成后显示通知
	 * @param delayMillis 延时多久开始执行任务
	 */
	public void download(final Context context, final String url, String saveFileName, boolean renameIfExists, boolean showProgress, boolean notifyOnComplete, int delayMillis) {
		// The whole request runs under one lock, so two concurrent calls for the same URL cannot
		// both pass the duplicate check and enqueue it twice. Network and Wi-Fi failures are
		// reported through mainHandler rather than thrown, with codes 6 and 9.
		synchronized (asyncTaskLock) {
			if (TextUtils.isEmpty(url)) {
				throw new NullPointerException("url=" + url);
			}
			
			//检测网络链接
			final NetworkInfo networkInfo = getActiveNetwork(context);
			// getActiveNetwork returns only connected networks or null, so in practice this
			// rejects the case where nothing is connected.
			if (networkInfo == null || networkInfo.isConnected() == false) {
				mainHandler.post(new Runnable() {
					public void run() {
						for (NotificationSender listener : listeners) {
							listener.onError(context, url, 6, "Network disconnected!");
						}
					}
				});
				return;
			}
			
			//只在wifi下下载该文件
			if (wifiOnly) {
				if (isWifi(networkInfo) == false) {
					mainHandler.post(new Runnable() {
						public void run() {
							for (NotificationSender listener : listeners) {
								listener.onError(context, url, 9, "Do not use wifi connection when setting only download on wifi!");
							}
						}
					});
					return;
				}
			}
			
			// Builds a throwaway notification, inflates the system layout that setLatestEventInfo
			// assigns to it and searches it for a ProgressBar; any failure records 0 so the probe
			// is not repeated.
			if (progressBarId == -1) {
				Notification notification = new Notification();
				notification.setLatestEventInfo(context, null, null, null);
				try {
					LayoutInflater inflater = LayoutInflater.from(context);
					View contentView = inflater.inflate(notification.contentView.getLayoutId(), null);
					progressBarId = findProgressBarId((ViewGroup) contentView);
				} catch (Exception e) {
					progressBarId = 0;
				}
			}
			
			//清除过期文件
			if (needsCleanup) {
				needsCleanup = false;
				cleanExpiredFiles(context);
			}
			
			//检测是否正在下载该任务
			if (taskRunner.hasTask(url) == false && tasks.get(url) == null) {
				final String fileName;
				if (TextUtils.isEmpty(saveFileName) == false) {
					fileName = saveFileName;
				} else {
					// Without a name, the URL's hash becomes the file name, e.g. a hash of -12345
					// gives the file "-12345".
					fileName = String.valueOf(url.hashCode());
				}
				
				//文件已存在
				if (fileExists(context, fileName)) {
					
					//允许重新下载时，重命名文件后开始下载
					if (renameIfExists) {
						// The renamed job is registered under the original URL, so later pause,
						// cancel and progress lookups still use that URL as the key.
						final String rName = generateUniqueName(context, fileName);
						final NotificationInfo notificationInfo = new NotificationInfo();
						notificationInfo.url = url;
						notificationInfo.fileName = rName;
						notificationInfo.renameIfExists = renameIfExists;
						// 101 is the state the write loop treats as running; onTaskDequeued
						// restores it and onTaskRejected replaces it with 102.
						notificationInfo.state = 101;
						notificationInfo.showProgress = showProgress;
						notificationInfo.notifyOnComplete = notifyOnComplete;
						
						// The entry must exist before the job is queued, because the worker reads
						// its state and retry count from this map.
						tasks.put(url, notificationInfo);
						
						mainHandler.post(new Runnable() {
							public void run() {
								for (NotificationSender listener : listeners) {
									listener.onAdded(context, url, saveDir + rName);
								}
							}
						});
						// The URL is passed once as the queue key and again as a worker parameter;
						// doWork reads context, URL, file name and retry count in this order.
						this.taskRunner.postDelayedTask(delayMillis, url, context, url, rName, notificationInfo.retryCount);
					} else {
						mainHandler.post(new Runnable() {
							public void run() {
								for (NotificationSender listener : listeners) {
									listener.onFileExists(context, url, saveDir + fileName);
								}
							}
						});
					}
				} else {
					final NotificationInfo notificationInfo = new NotificationInfo();
					notificationInfo.url = url;
					notificationInfo.fileName = saveFileName;
					notificationInfo.renameIfExists = renameIfExists;
					notificationInfo.state = 101;
					notificationInfo.showProgress = showProgress;
					notificationInfo.notifyOnComplete = notifyOnComplete;
					
					// Registered before posting so that a listener reacting to onAdded already
					// finds the job in the map.
					tasks.put(url, notificationInfo);
					
					mainHandler.post(new Runnable() {
						public void run() {
							for (NotificationSender listener : listeners) {
								listener.onAdded(context, url, saveDir + fileName);
							}
						}
					});
					this.taskRunner.postDelayedTask(delayMillis, url, context, url, fileName, notificationInfo.retryCount);
				}
			} else {
				mainHandler.post(new Runnable() {
					public void run() {
						for (NotificationSender listener : listeners) {
							listener.onTaskExists(context, url);
						}
					}
				});
			}
		}
	}
	
	
	/**
	 * 暂停任务
	 * @param urls 要暂停的url集合，如果为空表示暂停所有任务
	 */
	public synchronized void pause(Context context, String... urls) {
		// The state is set first so that a running write loop sees 5 on its next iteration;
		// removeTasks then drops queued and running entries from the queue.
		updateState(context, 5, urls);
		removeTasks(context, urls);
	}
	
	/**
	 * 取消任务
	 * @param urls 要取消的url集合，如果为空表示取消所有任务
	 */
	public synchronized void cancel(Context context, String... urls) {
		// Same order as pause, but with state 6, which makes onDispatch delete the partial file.
		updateState(context, 6, urls);
		removeTasks(context, urls);
	}
	
	/**
	 * 任务状态处理
	 * @param context
	 * @param state 任务状态
	 * @param urls 要更新的url集合，如果为空表示更新所有任务状态
	 */
	private void updateState(Context context, int state, String... urls) {
		// Jobs in state 102 are only queued and have no write loop to notice the change, so they
		// are reported and removed here at once. All other jobs just get the new state and report
		// it from writeStream. An empty or null url list applies the change to every job.
		synchronized (tasks) {
			if (urls != null && urls.length > 0) {
				
				for (String url : urls) {
					NotificationInfo info = tasks.get(url);
					if (info != null) {
						//等候中的任务直接回调并移除
						if (info.state == 102) {
							notifyState(context, state, url);
							//移除任务
							tasks.remove(url);
						} 
						
						//修改任务状态
						info.state = state;
					}
				}
			} else {
				
				//未附加任何url，则修改所有任务的状态
				Iterator<NotificationInfo> infos = tasks.values().iterator();
				NotificationInfo info;
				while (infos.hasNext()) {
					info = infos.next();
					//通知状态变化回调
					if (info.state == 102) {
						notifyState(context, state, info.url);
						//移除任务
						infos.remove();
					}
					
					//修改任务状态
					info.state = state;
				}
			}
		}
	}
	
	/**
	 * Maps the two stop states to callbacks with no length or path, because a queued job has
	 * written nothing yet; any other state is ignored.
	 */
	private void notifyState(Context context, int state, String url) {
		if (state == 5) {
			for (NotificationSender listener : listeners) {
				listener.onPaused(context, url, 0, null);
			}
		} else if (state == 6) {
			for (NotificationSender listener : listeners) {
				listener.onCancelled(context, url, null);
			}
		}
	}
	
	/**
	 * 从任务队列中移除任务，并取消对应的通知
	 */
	private synchronized void removeTasks(Context context, String... urls) {
		// With explicit URLs, pending entries are removed one by one before the running ones are
		// cancelled; with none, the queue is cleared and all work cancelled. Notification ids are
		// url.hashCode, which matches the id the progress notifications use.
		if (urls != null && urls.length > 0) {
			for (String url : urls) {
				//移除等候任务
				this.taskRunner.removePending(url);
			}
			
			//取消执行队列任务
			this.taskRunner.cancelTasks(urls);
			
		} else {
			//取消所有任务
			this.taskRunner.clearPending();
			this.taskRunner.cancelAll();
		}
		
		//取消显示通知
		if (urls != null) {
			for (String url : urls) {
				cancelNotification(context, url.hashCode());
			}
		}
	}
	
	/**
	 * 是否是wifi连接
	 * @param networkInfo
	 * @return
	 */
	private boolean isWifi(NetworkInfo networkInfo) {
		// A null network counts as not Wi-Fi, so with wifiOnly set, having no connection also
		// yields the Wi-Fi error.
		if (networkInfo == null) {
			return false;
		}
		return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * Scans all networks and returns the first connected one, or null if none is connected; the
	 * order is whatever getAllNetworkInfo returns.
	 */
	private NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = null;
		for (NetworkInfo networkInfo : manager.getAllNetworkInfo()) {
			if (networkInfo.isConnected()) {
				activeNetwork = networkInfo;
				break;
			}
		}
		return activeNetwork;
	}
	
	/**
	 * Appends "(retry)" to the current name each round until no such file exists, e.g. "a.apk"
	 * becomes "a.apk(0)", and if that exists, "a.apk(0)(1)". The base itself is never returned.
	 */
	private String generateUniqueName(Context context, String base) {
		int retry = 0;
		String name = base;
		
		boolean exists = true;
		while (exists) {
			name = name + "(" + retry + ")";
			exists = fileExists(context, name);
			retry++;
		}
		
		return name;
	}
	
	/**
	 * Resolves the name against the save directory, initialising that directory on first use.
	 */
	private boolean fileExists(Context context, String filePath) {
		String rootDir = getSaveDir(context);
		boolean exists = new File(rootDir + "/" + filePath).exists();
		return exists;
	}
	
	/**
	 * 初始化默认文件保存目录，并创建子目录
	 */
	private void initSaveDir(Context context) {
		// Prefers external storage when it is mounted, using its "download" folder or subDirectory
		// and creating it if needed; otherwise it uses the app's internal files directory. The
		// result always ends with "/".
		String underDir;
		File sdcardDir;
		
		if (isSdCardMounted()) {
			sdcardDir = Environment.getExternalStorageDirectory();
			if (TextUtils.isEmpty(subDirectory)) {
				sdcardDir = new File(sdcardDir.getAbsolutePath() + "/download/");
			} else {
				//检测子目录
				sdcardDir = new File(sdcardDir.getAbsolutePath() + subDirectory);
			}
			if (sdcardDir.isDirectory() == false) {
				sdcardDir.mkdirs();
			}
			underDir = sdcardDir.getAbsolutePath();
		} else {
			underDir = context.getFilesDir().getAbsolutePath();
		}
		
		saveDir = underDir;
		if (saveDir.endsWith("/") == false) {
			saveDir += "/";
		}
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only or any other state falls back to internal storage.
	 */
	private boolean isSdCardMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {	// 表示SD卡已挂载
			return true;
		}
		return false;
	}
	
	/**
	 * 清除修改时间超过缓存时间的文件
	 */
	private void cleanExpiredFiles(Context context) {
		// Only direct entries of the save directory are checked, and an entry is deleted once
		// lastModified plus seven days is earlier than now.
		String rootDir = getSaveDir(context);
		// the shared download folder holds the user's files too: only a folder of this manager is cleaned
		if (new File(rootDir).equals(new File(Environment.getExternalStorageDirectory(), "download"))) {
			return;
		}
		
		File savePath = new File(rootDir);
		File[] files = savePath.listFiles();
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// deleted.
		if (files != null) {
			for (File file : files) {
				if (file.lastModified() + fileExpireMillis < System.currentTimeMillis()) {
					file.delete();
					SdkLog.debug(this, "删除过期文件：", file.getName());
				}
			}
		}
	}

	/**
	 * 任务完成时候的动作
	 */
	private void onTaskFinished(Context context, String url) {
		// The completion notification reuses id url.hashCode, so it replaces the progress
		// notification; without notifyOnComplete, that id is cancelled instead. Listeners see the
		// notification before it is shown.
		NotificationInfo info = tasks.get(url);
		if (info != null) {
			//是否显示通知
			if (info.notifyOnComplete) {
				int notiId = url.hashCode();
				String notiName = String.valueOf(notiId);
				if (TextUtils.isEmpty(info.fileName) == false) {
					notiName = info.fileName;
				}
				Notification notification = buildCompleteNotification(context, notiName);
				for (NotificationSender listener : listeners) {
					listener.onFinishNotification(context, url, saveDir + notiName, notification);
				}
				showNotification(context, notification, notiId);
			} else {
				//取消显示通知
				cancelNotification(context, url.hashCode());
			}
		}
	}
	
	/**
	 * 构建下载完成的通知
	 * @param context
	 * @param name 要显示的文件名
	 */
	private Notification buildCompleteNotification(Context context, String name) {
		// The progress bar, when present, is filled to 100 of 100 so the finished entry shows a
		// full bar.
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = "任务下载完成";
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// An empty Intent gives the required content intent without opening any screen.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		notification.setLatestEventInfo(context, name + " 下载完成", "", contentIntent);
		
		if (progressBarId > 0) {
			notification.contentView.setProgressBar(progressBarId, 100, 100, false);
		}
		return notification;
	}
	
	/**
	 * 向通知栏里面发送一条下载进度通知，减少打扰频次
	 * 
	 * @param context
	 * @param url 任务对应的链接
	 * @param timestamp 最后一次通知时间
	 * @param complete 是否下载完成
	 * @return 是否发送了通知
	 */
	private boolean notifyProgress(Context context, String url, long timestamp, boolean complete) {
		// Posts at most once per notifyIntervalMillis; a timestamp of 0 makes the check pass,
		// which doWork uses to force the final update. It returns true only when a notification
		// was actually shown, so writeStream advances its timestamp only then.
		boolean success = false;
		if (System.currentTimeMillis() - timestamp > notifyIntervalMillis) {
			NotificationInfo info = tasks.get(url);
			if (info != null) {
				//是否显示进度通知
				if (info.showProgress) {
					// This id equals url.hashCode(). That is the id cancelNotification uses
					// elsewhere, so cancelling removes this progress notification.
					int notiId = info.url.hashCode();
					String notiName = String.valueOf(notiId);
					if (TextUtils.isEmpty(info.fileName) == false) {
						notiName = info.fileName;
					}
					
					String percent = decimalFormat.format(info.progress) + "%";
					String speedString = "";
					// Speed is in bytes per second: 2,097,152 b/s is above 1,048,576 and prints
					// "2.00 mb/s", 2048 prints "2.00 kb/s", and 0 leaves the text empty.
					if (info.speed > 1024 * 1024) {
						speedString = decimalFormat.format(info.speed / 1024 / 1024) + " mb/s";
					} else if (info.speed > 1024) {
						speedString = decimalFormat.format(info.speed / 1024) + " kb/s";
					} else if (info.speed > 0) {
						speedString = decimalFormat.format(info.speed) + " b/s";
					}
					
					// On completion the job's retry count is cleared and its progress is forced to
					// 100, so the stored entry shows the finished state.
					if (complete) {
						percent = "100%";
						speedString = "";
						info.retryCount = 0;
						info.progress = 100;
					}
					
					//比较是否是新的通知，还是更新
					if (info.notification == null) {
						info.notification = buildProgressNotification(context, notiName, percent, speedString, info.remainSeconds, info.progress);
					} else {
						//只更新进度
						String timeString = "    剩余：" + info.remainSeconds + "秒";
						// A remaining time of 0 hides the "remaining" text rather than showing "0
						// seconds".
						if (info.remainSeconds == 0) {
							timeString = "";
						}
						final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
						info.notification.setLatestEventInfo(context, notiName + "    " + percent, speedString + timeString, contentIntent);
						
						if (progressBarId > 0) {
							info.notification.contentView.setProgressBar(progressBarId, 100, (int) info.progress, false);
							info.notification.contentView.setViewVisibility(progressBarId, View.VISIBLE);
						}
					}
					
					for (NotificationSender listener : listeners) {
						listener.onProgressNotification(context, url, info.notification);
					}
					showNotification(context, info.notification, notiId);
					success = true;
				}
			}
		}
		return success;
	}
	
	/**
	 * 构建下载进度的通知
	 * @param context
	 * @param name 要显示的文件名
	 */
	private Notification buildProgressNotification(Context context, String name, String percent, String speedText, long remainSeconds, float progress) {
		// Used only for a job's first progress notification; notifyProgress updates the cached
		// result afterwards.
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = name + " 开始下载";
		String timeString = "    剩余：" + remainSeconds + "秒";
		if (remainSeconds == 0) {
			timeString = "";
		}
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		notification.setLatestEventInfo(context, name + "    " + percent, speedText + timeString, contentIntent);
		
		if (progressBarId > 0) {
			notification.contentView.setProgressBar(progressBarId, 100, (int) progress, false);
			notification.contentView.setViewVisibility(progressBarId, View.VISIBLE);
		}
		return notification;
	}
	
	/**
	 * 查找通知布局里面的进度条id
	 * @param content
	 * @return 进度条的id，未找到时返回0
	 */
	private int findProgressBarId(ViewGroup content) {
		// Depth first: a nested group that contains no ProgressBar returns 0 and the search goes
		// on with the next sibling, and the first ProgressBar found wins.
		int progressId = 0;
		
		View v;
		for (int i = 0; i < content.getChildCount(); i++) {
			v = content.getChildAt(i);
			if (v instanceof ViewGroup) {
				progressId = findProgressBarId((ViewGroup) v);
				if (progressId != 0) {
					return progressId;
				}
			} else if (v instanceof ProgressBar) {
				return v.getId();
			}
		}
		
		return progressId;
	}
	
	/**
	 * Posting again with the same id replaces the earlier notification.
	 */
	private void showNotification(Context context, Notification notification, int notiId) {
		// 获得系统通知
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notiManager.notify(notiId, notification);
	}
	
	private void cancelNotification(Context context, int notiId) {
		// 获得系统通知
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notiManager.cancel(notiId);
	}
	
	/**
	 * Reads the map under its lock; the returned object is the live entry, not a copy.
	 */
	private NotificationInfo getTask(String url) {
		synchronized (tasks) {
			return tasks.get(url);
		}
	}
	
	/**
	 * 下载数据的返回值
	 */
	class DownloadResult {
		
		/**
		 * 返回的下载长度
		 */
		long length;
		
		/**
		 * 是否中途取消任务
		 */
		boolean stopped;
		

		/**
		 * @param length 返回的下载长度
		 * @param stopped 是否中途取消任务
		 */
		public DownloadResult(long length, boolean stopped) {
			// length counts bytes of the whole file, including any already on disk before this
			// attempt.
			super();
			this.length = length;
			this.stopped = stopped;
		}
	}
	
	
	/**
	 * Runs each job on the queue's worker threads: doWork performs the HTTP transfer, and the
	 * queue callbacks below translate queue events and worker messages into job states, listener
	 * calls and saves.
	 */
	class DownloadTask extends AsyncTaskQueue {
		
		private final int MSG_ERROR = -1;
		private final int MSG_START = 0;
		private final int MSG_PROGRESS = 1;
		private final int MSG_FINISHED = 2;
		private final int MSG_WAIT = 3;
		private final int MSG_RETRY = 4;
		
		private DownloadTask() {
			super();
		}
		
		/**
		 * Every failure before streaming removes the job from the map and ends with an error code:
		 * 1 HTTP or protocol, 2 unknown size, 3 range past the end, 4 no space, 5 incomplete body,
		 * 6 no network, 7 other I/O, 8 anything else, 9 not on Wi-Fi. Whatever happens, the
		 * client, stream and file are closed in finally.
		 */
		@Override
		public Object doWork(Object... params) {
			
			Context context = (Context) params[0];
			String url = (String) params[1];
			String saveFileName = (String) params[2];
			int retryCount = (Integer) params[3];
			
			deliverToTask(url, false);
			
			//进入等待状态
			dispatchMessage(MSG_WAIT, context, url);
			
			//已下载的临时文件大小
			File saveFile = new File(DownloadManager.this.saveDir + "/" + saveFileName + ".temp");
			// The size of an existing ".temp" file becomes the resume offset, e.g. 4096 bytes
			// produce "Range: bytes=4096-".
			long localSize = 0;
			if (saveFile.exists()) {
				localSize = saveFile.length();
			}
			
			// A retry (count above 0) reports MSG_RETRY with the attempt number instead of
			// MSG_START.
			if (retryCount != 0) {
				dispatchMessage(MSG_RETRY, context, url, retryCount);
			} else {
				dispatchMessage(MSG_START, context, url, saveFile.getAbsolutePath());
			}
			
			DefaultHttpClient client = null;
			InputStream stream = null;
			PartialFile file = null;
			try {
				client = createHttpClient();
				HttpGet httpGet = new HttpGet(url);
				
				httpGet.addHeader("Range", "bytes=" + localSize + "-");
				
				HttpResponse response = client.execute(httpGet);
				
				Header[] rangeHeaders = response.getHeaders("Content-Range");
				long totalSize = 0;
				// The total comes from the text after the last "/" of Content-Range, so "bytes
				// 0-99/1000" gives 1000; without that header the entity length is used, which is
				// -1 when unknown.
				if (rangeHeaders != null && rangeHeaders.length > 0) {
					//bytes 69254305-69254306/100334066
					String range = rangeHeaders[0].getValue();
					totalSize = Long.parseLong(range.substring(range.lastIndexOf("/")+1));
				} else {
					totalSize = response.getEntity().getContentLength();
				}
				
				if (totalSize == -1) {
					//无法获取文件的大小
					cancelNotification(context, url.hashCode());
					//找到延时任务，并移除
					dropTask(url);
					
					dispatchMessage(MSG_ERROR, context, url, 2, "unknown totalSize=" + totalSize);
					return null;
				}
				
				// A 416 reply together with a local file at least as long as the total means there
				// is nothing left to request.
				boolean overRange = response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE 
						&& localSize >= totalSize;
				if (overRange) {
					//如果地址过大，需要报错
					cancelNotification(context, url.hashCode());
					//找到延时任务，并移除
					dropTask(url);
					
					dispatchMessage(MSG_ERROR, context, url, 3, "file position over range");
					return null;
				}
				
				// The full total is compared with free space, not just the missing remainder.
				boolean enoughSpace = totalSize <= getAvailableSpace();
				if (!enoughSpace) {
					//磁盘空间不足，需要报错
					cancelNotification(context, url.hashCode());
					//找到延时任务，并移除
					dropTask(url);
					
					dispatchMessage(MSG_ERROR, context, url, 4, "not enough space");
					return null;
				}
				
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
					//服务器返回错误
					cancelNotification(context, url.hashCode());
					//找到延时任务，并移除
					dropTask(url);
					
					dispatchMessage(MSG_ERROR, context, url, 1, "http status " + statusCode);
					return null;
				}
				// A server that ignores Range sends the whole file, so it is written from the start.
				if (statusCode == HttpStatus.SC_OK) {
					saveFile.delete();
				}
				
				//开始写入文件
				file = new PartialFile(saveFile);
				stream = response.getEntity().getContent();
				// For a 206 reply, writeStream appends after the existing bytes; for a 200 reply,
				// the file was just deleted, so writing starts at offset 0.
				DownloadResult downloadResult = writeStream(stream, file, totalSize, context, url);
				
				long downloadLength = downloadResult.length;
				// Success requires the byte count to match the total exactly.
				boolean downloadTaskFinished = downloadLength == totalSize || totalSize == -1;
				if (downloadTaskFinished) {
					dispatchMessage(MSG_PROGRESS, context, url, downloadLength, totalSize, 0F, 0L);
					
					//完成任务之前，强制广播通知，绕过通知限制
					notifyProgress(context, url, 0L, true);
					
					// Strips the final 5 characters, ".temp", so "/x/a.apk.temp" is renamed to
					// "/x/a.apk".
					String realFilePath = new String(saveFile.getAbsolutePath().toCharArray(), 0, saveFile.getAbsolutePath().length() - 5);
					File realFile = new File(realFilePath);
					//重命名文件
					saveFile.renameTo(realFile);
					
					//通知任务完成
					dispatchMessage(MSG_FINISHED, context, url, realFile.getAbsolutePath());
					// onTaskFinished runs before dropTask because it reads the job's notification
					// settings from the map.
					DownloadManager.this.onTaskFinished(context, url);
					dropTask(url);
				} else {
					// A pause or cancel was already reported by writeStream, so only a short
					// stream without a stop request becomes error 5.
					boolean cancelTask = downloadResult.stopped;
					if (cancelTask == false) {
						cancelNotification(context, url.hashCode());
						//找到延时任务，并移除
						dropTask(url);
						
						//文件不完整问题
						dispatchMessage(MSG_ERROR, context, url, 5, "unreadable file block");
					}
				}
			} catch (ClientProtocolException e) {
				cancelNotification(context, url.hashCode());
				//找到延时任务，并移除
				dropTask(url);
				
				dispatchMessage(MSG_ERROR, context, url, 1, e.getMessage());
			} catch (IOException e) {
				//进测失败是否超过指定次数
				//重试下载任务
				NotificationInfo info = tasks.get(url);
				
				if (info != null) {
					// retryCount is raised on an IOException and doWork runs again, at most
					// maxRetries (3) times in a row, with retryDelayMillis (3000 ms) between attempts.
					if (info.retryCount < maxRetries) {
						info.retryCount += 1;
						
						//等待一段时间后重试
						try {
							Thread.sleep(retryDelayMillis);
						} catch (InterruptedException e1) {
						}
						
						boolean networkErrorOccurred = false; 
						// Writing the new count into params makes the recursive doWork call report
						// MSG_RETRY with that attempt number.
						params[3] = info.retryCount;
						//检测网络链接
						NetworkInfo networkInfo = getActiveNetwork(context);
						if (networkInfo == null || networkInfo.isConnected() == false) {
							cancelNotification(context, url.hashCode());
							//找到延时任务，并移除
							dropTask(url);
							
							networkErrorOccurred = true;
							dispatchMessage(MSG_ERROR, context, url, 6, "Network disconnected!");
						}
						
						//只在wifi下下载该文件
						if (wifiOnly) {
							if (isWifi(networkInfo) == false) {
								cancelNotification(context, url.hashCode());
								//找到延时任务，并移除
								dropTask(url);
								
								networkErrorOccurred = true;
								dispatchMessage(MSG_ERROR, context, url, 9, "Not on wifi connection!");
							}
						}
						
						// The retry runs as a nested doWork call on the same worker thread, and
						// the outer call's finally closes its resources only after the nested one
						// returns.
						if (networkErrorOccurred == false) {
							doWork(params);
						}
					} else {
						cancelNotification(context, url.hashCode());
						//找到延时任务，并移除
						dropTask(url);
						
						// The code defaults to 7; no connection turns it into 6, and with wifiOnly
						// a non-Wi-Fi or absent network gives 9, which takes precedence because it
						// is checked last.
						int errorCode = 7;
						String errorMessage = e.getMessage();
						
						//检测网络链接
						NetworkInfo networkInfo = getActiveNetwork(context);
						if (networkInfo == null || networkInfo.isConnected() == false) {
							errorCode = 6;
							errorMessage = "Network disconnected!";
						}
						//只在wifi下下载该文件
						if (wifiOnly) {
							if (isWifi(networkInfo) == false) {
								errorCode = 9;
								errorMessage = "Not on wifi connection!";
							}
						}
						
						dispatchMessage(MSG_ERROR, context, url, errorCode, errorMessage);
					}
				} else {
					cancelNotification(context, url.hashCode());
					//找到延时任务，并移除
					dropTask(url);
					
					int errorCode = 7;
					String errorMessage = e.getMessage();
					
					//检测网络链接
					NetworkInfo networkInfo = getActiveNetwork(context);
					if (networkInfo == null || networkInfo.isConnected() == false) {
						errorCode = 6;
						errorMessage = "Network disconnected!";
					}
					//只在wifi下下载该文件
					if (wifiOnly) {
						if (isWifi(networkInfo) == false) {
							errorCode = 9;
							errorMessage = "Not on wifi connection!";
						}
					}
					
					dispatchMessage(MSG_ERROR, context, url, errorCode, errorMessage);
				}
			} catch (Exception e) {
				//找到延时任务，并移除
				dropTask(url);
				
				dispatchMessage(MSG_ERROR, context, url, 8, e.getMessage());
			} finally {
				closeQuietly(client, stream, file);
			}
			return null;
		}
		
		/**
		 * Closes in order client, stream, file; each step is skipped when that resource was never
		 * opened, and close failures are only printed.
		 */
		private void closeQuietly(DefaultHttpClient client, InputStream stream, PartialFile file) {
			if (client != null) {
				client.getConnectionManager().shutdown();
				client = null;
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				stream = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				file = null;
			}
		}
		
		/**
		 * Calls the base handling, then tells every listener about the overflow.
		 */
		@Override
		public void onOverflow(Object... params) {
			super.onOverflow();
			for (NotificationSender listener : listeners) {
				listener.onOverflow();
			}
		}
		
		/**
		 * 任务队列消息
		 */
		@Override
		public void onDispatch(Object... params) {
			// params start with the message code, context and URL, followed by the extra values
			// for that code as the dispatchMessage calls in this class pass them. Start and
			// progress messages are not saved, which keeps storage writes off the frequent path;
			// errors, completion, waiting, retry, pause and cancel are saved.
			super.onDispatch(params);
			
			int stateCode = (Integer) params[0];
			Context context = (Context) params[1];
			String url = (String) params[2];
			
			boolean needStore = false;
			switch (stateCode) {
			case MSG_ERROR:
				int errorCode = (Integer) params[3];
				String errorMessage = (String) params[4];
				
				needStore = true;
				for (NotificationSender listener : listeners) {
					listener.onError(context, url, errorCode, errorMessage);
				}
				break;
			case MSG_START:
				String filePath = (String) params[3];
				for (NotificationSender listener : listeners) {
					listener.onStarted(context, url, filePath);
				}
				break;
			case MSG_PROGRESS:
				long downloadLength = (Long) params[3];
				long totalSize = (Long) params[4];
				float netspeed = (Float) params[5];
				long remainSeconds = (Long) params[6];
				
				// Progress is a percentage: 250 of 1000 bytes gives 25.0. The values are also
				// stored on the job so notifyProgress can show them.
				float progress = downloadLength / (float) totalSize * 100;
				String fileName = null;
				NotificationInfo info = getTask(url);
				if (info != null) {
					info.progress = progress;
					info.speed = netspeed;
					info.remainSeconds = remainSeconds;
					
					fileName = info.fileName;
				}
				
				for (NotificationSender listener : listeners) {
					listener.onProgress(context, url, fileName, progress, downloadLength, totalSize, netspeed, remainSeconds);
				}
				break;
			case MSG_FINISHED:
				needStore = true;
				String realFilePath = (String) params[3];
				
				fileName = null;
				info = getTask(url);
				if (info != null) {
					fileName = info.fileName;
				}
				
				for (NotificationSender listener : listeners) {
					listener.onCompleted(context, url, fileName, realFilePath);
				}
				break;
			case MSG_WAIT:
				needStore = true;
				break;
			case MSG_RETRY:
				needStore = true;
				int attempt = (Integer) params[3];
				for (NotificationSender listener : listeners) {
					listener.onWaiting(context, url, attempt);
				}
				break;
			// Codes 5 and 6 are the job states themselves, dispatched by writeStream with the byte
			// count and the ".temp" File.
			case 5:
				//暂停
				long pausedLength = (Long) params[3];
				File pausedFile = (File) params[4];
				String pausedPath = null;
				
				if (pausedFile != null) {
					pausedPath = pausedFile.getAbsolutePath();
				}
				
				needStore = true;
				for (NotificationSender listener : listeners) {
					listener.onPaused(context, url, pausedLength, pausedPath);
				}
				break;
			case 6:
				//取消
				File cancelledFile = (File) params[4];
				
				//删除未完成的文件
				cancelledFile.delete();
				String cancelledPath = cancelledFile.getAbsolutePath();
				
				needStore = true;
				for (NotificationSender listener : listeners) {
					listener.onCancelled(context, url, cancelledPath);
				}
				break;
			default:
				break;
			}
			//保存数据
			if (autoSave && needStore) {
				saveTasks(context);
			}
		}
		
		/**
		 * Takes the job out of the map under its lock, which is what later duplicate checks in
		 * download look at.
		 */
		private void dropTask(String url) {
			synchronized (tasks) {
				//找到延时任务，并移除
				tasks.remove(url);
			}
		}
		
		/**
		 * Reaching the response body clears the count, so the retry budget only limits failures
		 * that occur one after another.
		 */
		private void resetRetryCount(String url) {
			NotificationInfo info;
			info = tasks.get(url);
			if (info != null) {
				//重试标志去除
				info.retryCount = 0;
			}
		}
		
		/**
		 * 已经放入任务队列
		 */
		@Override
		public void onTaskRejected(String url, Object... params) {
			// Marks the job 102, the waiting state that updateState treats as stoppable at once,
			// saves if enabled, and reports the job's queue position through onWaiting.
			Context context = (Context) params[0];
			super.onTaskRejected(url);
			
			NotificationInfo info = tasks.get(url);
			if (info != null) {
				info.state = 102;
			}
			
			if (autoSave) {
				saveTasks(context);
			}
			
			for (NotificationSender listener : listeners) {
				listener.onWaiting(context, url, getQueuePosition(url));
			}
		}
		
		@Override
		public void onTaskDequeued(String url, Object... params) {
			// Restores state 101 when the queue takes the job off its waiting list, saves if
			// enabled, and tells listeners.
			super.onTaskDequeued(url);
			Context context = (Context) params[0];
			NotificationInfo info = tasks.get(url);
			if (info != null) {
				info.state = 101;
			}
			
			if (autoSave) {
				saveTasks(context);
			}
			
			for (NotificationSender listener : listeners) {
				listener.onDequeued(context, url);
			}
		}
		
		/**
		 * 写数据
		 * @param is
		 * @param file
		 * @param totalSize
		 * @param context
		 * @param url
		 * @return DownloadResult 返回写入文件的数据长度、是否被暂停或取消，true表示被暂停或取消
		 * @throws IOException 
		 */
		private DownloadResult writeStream(InputStream is, PartialFile file, long totalSize, Context context, String url) throws IOException {
			// The job entry is read once here; the loop then polls its state field on every
			// iteration, so a pause or cancel stops the transfer within one buffer read.
			boolean stopped = false;
			NotificationInfo info = tasks.get(url);
			
			BufferedInputStream reader = new BufferedInputStream(is, bufferSize);
			
			long downloadLength = file.length();
			long startLength = downloadLength;
			// Seeking to the current length makes every write an append, which is how a resumed
			// file keeps its earlier bytes.
			file.seek(downloadLength);
			
			//重置重试次数
			resetRetryCount(url);
			dispatchMessage(MSG_PROGRESS, context, url, downloadLength, totalSize, 0F, 0L);
			
			int bytesRead = 0;
			byte[] buffer = new byte[bufferSize];
			
			int status = 101; 
			long startTimestamp = System.currentTimeMillis();
			long progressTimestamp = startTimestamp;
			long notifyTimestamp = startTimestamp;
			long tempLength = 0;
			long tempTimestamp = startTimestamp;
			// Deleting the ".temp" file during a transfer ends the loop; the short byte count then
			// becomes error 5 in doWork.
			while (file.targetExists()) {
				if (info != null) {
					status = info.state;
				} else {
					// A job missing from the map is handled as paused.
					status = 5;
				}
				
				//任务被暂停或取消
				if (status == 5 || status == 6) {
					stopped = true;
					//取消通知
					cancelNotification(context, url.hashCode());
					dispatchMessage(MSG_PROGRESS, context, url, downloadLength, totalSize, 0F, 0L);
					//触发变化
					dispatchMessage(status, context, url, downloadLength, file.getFile());
					//找到等候任务，并移除
					dropTask(url);
					break;
				}
				
				bytesRead = reader.read(buffer, 0, bufferSize);
				// End of stream (-1) or an empty read ends the loop; doWork then compares the byte
				// count with the total.
				if (bytesRead <= 0) {
					break;
				}
				
				file.write(buffer, 0, bytesRead);
				downloadLength += bytesRead;
				tempLength += bytesRead;
				
				if (reportProgress(context, url, startTimestamp, startLength, downloadLength, totalSize, progressTimestamp)) {
					progressTimestamp = System.currentTimeMillis();
				}
				
				if (notifyProgress(context, url, notifyTimestamp, false)) {
					notifyTimestamp = System.currentTimeMillis();
				}
				
				try {
					//让出CPU时间片
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// stopped is true only when the loop stopped for pause or cancel. doWork then
			// reports no error.
			return new DownloadResult(downloadLength, stopped);
		}
		
		/**
		 * 统计下载情况，并且发送通知回调
		 * @return 通知是否发送成功，false表示因时间原因取消通知（时间间隔过短）
		 */
		private boolean reportProgress(Context context, String url, long startTimestamp, long startLength, long downloadLength, long totalSize, long timestamp) {
			// Speed covers only this attempt's bytes: with startLength 0 and 512,000 bytes after
			// 2000 ms it is 256,000 b/s, and with a total of 1,024,000 the remaining 512,000 bytes
			// give 2 seconds. Returns true when a message was sent, so the caller resets its
			// timestamp.
			boolean sent = false;
			if (System.currentTimeMillis() - timestamp > progressIntervalMillis) {
				sent = true;
				float netspeed = 0F;
				long remainSeconds = 0L;
				if (calcSpeed) {
					netspeed = (float) (downloadLength - startLength) / (System.currentTimeMillis() - startTimestamp) * 1000F;
					remainSeconds = (long) ((totalSize - downloadLength) / netspeed);
				}
				dispatchMessage(MSG_PROGRESS, context, url, downloadLength, totalSize, netspeed, remainSeconds);
			}
			return sent;
		}
		
		/**
		 * 获取可用的存储空间
		 */
		private long getAvailableSpace() {
			// Measures whichever storage initSaveDir would pick: external when mounted, otherwise
			// the data partition, as available blocks times block size.
			long availableSize = 0l;
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        	//external storage
	        	availableSize = getExternalAvailableSpace();
	        } else {
	        	//内存手机内部内存
		        File path = Environment.getDataDirectory();
		        StatFs stat = new StatFs(path.getPath());
		        long blockSize = stat.getBlockSize();
		        long availableBlocks = stat.getAvailableBlocks();
		        availableSize = availableBlocks * blockSize;
	        }
			return availableSize;
		}
		
		/**
	     * Calculates the number of free bytes on the external storage available.
	     * Returns 0 if the size can not be read.
	     *
	     * @return the number of available bytes on external storage
	     */
	    private long getExternalAvailableSpace() {
	        // The block count is widened to long before multiplying, so large volumes do not
	        // overflow int.
	        long availableSpace = 0l;
	        String storage = null;
	        
	        storage = Environment.getExternalStorageDirectory().toString();
	        
	        try {
	            StatFs statFs = new StatFs(storage);
	            availableSpace = ((long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize());
	        }
	        catch (RuntimeException ex) {
	        	// 读取失败时返回0
	        }
	        return availableSpace;
	    }
		
		/**
		 * 创建http请求
		 * @return
		 */
		private synchronized DefaultHttpClient createHttpClient() {
		    // Each call builds a fresh client with its own connection manager, which closeQuietly
		    // shuts down after the attempt. Connecting and reading time out after 20 seconds,
		    // getting a pooled connection waits at most 1 second, redirects are followed, and http
		    // and https use ports 80 and 443.
		    HttpParams httpParams = new BasicHttpParams();  
		      
		    // 设置连接管理器的超时
		    ConnManagerParams.setTimeout(httpParams, 1000);  
		    
		    // 默认的客户端参数
		    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);  
		    HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		    HttpProtocolParams.setUseExpectContinue(httpParams, true);  
		    HttpProtocolParams.setUserAgent(httpParams, "com.example.download");  
		    HttpClientParams.setRedirecting(httpParams, true);//设置是否跟随重定向
		    
		    HttpConnectionParams.setStaleCheckingEnabled(httpParams, false); 
		    // 设置 socket 的缓冲大小
		    HttpConnectionParams.setSocketBufferSize(httpParams, bufferSize);
		    // 连接超时
	        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
	        // 请求超时
	        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

			//注册schema链接机制 
		    SchemeRegistry schemeRegistry = new SchemeRegistry();  
		    
		    // http scheme 
		    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
		    // https scheme 
		    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); 
		    
		    ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		    DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, httpParams);
		    
		    return httpClient;
		}

	}
	
	/**
	 * 用于断点续传写入的文件
	 */
	final class PartialFile extends RandomAccessFile {
		/**
		 * Kept alongside the open handle so the write loop can check whether the path still exists
		 * on disk.
		 */
		private File file;
		
		public PartialFile(File file) throws FileNotFoundException {
			// Mode "rw" creates the file when it is missing and keeps existing bytes, which is
			// what lets a transfer resume.
			super(file, "rw");
			this.file = file;
		}

		
		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			super.write(buffer, offset, count);
		}
		
		/**
		 * 目标文件是否存在
		 * @return
		 */
		public boolean targetExists() {
			// Checks the path on disk, not the open handle, so it returns false as soon as the
			// file has been deleted.
			return file.exists();
		}
		
		/**
		 * 所属文件
		 * @return
		 */
		public File getFile() {
			return file;
		}
	}
	

}
