/*
 * Runs DownloadTask runnables on two fixed threads, with an unbounded deque as the wait queue.
 * beforeExecute starts each task and records it in activeTasks. afterExecute finishes it, drops
 * it, and asks the owning DownloadService to shut down once nothing is running or queued.
 * Cancellation works on a snapshot of queued plus running tasks, stopping each match and removing
 * it from both collections. Every runnable submitted must be a DownloadTask, because the hooks and
 * cancel paths cast without checking.
 */
package com.taldaro.downloader;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadExecutor extends ThreadPoolExecutor {

    private static final long KEEP_ALIVE_MILLIS = 7200000L; // two hours in millisec
    private static final int POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 2;

    /**
     * Holds only tasks between beforeExecute and afterExecute; getQueue() holds the ones not yet
     * started.
     */
    private LinkedBlockingDeque<Runnable> activeTasks = new LinkedBlockingDeque<Runnable>();
    private DownloadService service;

    public DownloadExecutor(DownloadService service) {
        super(POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_MILLIS, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
        this.service = service;
    }

    private void removeTask(DownloadTask task) {
        // Marking the task STOPPED first makes a running task's copy and retry loops exit, while
        // removing it from the queue keeps a waiting task from ever being run.
        task.stopTask();
        this.getQueue().remove(task);
        activeTasks.remove(task);
    }

    /**
     * Copies into a fresh deque so removeTask can change the queue and activeTasks while the
     * caller iterates.
     */
    private LinkedBlockingDeque<Runnable> snapshotTasks() {
        LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<Runnable>();
        tasks.addAll(this.getQueue());
        tasks.addAll(activeTasks);
        return tasks;
    }

    /**
     * Matches on getId, the item's bookIdHash, and stops only the first match; an unknown id
     * changes nothing.
     */
    public void cancelById(int id){
        Iterator<Runnable> tasks = snapshotTasks().iterator();
        while (tasks != null && tasks.hasNext()) {
            DownloadTask task = (DownloadTask) tasks.next();
            if (task.getId() == id) {
                removeTask(task);
                break;
            }
        }
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        ((DownloadTask) runnable).finishTask();
        activeTasks.remove(runnable);
        if(service != null && activeTasks.size() == 0 && this.getQueue().size() == 0){
            service.shutdownSelf();
        }
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        ((DownloadTask) runnable).startTask();
        activeTasks.add(runnable);
    }

    public void cancelAll() {
        Iterator<Runnable> tasks = snapshotTasks().iterator();
        while (tasks != null && tasks.hasNext()) {
            DownloadTask task = (DownloadTask) tasks.next();
            removeTask(task);
        }
    }
}
