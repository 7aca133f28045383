/*
 * Wraps one save-from-share request in a Callable so it can run off the calling thread. The
 * constructor stores the items, share id and token, target drive id and auto_rename flag, and call
 * forwards them to AliWebApiUtils.saveShareItems and returns the JSONArray it gives back.
 */
package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONArray;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;

import java.util.List;
import java.util.concurrent.Callable;

public class SaveShareItemsThread implements Callable<JSONArray> {

    private List<FileItem> fileItems;
    private String to_drive_id;
    private String share_id,share_token;
    private boolean auto_rename;

    public SaveShareItemsThread(List<FileItem> fileItems, String share_id, String share_token,  String to_drive_id, boolean auto_rename) {
        super();
        this.fileItems = fileItems;
        this.to_drive_id = to_drive_id;
        this.share_id = share_id;
        this.share_token = share_token;
        this.auto_rename = auto_rename;
    }

    /**
     * The argument order differs from the constructor: share id and token come before the drive
     * id. Exceptions go to whoever collects the result.
     */
    @Override
    public JSONArray call() throws Exception {

        return AliWebApiUtils.saveShareItems(fileItems,   share_id, share_token, to_drive_id,  auto_rename);
    }
}
