/*
 * Manages download tasks shown in a JavaFX table. addTask saves a NEW record and appends it to the
 * table, and the loop started by startDownload turns NEW rows into RUNNING ones, submitting a
 * DownloadThread for each to a shared pool. All state is static and shared: the table, the pool,
 * the concurrency cap and a pause flag that the loop reads. initPool must run first, because every
 * other method uses the table or the pool it sets. pause, clearItem and clearAll reach each row's
 * DownloadThread through the record in order to stop it.
 */
package com.gardatra.download;

import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.TaskStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableView;

public class DownloadManager {

    /**
     * Stays null until initPool runs. If startDownload's loop starts before then, its first
     * getActiveCount call throws and the loop ends.
     */
    public static ThreadPoolExecutor downloadPool = null;
    public static TableView<DownloadRecord> downloadRecordTableView;
    /**
     * Compared against the pool's active count on each tick. The pool has five threads, so a value
     * above five does not allow more than five downloads at once.
     */
    public static int maxDownloadingNum = 3;
    /**
     * While this is true, startDownload's loop submits nothing. addTask and resume clear it.
     */
    public static boolean pauseDownload = false;


    /**
     * The table is rebound on every call, but the pool and the cap read from the
     * "default_download_thread" setting (default "3") are set only on the first call. The pool is
     * assigned before parseInt, so a non-numeric setting throws with the pool already in place.
     */
    public static void initPool(TableView<DownloadRecord> tableView) {
        DownloadManager.downloadRecordTableView = tableView;
        if (null == downloadPool) {
            downloadPool = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
            maxDownloadingNum = Integer.parseInt(DatabaseHelper.getInstance().getSetting("default_download_thread", "3"));
        }
    }

    /**
     * Takes effect on the loop's next 500 ms tick. Lowering it does not stop tasks that are
     * already running.
     */
    public static void changeMaxDownloadingNum(int newSize) {
        maxDownloadingNum = newSize;
    }

    public static void clearFinish() {
        // Runs on the FX thread because the iterator removes rows from the table's observable
        // list. Any exception is swallowed.
        Platform.runLater(() -> {
                    try {
                        if (!downloadRecordTableView.getItems().isEmpty()) {
                            Iterator<DownloadRecord> it = downloadRecordTableView.getItems().iterator();
                            while (it.hasNext()) {
                                DownloadRecord downloadRecord = it.next();
                                // Only FINISHED rows leave the table; their database rows are
                                // kept.
                                if (downloadRecord.getStatus() == TaskStatus.FINISHED.getStatus()) {
                                    it.remove();
                                }
                            }
                        }
                    }catch (Exception e){}
                }
                );
    }

    public static void clearItem(DownloadRecord downloadRecord, boolean deleteFile) {
        // Runs in the background because DownloadThread.stop blocks until that task's call() has
        // ended.
        CompletableFuture.runAsync(() -> {
                    if (downloadRecord.getDownloadThread() != null) {
                        try {
                            downloadRecord.getDownloadThread().stop();
                            downloadRecord.setDownloadThread(null);
                        } catch (Exception e) {
                        }
                        // The file is deleted only when a DownloadThread is attached. A row that
                        // never started, or that pause has detached, keeps its file.
                        if (deleteFile) {
                            downloadRecord.deleteFile();
                        }
                    }
                    try {
                        // Table removal is queued to the FX thread while the DAO delete runs here,
                        // so the two can complete in either order.
                        Platform.runLater(() -> downloadRecordTableView.getItems().remove(downloadRecord));
                        DatabaseHelper.getInstance().downloadRecordDao.delete(downloadRecord);
                    }catch (Exception e){}
                }
                );
    }

    public static void clearAll(boolean deleteFile) {
        CompletableFuture.runAsync(() -> {
                    if (!downloadRecordTableView.getItems().isEmpty()) {
                        // Loops over a copy, so the live list can be cleared afterwards without
                        // affecting the iteration.
                        for (DownloadRecord downloadRecord : new ArrayList<>(downloadRecordTableView.getItems())) {
                            if (downloadRecord.getDownloadThread() != null) {
                                try {
                                    downloadRecord.getDownloadThread().stop();
                                    downloadRecord.setDownloadThread(null);
                                } catch (Exception e) {
                                }
                                if (deleteFile) {
                                    downloadRecord.deleteFile();
                                }
                            }
                            try {
                                DatabaseHelper.getInstance().downloadRecordDao.delete(downloadRecord);
                            }catch (Exception e){}
                        }
                        // Cleared after the loop, on the FX thread that adds the rows.
                        Platform.runLater(() -> downloadRecordTableView.getItems().clear());
                    }
                }
                );
    }

    /**
     * Only clears the flag. Rows that pause marked STOPPED are not reset to NEW, so the
     * startDownload loop does not pick them up again.
     */
    public static void resume() {
        pauseDownload = false;
    }

    /**
     * The flag is set on the caller's thread, so the polling loop stops submitting at once. Then,
     * in the background, each row's thread is stopped and detached, its speed is zeroed, and every
     * row that is not FINISHED becomes STOPPED.
     */
    public static void pause() {
        pauseDownload = true;
        CompletableFuture.runAsync(() -> {
                    if (!downloadRecordTableView.getItems().isEmpty()) {
                        for (DownloadRecord downloadRecord : new ArrayList<>(downloadRecordTableView.getItems())) {
                            if (downloadRecord.getDownloadThread() != null) {
                                downloadRecord.getDownloadThread().stop();
                                downloadRecord.setDownloadThread(null);
                            }
                            downloadRecord.setSpeedPro(0L);
                            if (downloadRecord.getStatus() != TaskStatus.FINISHED.getStatus()) {
                                downloadRecord.setStatus(TaskStatus.STOPPED.getStatus());
                            }
                        }
                    }
                }
                );
    }

    /**
     * Starts a background loop that never ends on its own. On each 500 ms tick, if the pool has
     * fewer than maxDownloadingNum active threads and downloads are not paused, it submits the
     * first NEW row in table order. At most one task therefore starts per tick: with a cap of 3,
     * one active task and three NEW rows, it takes about two ticks to fill the cap. Any exception
     * prints a stack trace and ends the loop.
     */
    public static void startDownload() {
        CompletableFuture.runAsync(() -> {
                    try {
                        for (; ; ) {
                            if (downloadPool.getActiveCount() < maxDownloadingNum && !pauseDownload) {
                                for (DownloadRecord downloadRecord : new ArrayList<>(downloadRecordTableView.getItems())) {
                                    if (downloadRecord.getStatus() == TaskStatus.NEW.getStatus()) {
                                        // The row is set to RUNNING before it is submitted, so the
                                        // next tick's scan skips it.
                                        downloadRecord.setStatus(TaskStatus.RUNNING.getStatus());
                                        DownloadThread downloadThread = new DownloadThread(downloadRecord);
                                        downloadPool.submit(downloadThread);
                                        // Stored on the record so that pause and the clear methods
                                        // can stop it later.
                                        downloadRecord.setDownloadThread(downloadThread);
                                        break;
                                    }
                                }
                            }
                            Thread.sleep(500);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                );
    }

    //关闭线程池
    public static void shutdown() {
        // Clearing the queue drops tasks that are waiting. shutdown, unlike shutdownNow, lets
        // tasks that are already running finish.
        if (downloadPool == null) {
            return;
        }
        try {
            downloadPool.getQueue().clear();
            downloadPool.shutdown();
        }catch (Exception e){}
    }

    public static void addTask(FileItem fileItem, String saveDir) {
        // Adding a task also cancels a pause. A failed database create is swallowed, and the row
        // is still added to the table.
        pauseDownload = false;
        DownloadRecord downloadRecord = new DownloadRecord();
        downloadRecord.setDriver_id(fileItem.getDrive_id());
        downloadRecord.setFile_id(fileItem.getFile_id());
        downloadRecord.setName(fileItem.getName());
        downloadRecord.setSize(fileItem.getSize());
        downloadRecord.setProgress(0d);
        downloadRecord.setFile_path(saveDir);
        downloadRecord.setStart_time(System.currentTimeMillis());
        downloadRecord.setEnd_time(System.currentTimeMillis());
        downloadRecord.setStatus(TaskStatus.NEW.getStatus());
        try {
            DatabaseHelper.getInstance().downloadRecordDao.create(downloadRecord);
        }catch (Exception e){}
        downloadRecordTableView.getItems().add(downloadRecord);
    }

}
