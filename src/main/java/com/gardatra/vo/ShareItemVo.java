package com.gardatra.vo;

/**
 * One entry of a drive_file_list in a request body: the file's drive and id.
 */
public class ShareItemVo {
    private String drive_id;
    private String file_id;

    public ShareItemVo(String drive_id, String file_id) {
        this.drive_id = drive_id;
        this.file_id = file_id;
    }

    public String getDrive_id() {
        return drive_id;
    }

    public String getFile_id() {
        return file_id;
    }
}
