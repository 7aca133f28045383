/*
 * Persists one download task as a row of download_record through ORMLite, and also carries JavaFX
 * properties for progress, speed and status that the UI can bind to but that are not stored.
 * setStatus and setProgress write the stored field and its property together, while
 * setProgressPro, setSpeedPro and setStatusPro change only the property. The running
 * DownloadThread is held by reference and is not persisted. deleteFile removes the task's local
 * files using the stored path, id, file_id and name.
 */
package com.gardatra.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.gardatra.view.transfer.DownloadThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "download_record")
public class DownloadRecord {
    private static final Logger logger = Logger.getLogger("snail");
    // 进度条
    private final DoubleProperty progressPro =
            new SimpleDoubleProperty(0.0);
    // 速度
    private final LongProperty speedPro =
            new SimpleLongProperty(0);
    // 状态
    private final StringProperty statusPro = new SimpleStringProperty();

    /**
     * The database assigns this on insert, and id is part of the temp and index file names built
     * in deleteFile, so deleteFile finds the right files only once the row has its id.
     */
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    public int id;

    @DatabaseField(columnName = "user_id")
    public String user_id;

    @DatabaseField(columnName = "driver_id")
    public String driver_id;

    @DatabaseField(columnName = "file_id")
    public String file_id;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "size")
    public long size;

    @DatabaseField(columnName = "progress")
    public double progress;

    @DatabaseField(columnName = "thread_num")
    public int thread_num;

    @DatabaseField(columnName = "file_path")
    public String file_path;

    @DatabaseField(columnName = "start_time")
    public long start_time;

    @DatabaseField(columnName = "end_time")
    public long end_time;

    /**
     * Stored as an int code; setStatus turns it into display text through
     * TaskStatus.getDownloadTitle.
     */
    @DatabaseField(columnName = "status")
    public int status;


    /**
     * Not annotated, so ORMLite ignores it and a record loaded from the database starts with no
     * thread.
     */
    private DownloadThread downloadThread;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public DownloadThread getDownloadThread() {
        return downloadThread;
    }

    public void setDownloadThread(DownloadThread downloadThread) {
        this.downloadThread = downloadThread;
    }

    public String getStatusPro() {
        return statusPro.get();
    }

    public void setStatusPro(String statusPro) {
        this.statusPro.set(statusPro);
    }

    public StringProperty statusProProperty() {
        return statusPro;
    }

    /**
     * Exposed as a boxed Long; passing null to setSpeedPro throws NullPointerException when it is
     * unboxed into the LongProperty.
     */
    public Long getSpeedPro() {
        return speedPro.get();
    }

    public void setSpeedPro(Long speedPro) {
        this.speedPro.set(speedPro);
    }

    public LongProperty speedProProperty() {
        return speedPro;
    }

    public double getProgressPro() {
        return progressPro.get();
    }

    /**
     * Updates only the bound property; the stored progress field keeps its value until setProgress
     * is called.
     */
    public void setProgressPro(double progressPro) {
        this.progressPro.set(progressPro);
    }

    public DoubleProperty progressProProperty() {
        return progressPro;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Keeps the stored code and the displayed status text in step; assigning the public field
     * directly skips the text update.
     */
    public void setStatus(int status) {
        this.status = status;
        setStatusPro(TaskStatus.getDownloadTitle(status));
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Sets both the stored value and the bound progress property.
     */
    public void setProgress(double progress) {
        this.progress = progress;
        progressPro.set(progress);
    }

    public int getThread_num() {
        return thread_num;
    }

    public void setThread_num(int thread_num) {
        this.thread_num = thread_num;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    /**
     * Deletes on a background thread, so this returns before any file is gone, and the paths are
     * read only when the thread runs. For id 7 and file_id "abc" it removes "7_abc.tmp" and the
     * file called name, both in file_path, and "7_abc.index" under gardatra_data/tmp in the user's
     * home.
     */
    public void deleteFile() {
        // Each of the three deletions has its own try block, so an IOException on one file is
        // logged and the other two are still attempted. deleteIfExists treats a file that is
        // already gone as no error.
        Thread thread = new Thread(() -> {
            String saveDir = this.getFile_path();
            File destFile = new File(saveDir, this.getName());
            // Built from the user.home system property with forward slashes, so this location does
            // not depend on file_path.
            String indexTempDir = System.getProperty("user.home") + "/gardatra_data/tmp/";
            File indexFile = new File(indexTempDir, this.getId() + "_" + this.getFile_id() + ".index");
            File tempFile = new File(saveDir, this.getId() + "_" + this.getFile_id() + ".tmp");
            try {
                Files.deleteIfExists(Path.of(tempFile.getAbsolutePath()));
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
            try {
                Files.deleteIfExists(Path.of(destFile.getAbsolutePath()));
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
            try {
                Files.deleteIfExists(Path.of(indexFile.getAbsolutePath()));
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        });
        thread.start();
    }

    public String getUser_id() {
        return user_id;
    }
}
