/*
 * Keeps created tasks in a map by key until they finish. All tasks share one cached thread pool,
 * which starts threads as needed and reuses idle ones.
 */
package com.norvania.dianjinweb.core;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按key管理已创建、尚未完成的任务
 */
public class TaskManager {
    private static TaskManager instance;

    private final HashMap<String, Task> tasks = new HashMap<String, Task>();

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public synchronized Task createTask(String key, BaseTask work, TaskExecutor executor, Object... args) {
        Task task = new Task(key, work, executor, pool, args);
        // A duplicate key replaces the earlier task in the map. That task still runs, but its
        // finishTask call then leaves the newer one in place.
        tasks.put(key, task);
        return task;
    }

    public synchronized Task findTask(String key) {
        return tasks.get(key);
    }

    public synchronized void removeTask(String key) {
        tasks.remove(key);
    }

    synchronized void finishTask(String key, Task task) {
        if (tasks.get(key) == task) {
            tasks.remove(key);
        }
    }
}
