/*
 * Abstract work unit run by Task: doWork computes the result on a pool thread, and the empty hooks
 * let subclasses react to start, completion and messages.
 */
package com.norvania.dianjinweb.core;

/**
 * 任务的工作内容, 由{@link Task}在后台线程中执行
 */
public abstract class BaseTask {

    public abstract Object doWork(Object... args);

    /**
     * 任务开始, 在提交任务的线程中回调
     */
    public void onStart(String key) {
    }

    /**
     * 任务完成, 在后台线程中回调
     */
    public void onComplete(Object result, Task task) {
    }

    /**
     * 运行中收到的消息
     */
    public void onMessage(Object msgObj) {
    }
}
