/*
 * Runs folder-size counting on one daemon thread fed by a shared deque. addTask pushes to the
 * front and the worker takes from the front, so the newest request is handled first. Each finished
 * count is posted to the JavaFX thread to set the FileItem's size. startCounting must be called
 * once before any queued task is processed, and clear drops only pending tasks, not the one
 * already running.
 */
package com.gardatra.utils;

import com.gardatra.entity.FileItem;
import com.gardatra.view.disk.CountFolderSizeTask;
import com.gardatra.view.disk.FolderInfoCache;

import java.util.concurrent.LinkedBlockingDeque;

import javafx.application.Platform;

/**
 * 文件夹大小统计队列：列表中可见的文件夹加入队列，后台线程逐个统计，结果在JavaFX线程写回FileItem的size。
 * 同一文件夹（drive_id+file_id）在队列中只保留一个任务；后加入的先统计，便于优先处理当前可见的文件夹。
 */
public class CountFolderSizeUtils {
    private static final LinkedBlockingDeque<CountFolderSizeTask> QUEUE = new LinkedBlockingDeque<>();
    private static Thread worker;

    /**
     * 启动后台统计线程（只启动一次）
     */
    public static synchronized void startCounting() {
        if (worker != null) {
            return;
        }
        worker = new Thread(() -> {
            while (true) {
                try {
                    CountFolderSizeTask task = QUEUE.takeFirst();
                    // Runs the task on this worker thread before its result is read.
                    task.run();
                    FolderInfoCache info = task.get();
                    if (info != null && info.hasSize()) {
                        FileItem item = task.getFileItem();
                        // The size is written on the FX thread because FileItem backs the visible
                        // list.
                        Platform.runLater(() -> item.setSize(info.getSize()));
                    }
                } catch (InterruptedException e) {
                    // Interruption ends the loop, but worker stays non-null, so a later
                    // startCounting call will not start a new thread.
                    return;
                } catch (Exception e) {
                    LogUtils.error(e);
                }
            }
        }, "CountFolderSize");
        worker.setDaemon(true);
        worker.start();
    }

    public static void addTask(FileItem fileItem) {
        CountFolderSizeTask task = new CountFolderSizeTask(fileItem);
        // 相同文件夹的旧任务移除后放到队首
        QUEUE.remove(task);
        QUEUE.offerFirst(task);
    }

    /**
     * 清空尚未开始的统计任务（列表切换时调用）
     */
    public static void clear() {
        QUEUE.clear();
    }
}
