/*
 * Runs the subclass's doWork as tasks obtained from TaskManager, keeping at most maxConcurrent of
 * them in runningTasks and parking the rest in pendingTasks. startTask either starts a task and
 * records it, or, when the running count has reached the limit, appends a QueuedTask to the
 * pending list and calls onTaskRejected. When a task finishes, QueuedTask.onComplete frees its
 * slot and posts a completion message so onResult and any retry run on the handler's thread. It
 * then calls drainPending to restart or reschedule the head of the pending list. Delayed tasks are
 * Runnables posted on the same handler that re-enter startTask when they fire.
 */
package com.norvania.dianjinweb.core;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 异步的任务队列。 继承此类的任务会自动被排队处理。
 * 
 */
public abstract class AsyncTaskQueue implements TaskExecutor {
	/**
	 * Moves work onto the handler's thread: MSG_DISPATCH carries the array given to
	 * dispatchMessage, and MSG_COMPLETE carries the finished QueuedTask.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_DISPATCH) {
				onDispatch((Object[]) msg.obj);
			} else if (msg.what == MSG_COMPLETE) {
				QueuedTask queueTask = (QueuedTask) msg.obj;
				if (queueTask.isSucceeded()) {
					onResult(queueTask.getResult(), queueTask.getKey());
				}
				// The retry is scheduled after onResult, so a task created by a DelayedTask
				// reports its result before its next attempt is posted.
				if (queueTask.delayed != null) {
					queueTask.delayed.retry();
				}
			}
		}
	}

	/**
	 * When it fires, it submits its key and args through enqueueDelayed. The resulting QueuedTask
	 * keeps a reference back to it, so completion can call retry.
	 */
	class DelayedTask implements Runnable {
		private String key;
		private Object[] args;
		private int delay;
		private int attempts;
		private int maxAttempts;
		private boolean paused;
		private boolean cancelled;

		public DelayedTask(String key, Object... args) {
			this.key = key;
			this.args = args;
		}

		public void setDelay(int delay) {
			this.delay = delay;
		}

		public void cancel() {
			// Setting the flag first makes any later retry() return without reposting;
			// removeDelayedTask also drops the queued handler callback and the delayedTasks entry.
			cancelled = true;
			removeDelayedTask(this);
		}

		public void run() {
			enqueueDelayed(key, this, args);
		}

		/**
		 * attempts starts at 0. With maxAttempts 3, the first two completions repost after delay
		 * ms (1<3, 2<3) and the third removes the task (3<3 is false). With maxAttempts left at 0,
		 * the first completion removes it.
		 */
		public void retry() {
			if (paused || cancelled) {
				return;
			}
			attempts++;
			if (attempts < maxAttempts) {
				handler.postDelayed(this, delay);
			} else {
				removeDelayedTask(this);
			}
		}
	}

	/**
	 * Acts both as the callback handed to TaskManager.createTask and as the pending-list entry
	 * that keeps the key, blocking flag, args and owning DelayedTask needed to resubmit it.
	 */
	class QueuedTask extends BaseTask {

		private boolean succeeded = true;
		private Object result;
		private boolean blocking;
		private DelayedTask delayed;
		private Object[] args;
		private String key;

		public boolean isSucceeded() {
			return succeeded;
		}

		public Object getResult() {
			return result;
		}

		public String getKey() {
			return key;
		}

		public Object[] getArgs() {
			return args;
		}

		@Override
		public Object doWork(Object... args) {
			// Delegates to the enclosing queue, so a subclass implements the work once for every
			// task.
			return AsyncTaskQueue.this.doWork(args);
		}

		@Override
		public void onStart(String key) {
			super.onStart(key);
			onTaskStart(key);
		}

		/**
		 * Order matters: removing the task from runningTasks before drainPending frees the slot
		 * that startTask's size check needs to admit the next pending task.
		 */
		@Override
		public void onComplete(Object result, Task task) {
			this.result = result;
			synchronized (runningLock) {
				runningTasks.remove(task);
			}
			Message message = handler.obtainMessage();
			message.what = MSG_COMPLETE;
			message.obj = this;
			message.sendToTarget();
			drainPending(this);
		}

	}

	private final int MSG_DISPATCH = 1;

	private final int MSG_COMPLETE = 2;

	// 运行中的任务
	private ConcurrentLinkedQueue<Task> runningTasks;
	// 队列中的任务
	private LinkedList<QueuedTask> pendingTasks;

	/**
	 * Upper bound on runningTasks.size() checked in startTask; the no-argument constructor passes
	 * Integer.MAX_VALUE, so nothing is ever queued.
	 */
	private int maxConcurrent;

	/**
	 * When false, a submission to a full queue is dropped with only onTaskRejected, and
	 * drainPending calls onOverflow after each completion instead of dequeuing.
	 */
	private boolean queueWhenFull = true;

	/**
	 * 定时器
	 */
	private Handler handler;

	private String waitingLock = "";

	private String delayLock = "";

	private String runningLock = "";

	private ConcurrentLinkedQueue<DelayedTask> delayedTasks;

	public AsyncTaskQueue() {
		this(Integer.MAX_VALUE);
	}

	public AsyncTaskQueue(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
		// Concatenation builds a new String object here, so each queue instance gets its own
		// monitors for the pending, delayed and running collections.
		this.waitingLock = String.valueOf(this.hashCode()) + "WAITING";
		this.delayLock = String.valueOf(this.hashCode()) + "_POST";
		this.runningLock = String.valueOf(this.hashCode()) + "_RUNNING";
		// Handler() binds to the looper of the thread that constructs the queue, so onResult,
		// onDispatch and delayed runs execute on that thread.
		handler = new MessageHandler();
		runningTasks = new ConcurrentLinkedQueue<Task>();
		pendingTasks = new LinkedList<QueuedTask>();
		delayedTasks = new ConcurrentLinkedQueue<DelayedTask>();
	}

	/**
	 * @param maxConcurrent
	 *            the maxConcurrent to set
	 */
	public synchronized void setMaxConcurrent(int maxConcurrent) {
		// The limit changes only while nothing runs. A zero or negative value, or any running
		// task, leaves it unchanged.
		if (maxConcurrent <= 0 || runningTasks.size() != 0) {
			return;
		}
		this.maxConcurrent = maxConcurrent;
	}

	/**
	 * 此{@link AsyncTaskQueue}中是否有指定队列的任务（包括运行中和等待中的）
	 * 
	 * @param key
	 *            队列key
	 * 
	 * @return 如果有指定队列的任务，返回true；否则false
	 */
	public synchronized boolean hasTask(String key) {
		// 在运行队列中
		if (findRunningTask(key) != null) {
			return true;
		}
		// 还在排队队列中
		if (TaskManager.getInstance().findTask(key) != null) {
			return true;
		}
		if (findDelayedTask(key) != null) {
			return true;
		}
		if (isWaiting(key)) {
			return true;
		}
		return false;
	}

	/**
	 * 发送消息给任务
	 * 
	 * @param key
	 *            任务key
	 * @param msgObj
	 *            消息内容
	 * 
	 * @return true表示发送成功
	 */
	public synchronized boolean deliverToTask(String key, Object msgObj) {
		// Only running tasks can receive messages; a key that is pending or delayed returns false.
		Task t = findRunningTask(key);
		if (t != null) {
			t.sendMessage(msgObj);
			return true;
		}
		return false;
	}

	public boolean isWaiting(String key) {
		synchronized (waitingLock) {
			// A null key is never found, and entries without a key are skipped.
			if (key != null) { // 在排队队列中查找
				for (QueuedTask queuedTask : pendingTasks) {
					if (queuedTask.getKey() != null && queuedTask.getKey().equals(key)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * 在等待队列中的位置, 从0开始; 不在队列中时返回-1
	 */
	public int getQueuePosition(String key) {
		// Uses TextUtils.equals, so the search is null-tolerant; with pending keys [a, b, c],
		// asking for "c" returns 2.
		synchronized (waitingLock) {
			for (int i = 0; i < pendingTasks.size(); i++) {
				if (TextUtils.equals(pendingTasks.get(i).getKey(), key)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * With blocking false, a key that is already running or already known to TaskManager is not
	 * started again. Either way the key is returned, generated if null.
	 */
	public String enqueueWithFlag(String key, boolean blocking, Object... args) {
		return startTask(key, blocking, null, args);
	}

	/**
	 * 提交任务加入异步队列，key为null时自动生成key。
	 * 
	 * @param key
	 *            任务key
	 * 
	 * @param args
	 *            任务参数
	 */
	public String enqueue(String key, Object... args) {
		return enqueueWithFlag(key, true, args);
	}

	public String startNewTask() {
		return enqueueWithFlag(null, true);
	}

	private void addDelayedTask(DelayedTask task) {
		synchronized (delayLock) {
			delayedTasks.add(task);
		}
	}

	private void removeDelayedTask(DelayedTask task) {
		synchronized (delayLock) {
			handler.removeCallbacks(task);
			delayedTasks.remove(task);
		}
	}

	/**
	 * cancel() removes each task from this same ConcurrentLinkedQueue while iterating; its weakly
	 * consistent iterator allows that, and delayLock is re-entered.
	 */
	private void cancelDelayedTasks() {
		synchronized (delayLock) {
			for (DelayedTask task : delayedTasks) {
				task.cancel();
			}
		}
	}

	private DelayedTask findDelayedTask(String key) {
		synchronized (delayLock) {
			for (DelayedTask task : delayedTasks) {
				if (task.key.equals(key)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * The delay is in milliseconds and is kept on the task, so retry() reposts with the same
	 * interval.
	 */
	public void postDelayedTask(int delay, String key, Object... args) {
		DelayedTask task = new DelayedTask(key, args);
		task.setDelay(delay);
		handler.postDelayed(task, delay);
		addDelayedTask(task);
	}

	/**
	 * The varargs array is passed unchanged to onDispatch on the handler's thread.
	 */
	public final void dispatchMessage(Object... obj) {
		Message msg = handler.obtainMessage();
		msg.what = MSG_DISPATCH;
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * 当输入的key的任务在运行的时候，取消它
	 * 
	 * @param keys
	 *            队列key，可以是key集合
	 */
	public void cancelTasks(String... keys) {
		// Only running and delayed work for each key is cancelled; pending entries stay queued, so
		// removePending is needed for those.
		synchronized (runningLock) {
			for (String key : keys) {
				Task t = findRunningTask(key);
				if (t != null) {
					t.cancel();
				}
				DelayedTask delay = findDelayedTask(key);
				if (delay != null) {
					delay.cancel();
				}
			}
		}
	}

	/*
	 * 取消所有正在运行的任务和延时任务，不需要进行等待队列查找和删除操作
	 */
	public void cancelAll() {
		// Pending entries are left in place; clearPending removes them.
		synchronized (runningLock) {
			for (Task task : runningTasks) {
				task.cancel();
			}
		}
		cancelDelayedTasks();
	}

	/**
	 * 从等待中删除
	 * 
	 * @param key
	 *            队列key
	 */
	public void removePending(String key) {
		synchronized (waitingLock) {
			for (QueuedTask task : pendingTasks) {
				// Returning right after the removal removes only the first match and stops the
				// for-each before it steps over the modified LinkedList.
				if (task.key.equals(key)) {
					TaskManager.getInstance().removeTask(task.getKey());
					pendingTasks.remove(task);
					return;
				}
			}
		}
	}

	public void clearPending() {
		synchronized (waitingLock) {
			// Each pending key is removed from TaskManager before the list is cleared.
			for (QueuedTask task : pendingTasks) {
				TaskManager.getInstance().removeTask(task.getKey());
			}
			pendingTasks.clear();
		}
	}

	/**
	 * 任务引入时，预处理函数
	 */
	public void onPrepare() {
	}

	/**
	 * 任务模型抽象，具体子类实现
	 */
	public abstract Object doWork(Object... args);

	/**
	 * 任务开始通知
	 * 
	 * @param key
	 *            任务key
	 */
	public void onTaskStart(String key) {

	}

	/**
	 * 任务被拒通知
	 * 
	 * @param key
	 *            任务key
	 * 
	 * @param args
	 *            此任务的参数
	 */
	public void onTaskRejected(String key, Object... args) {
	}

	/**
	 * 排队任务出队通知
	 * 
	 * @param key
	 *            任务key
	 * @param args
	 *            任务参数
	 */
	public void onTaskDequeued(String key, Object... args) {
	}

	/**
	 * 溢出通知
	 * 
	 * @param args
	 *            此任务的参数
	 */
	public synchronized void onOverflow(Object... args) {
	}

	/**
	 * 消息分发
	 * 
	 * @param msgObj
	 *            消息参数
	 */
	public void onDispatch(Object... msgObj) {
	}

	/**
	 * 任务结果返回
	 */
	public void onResult(Object result, String key) {

	}

	@Override
	public synchronized void addRunningTask(Task task) {
		runningTasks.add(task);
	}

	private String enqueueDelayed(String key, DelayedTask task,
			Object... args) {
		return startTask(key, true, task, args);
	}

	/**
	 * Entry point for every submission, including drained and delayed ones, so onPrepare runs each
	 * time.
	 */
	private synchronized String startTask(String key, boolean blocking,
			DelayedTask delay, Object... args) {
		onPrepare();
		QueuedTask queuedTask = new QueuedTask();
		if (key == null) {
			// A null key is replaced by the new QueuedTask's hash code, which is also the value
			// returned to the caller.
			key = String.valueOf(queuedTask.hashCode());
		}
		queuedTask.delayed = delay;
		queuedTask.blocking = blocking;
		queuedTask.key = key;
		try {
			// 正在运行的任务没有超过最大并发数，继续添加到运行中
			if (runningTasks.size() < maxConcurrent) {
				if (blocking) {
					Task t = TaskManager.getInstance().createTask(key, queuedTask, this, args);
					// A null from createTask is treated as a refusal and reported through
					// onTaskRejected.
					if (t != null) {
						t.start(key);
						runningTasks.add(t);
					} else {
						onTaskRejected(key, args);
					}
				} else {
					Task running = findRunningTask(key);
					if (running != null)
						return key;
					if (TaskManager.getInstance().findTask(key) != null)
						return key;
					Task t = TaskManager.getInstance().createTask(key, queuedTask, this, args);
					if (t != null) {
						t.start(key);
						runningTasks.add(t);
					} else {
						onTaskRejected(key, args);
					}
				}
			} else {
				// 超过最大并发数，允许排队时加入等待队列
				if (queueWhenFull) {
					// Args are stored only on pending entries, because drainPending resubmits with
					// them.
					queuedTask.args = args;
					synchronized (waitingLock) {
						pendingTasks.add(queuedTask);
					}
				}
				// Called even when the task was queued, so a subclass sees a rejection first and
				// an onTaskDequeued later when the entry leaves the list.
				onTaskRejected(key, args);
			}
		} catch (Exception e) {
			// Exceptions are logged and the key is still returned.
			SdkLog.error(this, e);
		}
		return key;
	}

	private Task findRunningTask(String key) {
		// Matches on the task's name string against the key.
		synchronized (runningTasks) {
			for (Task t : runningTasks) {
				if (t.getTag() != null
						&& TextUtils.equals(t.getName().toString(), key)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * 任务调度
	 */
	private String scheduleDelayed(DelayedTask t) {
		// Reposts the owning DelayedTask instead of starting work now; when it fires, run()
		// submits through enqueueDelayed.
		handler.postDelayed(t, t.delay);
		return t.key;
	}

	/**
	 * 进行任务排队，当任务执行完毕后，触发新任务
	 * 
	 * @param executedQueuedTask
	 *            执行完毕的任务
	 */
	private void drainPending(QueuedTask executedQueuedTask) {
		// Each completion dequeues at most one entry, first in first out. With pending [a, b],
		// finishing any task starts a immediately, or reposts its DelayedTask after its delay; b
		// waits for the next completion.
		synchronized (waitingLock) {
			// 等待队列中还有排队的,和允许排队的时候，进行排队处理
			if (pendingTasks.size() > 0 && queueWhenFull) {
				QueuedTask t = pendingTasks.remove(0);
				if (t.delayed == null){
					startTask(t.key,t.blocking,t.delayed,t.args);
				}else{
					scheduleDelayed(t.delayed);
				}
				onTaskDequeued(t.key, t.args);
			}
			// 队列回调
			if (!queueWhenFull) {
				onOverflow(executedQueuedTask.getArgs());
			}
		}
	}
}
