/*
 * Runs the upload queue through static state: a table of UploadRecord rows, a fixed thread pool
 * and a pause flag. uploadFile and uploadFolder add rows in NEW status; a polling thread started
 * by initPool moves NEW rows to RUNNING and submits an UploadThread for each, up to
 * maxUploadingNum at once. pause, clearItem and clearAll stop the threads stored on rows, and
 * changeUser reloads the current user's unfinished rows from the database. Table changes go
 * through Platform.runLater because most methods work on threads of their own. initPool must run
 * before methods that read the table.
 */
package com.gardatra.view.transfer;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.entity.TaskStatus;
import com.gardatra.entity.UploadRecord;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.SpeedSession;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SuccessCallback;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableView;

import static com.gardatra.view.BaseViewModel.MsgCenter;
import static com.gardatra.view.BaseViewModel.getSetting;
import static com.gardatra.view.BaseViewModel.pan115Api;
import static com.gardatra.view.BaseViewModel.uploadRecordDao;
import static com.gardatra.view.BaseViewModel.userRecord;

public class UploadManager {

    public static SpeedSession GlobalUploadSpeedSession = new SpeedSession(1000);

    /**
     * Null until the first initPool call; shutdown returns early while it is null.
     */
    public static ThreadPoolExecutor uploadPool = null;
    public static TableView<UploadRecord> uploadRecordTableView;

    public static int maxUploadingNum = 3;//最大同时上传任务数量
    /**
     * Checked by the polling loop before each submission; pause sets it, while resume and every
     * uploadFile call clear it.
     */
    public static boolean pauseUpload = false;

    /**
     * Stores the table on every call but builds the pool and reads the thread-count setting only
     * once; a non-numeric setting makes parseInt throw NumberFormatException.
     */
    public static void initPool(TableView<UploadRecord> uploadRecordTableView) {
        UploadManager.uploadRecordTableView = uploadRecordTableView;
        if (null == uploadPool) {
            // Five core and five max threads with an unbounded queue, so at most five uploads run
            // at once even when maxUploadingNum is higher; extra submissions wait in the queue.
            uploadPool = new ThreadPoolExecutor(5, 5, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            maxUploadingNum = Integer.parseInt(getSetting("default_upload_thread", "3"));
        }

        startUpload();
    }

    /**
     * Takes effect at the polling loop's next check; uploads already running are not stopped when
     * the limit drops.
     */
    public static void changeMaxUploadingNum(int maxUploadingNum) {
        UploadManager.maxUploadingNum = maxUploadingNum;
    }

    /**
     * Removes rows whose status equals FINISHED on the FX thread; their database rows are kept.
     */
    public static void clearFinish() {
        new Thread(() -> {
            try {
                Platform.runLater(() -> {
                    if (!uploadRecordTableView.getItems().isEmpty()) {
                        uploadRecordTableView.getItems().removeIf(uploadRecord -> uploadRecord.getStatus() == TaskStatus.FINISHED.getStatus());
                    }
                });
            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * Stops the row's upload thread if it has one, then removes the row from the table and deletes
     * it from the database; failures are ignored.
     */
    public static void clearItem(UploadRecord uploadRecord) {
        new Thread(() -> {
            if (uploadRecord.getUploadThread() != null) {
                try {
                    uploadRecord.getUploadThread().stop();
                    uploadRecord.setUploadThread(null);
                } catch (Exception e) {
                }
            }
            try {
                Platform.runLater(() -> {
                    uploadRecordTableView.getItems().remove(uploadRecord);
                });

                uploadRecordDao.delete(uploadRecord);
            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * Stops every row's upload thread, deletes the rows from the database only when deleteRecord
     * is true, then empties the table on the FX thread. The callback runs on this worker thread
     * after the clear has been queued, but possibly before it has run.
     */
    public static void clearAll(Boolean deleteRecord, SuccessCallback callback) {
        new Thread(() -> {
            try {
                if (!uploadRecordTableView.getItems().isEmpty()) {

                    // Iterates a copy, since the live list is changed on the FX thread.
                    for (UploadRecord uploadRecord : new ArrayList<>(uploadRecordTableView.getItems())) {
                        if (uploadRecord.getUploadThread() != null) {
                            try {
                                uploadRecord.getUploadThread().stop();
                                uploadRecord.setUploadThread(null);
                            } catch (Exception e) {
                            }
                        }
                        if (deleteRecord) {
                            try {
                                uploadRecordDao.delete(uploadRecord);
                            } catch (Exception e) {
                            }
                        }
                    }

                    Platform.runLater(() -> {
                        if (!uploadRecordTableView.getItems().isEmpty()) {
                            uploadRecordTableView.getItems().clear();
                        }
                    });
                }

                // Called even when the table was already empty.
                if (null != callback) callback.success(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * Only lifts the flag: rows that pause set to STOPPED stay STOPPED, and the polling loop
     * starts NEW rows only.
     */
    public static void resume() {
        pauseUpload = false;
    }

    public static void pause() {
        // Set before the worker thread starts, so the polling loop submits nothing more while
        // threads are being stopped.
        pauseUpload = true;

        new Thread(() -> {
            if (!uploadRecordTableView.getItems().isEmpty()) {
                for (UploadRecord uploadRecord : new ArrayList<>(uploadRecordTableView.getItems())) {
                    if (uploadRecord.getUploadThread() != null) {
                        uploadRecord.getUploadThread().stop();
                        uploadRecord.setUploadThread(null);
                    }
                    uploadRecord.setSpeed(0);

                    // Finished rows keep their status; every other row becomes STOPPED and is
                    // saved, so changeUser later reloads it as stopped.
                    if (uploadRecord.getStatus() != TaskStatus.FINISHED.getStatus()) {
                        uploadRecord.setStatus(TaskStatus.STOPPED.getStatus());
                        try {
                            uploadRecordDao.createOrUpdate(uploadRecord);
                        } catch (Exception e) {
                        }
                    }

                }
            }
        }).start();
    }

    /**
     * Polls every 500 ms without end; any exception, including an interrupt during the sleep, ends
     * the loop and stops scheduling.
     */
    public static void startUpload() {
        new Thread(() -> {
            try {
                while (true) {
                    // getActiveCount counts pool threads busy with tasks. Example: with a limit of
                    // 3 and 1 active, this tick submits one row and the next tick checks again, so
                    // free slots fill at most one per 500 ms.
                    if (uploadPool.getActiveCount() < maxUploadingNum && !pauseUpload) {
                        //从列表里面找新建状态的任务，修改为执行中状态并添加到线程池
                        for (UploadRecord uploadRecord : new ArrayList<>(uploadRecordTableView.getItems())) {
                            // Status becomes RUNNING before submission so the next scan does not
                            // pick the same row again.
                            if (uploadRecord.getStatus() == TaskStatus.NEW.getStatus()) {
                                uploadRecord.setStatus(TaskStatus.RUNNING.getStatus());

                                UploadThread uploadThread = new UploadThread(uploadRecord);
                                uploadPool.submit(uploadThread);

                                // Kept on the row so pause, clearItem and clearAll can stop it.
                                uploadRecord.setUploadThread(uploadThread);

                                // Only one row starts per tick, so the active count is rechecked
                                // before the next.
                                break;
                            }
                        }

                    }

                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Drops queued uploads that have not started; shutdown lets running ones finish and refuses
     * new submissions.
     */
    public static void shutdown() {
        if (uploadPool == null) {
            return;
        }
        try {
            uploadPool.getQueue().clear();
            uploadPool.shutdown();
        } catch (Exception e) {
        }
    }

    /**
     * Stops threads and clears the table without deleting database rows, then reloads rows in the
     * callback. Platform.runLater runs tasks in submission order, so the clear queued by clearAll
     * runs before the rows added by continueUploading.
     */
    public static void changeUser() {
        clearAll(false, (o) -> {
            continueUploading();
        });
    }

    /**
     * Loads the current user's rows in RUNNING, NEW, STOPPED or SHA1HASH status and adds them to
     * the table; rows that were in progress become NEW when the continue_upload setting is true,
     * otherwise STOPPED. The new statuses are set in memory only.
     */
    private static void continueUploading() {
        new Thread(() -> {
            try {
                int page = 1;
                boolean allLoad = false;
                String name = "";

                while (!allLoad) {
                    name = "";
                    QueryBuilder<UploadRecord, Integer> statementBuilder = uploadRecordDao.queryBuilder();
                    statementBuilder.where().eq("user_id", userRecord.getUser_id())
                            .and().in("status", TaskStatus.RUNNING.getStatus(), TaskStatus.NEW.getStatus(), TaskStatus.STOPPED.getStatus(), TaskStatus.SHA1HASH.getStatus());
                    statementBuilder.orderBy("id", true);
                    // Pages of 500 ordered by id: page 1 reads offset 0, page 2 offset 500.
                    // Reading stops at the first empty page.
                    statementBuilder.offset((page - 1) * 500L).limit(500L);
                    page++;

                    List<UploadRecord> recordList = uploadRecordDao.query(statementBuilder.prepare());
                    if (recordList == null || recordList.isEmpty()) {
                        allLoad = true;
                    }

                    // Read once per page; defaults to true when unset.
                    boolean continue_upload = "true".equalsIgnoreCase(getSetting("continue_upload", "true"));

                    for (UploadRecord record : recordList) {
                        // Re-applies the stored progress and sets the status text from the status
                        // as loaded, before the status itself may change below.
                        record.setProgress(record.getProgress());
                        record.setStatusPro((TaskStatus.getUploadTitle(record.getStatus())));

                        if (record.getStatus() == TaskStatus.NEW.getStatus() || record.getStatus() == TaskStatus.SHA1HASH.getStatus() || record.getStatus() == TaskStatus.RUNNING.getStatus()) {
                            if (continue_upload) {
                                name = record.getName();
                                // Becoming NEW lets the polling loop start the row again; its
                                // speed is reset to 0.
                                record.setStatus(TaskStatus.NEW.getStatus());
                                record.setSpeed(0);
                            } else {
                                record.setStatus(TaskStatus.STOPPED.getStatus());
                            }
                        } else if (record.getStatus() == TaskStatus.STOPPED.getStatus()) {
                            record.setStatus(TaskStatus.STOPPED.getStatus());
                        }

                        // record is a fresh variable on each pass, so each queued task adds its
                        // own row.
                        Platform.runLater(() -> {
                            uploadRecordTableView.getItems().add(record);
                        });
                    }

                    // name holds the last resumed row of this page; the count is the table size at
                    // this moment, which may not yet include rows still queued for adding.
                    if (continue_upload && !uploadRecordTableView.getItems().isEmpty() && StringUtils.isNotEmpty(name)) {
                        MsgCenter.publish("message", 200, "继续上传《" + name + "》等" + uploadRecordTableView.getItems().size() + "个任务！");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Walks every path that FileUtil.getAllFilesInFolder returns for the chosen folder on its own
     * thread, creating subfolders remotely and queuing each file with uploadFile. folderMap maps
     * each local folder created remotely to its remote id, and each path takes its parent id from
     * its nearest mapped ancestor.
     */
    public static void uploadFolder(String user_id, String drive_id, String parent_folder_id, File selectedDirectory, int encryption_mode) {
        new Thread(() -> {
            String pid = parent_folder_id;

            if ("true".equalsIgnoreCase(getSetting("show_tips", "true"))) {
                MsgCenter.publish("message", 200, "准备上传文件夹《" + selectedDirectory.getName() + "》...");
            }

            boolean createFolder = true;
            // With a parent id starting with this prefix, no folders are created, folderMap stays
            // empty and every file goes straight into parent_folder_id.
            if (pid.startsWith("album_-_")) {
                createFolder = false;
            }

            List<Path> allFiles = FileUtil.getAllFilesInFolder(selectedDirectory.getAbsolutePath());
            Map<String, String> folderMap = new HashMap<>();

            // The description is sent only when creating folders on disk type 1: mode 1 gives a
            // fixed marker, mode 2 a marker with user_id appended, and other modes an empty
            // string.
            String description = "";
            if (encryption_mode == 1) {
                description = "woniuEncrypt1";
            } else if (encryption_mode == 2) {
                description = "woniuEncrypt2_" + user_id;
            }

            for (Path path : allFiles) {
                File file = new File(path.toAbsolutePath().toString());

                //如果文件夹被添加记录，有子文件就直接放到父文件夹里面
                // A folder that could not be created passes its contents to its nearest created
                // ancestor, or to parent_folder_id.
                Path parent = path.getParent();
                while (parent != null && !folderMap.containsKey(parent.toFile().getAbsolutePath())) {
                    parent = parent.getParent();
                }
                // Example: with /a chosen and /a/b created as id X, /a/b/c.txt finds /a/b in
                // folderMap and gets X; when no ancestor is mapped, the walk ends at null and the
                // file gets parent_folder_id.
                pid = parent == null ? parent_folder_id : folderMap.get(parent.toFile().getAbsolutePath());

                // Folders are created only for disk types 1 and 2; for other types nothing is
                // mapped, so every file falls back to parent_folder_id.
                if (file.isDirectory() && createFolder) {
                    if (userRecord.getDisk_type() == 1) {
                        JSONObject obj = AliOpenApiUtils.createFile(drive_id, pid, file.getName().trim(), "folder", "auto_rename", description, null);
                        // For disk type 1, a response that carries message is an error; the folder
                        // stays unmapped, so its contents move up to a mapped ancestor.
                        if (obj != null && obj.containsKey("message")) {
                            MsgCenter.publish("message", 500, "创建文件夹《" + file.getName() + "》出错了！" + obj.getString("message"));
                        } else if (obj != null) {
                            String file_id = obj.getString("file_id");

                            // Keyed by absolute path, the same form the ancestor walk looks up.
                            folderMap.put(file.getAbsolutePath(), file_id);

                            //刷新文件夹
                            MsgCenter.publish("refreshFileList_" + drive_id, pid);
                            MsgCenter.publish("refreshFolder_" + drive_id, pid);

                        }
                    } else if (userRecord.getDisk_type() == 2) {
                        // For disk type 2, success needs state true and a file_id under data; an
                        // error message is shown only when one is present.
                        JSONObject obj = pan115Api.createFolder(userRecord.getOpen_access_token(), pid, file.getName().trim());
                        if (obj != null) {
                            boolean state = obj.getBoolean("state");
                            if (state) {
                                JSONObject data = obj.getJSONObject("data");
                                if (null != data && data.containsKey("file_id")) {
                                    String file_id = data.getString("file_id");
                                    folderMap.put(file.getAbsolutePath(), file_id);

                                    //刷新文件夹
                                    MsgCenter.publish("refreshFileList_" + drive_id, pid);
                                    MsgCenter.publish("refreshFolder_" + drive_id, pid);
                                }
                            } else {
                                if (StringUtils.isNotEmpty(obj.getString("message"))) {
                                    MsgCenter.publish("message", 500, "创建文件夹《" + file.getName() + "》出错了！" + obj.getString("message"));
                                }
                            }
                        }
                    }
                } else if (file.isFile()) {
                    // Files are queued with the pid worked out above; directories skipped when
                    // createFolder is false are never mapped.
                    uploadFile(user_id, drive_id, pid, file, encryption_mode);
                }
            }
        }).start();
    }

    /**
     * Adds one NEW row to the database and the table, and the polling loop uploads it later. It
     * may be called from uploadFolder's worker thread, so the table add is posted to the FX
     * thread.
     */
    public static void uploadFile(String user_id, String drive_id, String parent_folder_id, File file, int encryption_mode) {
        String name = file.getName();
        //特殊文件排除，不上传
        if (".ds_store".equalsIgnoreCase(name) || ".td".equalsIgnoreCase(name) || "thumbs.db".equalsIgnoreCase(name) || "desktop.ini".equalsIgnoreCase(name)) {
            return;
        }
        if ("true".equalsIgnoreCase(getSetting("show_tips", "true"))) {

            MsgCenter.publish("message", 200, "准备上传文件《" + name + "》...");
        }

        // Clears the pause flag so a newly added file can start even after pause; rows already
        // STOPPED stay so.
        resume();

        UploadRecord uploadRecord = new UploadRecord();

        // The category comes from the file name alone.
        String category = StringUtils.getCategoryByName(file.getName());
        if (("video".equalsIgnoreCase(category) || "audio".equalsIgnoreCase(category) || "image".equalsIgnoreCase(category))) {
            uploadRecord.setEncryption_mode(encryption_mode);//视频 图片 音频可以加密
        } else {
            uploadRecord.setEncryption_mode(0);//其他都是普通文件，不加密
        }
        uploadRecord.setUser_id(user_id);
        uploadRecord.setDriver_id(drive_id);
        uploadRecord.setParent_file_id(parent_folder_id);
        uploadRecord.setName(file.getName());
        uploadRecord.setSize(file.length());
        uploadRecord.setStatus(TaskStatus.NEW.getStatus());
        // Start and end time both begin as the current time.
        uploadRecord.setEnd_time(System.currentTimeMillis());
        uploadRecord.setStart_time(System.currentTimeMillis());
        uploadRecord.setFile_path(file.getAbsolutePath());

        try {
            // A failed insert is ignored, and the row is still added to the table.
            uploadRecordDao.create(uploadRecord);
        } catch (Exception e) {
        }

        Platform.runLater(() -> {
            uploadRecordTableView.getItems().add(uploadRecord);
        });
    }

}
