/*
 * Holds one upload task both as a row of upload_record and as a live row of the transfer view. The
 * annotated fields are what ORMLite saves and loads. setProgress and setStatus also push their
 * values into the JavaFX properties that the view binds to, while speed exists only as a property.
 * By default ORMLite writes loaded columns straight into the fields, so after a load the
 * properties keep their initial values until a setter runs.
 */
package com.gardatra.entity;

import com.gardatra.view.transfer.UploadThread;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One persisted upload task. The JavaFX properties and uploadThread carry no DatabaseField, so
 * they live only in memory, for the table view and the running transfer.
 */
@DatabaseTable(tableName = "upload_record")
public class UploadRecord {
    // 进度条
    private final DoubleProperty progressPro = new SimpleDoubleProperty(0.0);
    // 速度
    private final LongProperty speedPro = new SimpleLongProperty(0);
    // 状态
    private final StringProperty statusPro = new SimpleStringProperty();

    /**
     * A primitive int, so a record that has not been saved yet reads as 0 rather than null.
     */
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private int id;
    @DatabaseField(columnName = "user_id")
    private String user_id;
    @DatabaseField(columnName = "driver_id")
    private String driver_id;
    @DatabaseField(columnName = "parent_file_id")
    private String parent_file_id;
    @DatabaseField(columnName = "file_id")
    private String file_id;
    @DatabaseField(columnName = "upload_id")
    private String upload_id;
    @DatabaseField(columnName = "name")
    private String name;
    /**
     * A long, so files larger than 2 GiB fit.
     */
    @DatabaseField(columnName = "size")
    private long size;
    @DatabaseField(columnName = "file_path")
    private String file_path;
    /**
     * 0 plain, 1 encrypted, 2 private (bytes XORed with the user id's hash).
     */
    @DatabaseField(columnName = "encryption_mode")
    private int encryption_mode;
    /**
     * The saved counterpart of progressPro; the two stay equal only while every change goes
     * through setProgress.
     */
    @DatabaseField(columnName = "progress")
    private double progress;
    /**
     * Stored as a number; the text shown for it comes from TaskStatus.getUploadTitle inside
     * setStatus.
     */
    @DatabaseField(columnName = "status")
    private int status;
    @DatabaseField(columnName = "start_time")
    private long start_time;
    @DatabaseField(columnName = "end_time")
    private long end_time;

    /**
     * Not persisted, so it is null for any record read back from the table until a caller attaches
     * a thread; callers of getUploadThread must allow for that.
     */
    private UploadThread uploadThread;

    public int getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getParent_file_id() {
        return parent_file_id;
    }

    public void setParent_file_id(String parent_file_id) {
        this.parent_file_id = parent_file_id;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getUpload_id() {
        return upload_id;
    }

    public void setUpload_id(String upload_id) {
        this.upload_id = upload_id;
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

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public int getEncryption_mode() {
        return encryption_mode;
    }

    public void setEncryption_mode(int encryption_mode) {
        this.encryption_mode = encryption_mode;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Writes both the stored value and the property the table shows.
     */
    public void setProgress(double progress) {
        this.progress = progress;
        // Setting the property notifies any listeners bound to it; updating the plain field alone
        // would change nothing on screen.
        progressPro.set(progress);
    }

    public DoubleProperty progressProperty() {
        return progressPro;
    }

    /**
     * Speed is never stored; it lives only in speedPro, so a reloaded record starts at 0.
     */
    public void setSpeed(long speed) {
        speedPro.set(speed);
    }

    public LongProperty speedProperty() {
        return speedPro;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Also refreshes the displayed status text, as DownloadRecord.setStatus does.
     */
    public void setStatus(int status) {
        this.status = status;
        setStatusPro(TaskStatus.getUploadTitle(status));
    }

    /**
     * Sets only the shown text and leaves the stored status as it was, so calling this alone lets
     * text and status disagree until the next setStatus.
     */
    public void setStatusPro(String statusPro) {
        this.statusPro.set(statusPro);
    }

    public StringProperty statusProProperty() {
        return statusPro;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public UploadThread getUploadThread() {
        return uploadThread;
    }

    public void setUploadThread(UploadThread uploadThread) {
        this.uploadThread = uploadThread;
    }
}
