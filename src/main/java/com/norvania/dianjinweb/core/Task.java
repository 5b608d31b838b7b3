/*
 * Runs a BaseTask once on a shared pool. start calls onStart on the caller's thread and queues the
 * task. run executes doWork, removes the task from TaskManager, then calls onComplete. The worker
 * thread is recorded under the task's lock, so cancel can interrupt it before, during or after the
 * work.
 */
package com.norvania.dianjinweb.core;

import java.util.concurrent.ExecutorService;

/**
 * 运行中的任务: 在线程池中执行{@link BaseTask#doWork}, 完成后回调onComplete
 */
public class Task implements Runnable {
    private final BaseTask work;
    private final TaskExecutor executor;
    private final Object[] args;
    private final ExecutorService pool;
    private String name;
    private Thread worker;
    private boolean cancelled;

    Task(String name, BaseTask work, TaskExecutor executor, ExecutorService pool, Object... args) {
        this.name = name;
        this.work = work;
        this.executor = executor;
        this.pool = pool;
        this.args = args;
    }

    public void start(String key) {
        name = key;
        work.onStart(key);
        pool.execute(this);
    }

    @Override
    public void run() {
        Object result = null;
        synchronized (this) {
            worker = Thread.currentThread();
            // A cancel that arrived before the pool started the task interrupts the thread at
            // once, so doWork sees the interrupt from its start.
            if (cancelled) {
                worker.interrupt();
            }
        }
        try {
            result = work.doWork(args);
        } catch (Throwable e) {
            SdkLog.error(this, e);
        }
        synchronized (this) {
            worker = null;
            // Clearing the interrupt flag stops a cancel from carrying over to the next task this
            // pooled thread runs.
            Thread.interrupted();
        }
        // Because finishTask checks identity, a newer task under the same key is not removed.
        TaskManager.getInstance().finishTask(name, this);
        // 等待提交任务的队列把本任务记入运行列表后再完成
        synchronized (executor) {
            work.onComplete(result, this);
        }
    }

    /**
     * 中断任务的线程, 尚未开始的任务开始时即被中断
     */
    public synchronized void cancel() {
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    public void sendMessage(Object msgObj) {
        work.onMessage(msgObj);
    }

    public Object getTag() {
        return work;
    }

    public String getName() {
        return name;
    }
}
