/*
 * Setter-only holder with the implicit no-argument constructor: each of the five fields stays null
 * or 0 until its setter is called, and no getter here exposes them.
 */
package com.gardatra.vo;

/**
 * One entry of resume_file_list when restoring deleted files.
 */
public class RestoreVo {
    private String drive_id;
    private String file_id;
    private String name;
    /**
     * A long, so values beyond the int range fit.
     */
    private long size;
    private String content_hash;

    public void setDrive_id(String drive_id) {
        this.drive_id = drive_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setContent_hash(String content_hash) {
        this.content_hash = content_hash;
    }
}
