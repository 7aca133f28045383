/*
 * Enumerates task states with integer codes: 1 to 6, plus 99 for failure. It also maps raw codes
 * to Chinese labels for downloads and uploads.
 */
package com.gardatra.entity;

/**
 * 任务状态
 */
public enum TaskStatus {
    RUNNING(1),
    NEW(2),
    FINISHED(3),
    STOPPED(4),
    MERGEING(5),
    SHA1HASH(6),
    FAILED(99);
    /**
     * The title methods compare raw ints against these codes. FAILED uses 99, so the codes are not
     * contiguous.
     */
    int status;

    TaskStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Takes the raw code, not the enum. Any other code, 0 included, gets the unknown-status label.
     */
    public static String getDownloadTitle(int status) {
        if (status == RUNNING.getStatus()) {
            return "正在下载";
        } else if (status == NEW.getStatus()) {
            return "等待下载";
        } else if (status == FINISHED.getStatus()) {
            return "已完成";
        } else if (status == STOPPED.getStatus()) {
            return "已暂停";
        } else if (status == MERGEING.getStatus()) {
            return "正在合并";
        } else if (status == SHA1HASH.getStatus()) {
            return "计算SHA1";
        } else if (status == FAILED.getStatus()) {
            return "下载失败";
        } else {
            return "未知状态";
        }
    }

    /**
     * Performs the same code checks as getDownloadTitle. Only the RUNNING, NEW and FAILED labels
     * differ; the other labels are shared, and unknown codes, 0 included, get the unknown label.
     */
    public static String getUploadTitle(int status) {
        if (status == RUNNING.getStatus()) {
            return "正在上传";
        } else if (status == NEW.getStatus()) {
            return "等待上传";
        } else if (status == FINISHED.getStatus()) {
            return "已完成";
        } else if (status == STOPPED.getStatus()) {
            return "已暂停";
        } else if (status == MERGEING.getStatus()) {
            return "正在合并";
        } else if (status == SHA1HASH.getStatus()) {
            return "计算SHA1";
        } else if (status == FAILED.getStatus()) {
            return "上传失败";
        } else {
            return "未知状态";
        }
    }
}
