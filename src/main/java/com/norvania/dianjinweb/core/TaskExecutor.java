/*
 * Receives tasks that are running; Task.run locks on the executor before calling onComplete.
 */
package com.norvania.dianjinweb.core;

/**
 * 执行任务的队列
 */
public interface TaskExecutor {
    void addRunningTask(Task task);
}
