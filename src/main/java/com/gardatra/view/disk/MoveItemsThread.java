/*
 * Wraps one move request in a Callable so it can run off the calling thread. The constructor
 * stores the items, target drive id, target parent folder id and check_name_mode, and call passes
 * them to AliWebApiUtils.moveItems and returns its JSON results.
 */
package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;

import java.util.List;
import java.util.concurrent.Callable;


public class MoveItemsThread implements Callable<List<JSONObject>> {

    private List<FileItem> fileItems;
    private String to_parent_file_id;
    private String to_drive_id;
    private String check_name_mode;


    public MoveItemsThread(List<FileItem> fileItems, String to_drive_id, String to_parent_file_id, String check_name_mode) {
        super();
        this.fileItems = fileItems;
        this.to_drive_id = to_drive_id;
        this.to_parent_file_id = to_parent_file_id;
        this.check_name_mode = check_name_mode;
    }

    /**
     * Any exception from moveItems goes to whoever collects the result, for example through a
     * Future.
     */
    @Override
    public List<JSONObject> call() throws Exception {

        return AliWebApiUtils.moveItems(fileItems, to_drive_id, to_parent_file_id, check_name_mode);
    }
}
