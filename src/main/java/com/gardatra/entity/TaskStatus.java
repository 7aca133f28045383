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
    /**
     * FAILED uses 99, which leaves a gap after 6. The title methods match on these numbers.
     */
    FAILED(99);
    int status;

    TaskStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Takes the raw code, not the enum. The branches must stay in step with the constants above,
     * and any other code, 0 included, gets the unknown-status label.
     */
    public static String getDownloadTitle(int status) {
        if (status == 1) {
            return "正在下载";
        } else if (status == 2) {
            return "等待下载";
        } else if (status == 3) {
            return "已完成";
        } else if (status == 4) {
            return "已暂停";
        } else if (status == 5) {
            return "正在合并";
        } else if (status == 6) {
            return "计算SHA1";
        } else if (status == 99) {
            return "下载失败";
        } else {
            return "未知状态";
        }
    }

    /**
     * Uses the same codes as getDownloadTitle. Only the labels for 1, 2 and 99 differ.
     */
    public static String getUploadTitle(int status) {
        if (status == 1) {
            return "正在上传";
        } else if (status == 2) {
            return "等待上传";
        } else if (status == 3) {
            return "已完成";
        } else if (status == 4) {
            return "已暂停";
        } else if (status == 5) {
            return "正在合并";
        } else if (status == 6) {
            return "计算SHA1";
        } else if (status == 99) {
            return "上传失败";
        } else {
            return "未知状态";
        }
    }
}
