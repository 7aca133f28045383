/*
 * Keeps per-user play history in the local ORMLite table and, for videos on disk type 1, sends the
 * play position to the remote drive on a small background pool. updatePlayHistory saves a record
 * unless a setting excludes encrypted items, then queues the remote sync. checkPlayHistory finds
 * or builds the record for a file and fills its elapsed position from remote metadata or the file
 * item. Both depend on the shared BaseViewModel user, DAO and settings, and both swallow
 * exceptions.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HistoryService {

    /**
     * Core and maximum are both 3, so exactly three worker threads run and the keep-alive never
     * applies. At most 10 tasks wait in the queue. If a 14th task arrives while three run and ten
     * wait, DiscardOldestPolicy silently drops the oldest waiting sync to admit the new one.
     */
    public static ExecutorService exec  = new ThreadPoolExecutor(3, 3,3, TimeUnit.SECONDS,new LinkedBlockingQueue<>(10),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.DiscardOldestPolicy());


    public static void updatePlayHistory(HistoryRecord historyRecord,boolean locale){
        try {
            String description = historyRecord.getDescription();
            // The mode comes only from the description prefix. A null or empty description, or any
            // other prefix, leaves 0, while woniuEncrypt1 gives 1 and woniuEncrypt2 gives 2.
            int encryption_mode = 0;
            if(StringUtils.isEmpty(description)){
                encryption_mode = 0;
            }else if(description.startsWith("woniuEncrypt1")){
                encryption_mode = 1;
            }else if(description.startsWith("woniuEncrypt2")){
                encryption_mode = 2;
            }
            String not_save_encrypt_play_history = BaseViewModel.getSetting("not_save_encrypt_play_history","true");
            // The setting defaults to true, so encrypted items get no local record and no remote
            // sync unless the user turns it off.
            if("true".equalsIgnoreCase(not_save_encrypt_play_history) && encryption_mode > 0){
                return;
            }
            // createOrUpdate inserts a new record or overwrites the stored one with the same id,
            // including one built by checkPlayHistory.
            BaseViewModel.historyRecordDao.createOrUpdate(historyRecord);

            // Sync the video play position to the remote drive in the background
            boolean save_play_history =  "true".equalsIgnoreCase(BaseViewModel.getSetting("save_play_history","true"));
            // Remote sync needs all of the following: disk type 1, a non-local call, the save
            // setting on, video category, and a record owned by the current user.
            if(BaseViewModel.userRecord.getDisk_type() == 1 && !locale && save_play_history && "video".equalsIgnoreCase(historyRecord.getCategory())
                    && historyRecord.getUser_id().equalsIgnoreCase(BaseViewModel.userRecord.getUser_id())){
                exec.submit(()->{
                    // The owner is checked again inside the task because the current user may have
                    // changed while the task waited in the queue.
                    if(historyRecord.getUser_id().equalsIgnoreCase(BaseViewModel.userRecord.getUser_id())) {
                        // Elapsed and duration are turned into strings by concatenation before
                        // being sent.
                        BaseViewModel.aliOpenApi.updateRecord(historyRecord.getDrive_id(), historyRecord.getFile_id(), historyRecord.getElapsed() + "", historyRecord.getDuration() + "");
                    }
                });
            }

        }catch (Exception e){

        }
    }

    public static HistoryRecord checkPlayHistory(FileItem fileItem, boolean checkRemote){
        HistoryRecord historyRecord = null;
        try {
            QueryBuilder<HistoryRecord, Integer> statementBuilder = BaseViewModel.historyRecordDao.queryBuilder();
            statementBuilder.where()
                    .eq("user_id", BaseViewModel.userRecord.getUser_id())
                    .and()
                    .eq("file_id", fileItem.getFile_id());
            // The query matches on both user and file, so each user's progress is kept apart. If
            // several rows match, only the first is used.
            List<HistoryRecord> historyRecords = BaseViewModel.historyRecordDao.query(statementBuilder.prepare());
            if (!historyRecords.isEmpty()) {
                historyRecord = historyRecords.get(0);
            }
            // A record built here is only returned, not stored. It reaches the table when
            // updatePlayHistory is later called with it.
            if(historyRecord == null){
                historyRecord = new HistoryRecord();
                historyRecord.setUser_id(BaseViewModel.userRecord.getUser_id());
                historyRecord.setDrive_id(fileItem.getDrive_id());
                historyRecord.setFile_id(fileItem.getFile_id());
                historyRecord.setSize(fileItem.getSize());
                historyRecord.setName(fileItem.getName());
                historyRecord.setType(fileItem.getType());
                historyRecord.setCategory(fileItem.getCategory());
                historyRecord.setParent_file_id(fileItem.getParent_file_id());
                historyRecord.setPlayer_type("mpv");
                historyRecord.setPick_code(fileItem.getPickCode());
                historyRecord.setUpdated_at(System.currentTimeMillis());
                historyRecord.setDescription(fileItem.getDescription());
                historyRecord.setDuration(fileItem.getDuration());
            }

            // With remote checking on disk type 1, a play_cursor in the file's user_meta replaces
            // the stored elapsed value. If there is none, the stored value is kept.
            if(BaseViewModel.userRecord.getDisk_type() == 1 && checkRemote){
                try {
                    JSONObject obj = AliOpenApiUtils.getFileInfo(fileItem.getDrive_id(), fileItem.getFile_id());
                    if (obj != null && obj.containsKey("user_meta")) {
                        JSONObject mObj = obj.getJSONObject("user_meta");
                        if (mObj != null && mObj.containsKey("play_cursor")) {
                            String play_cursor = mObj.getString("play_cursor");
                            if(StringUtils.isNotEmpty(play_cursor)){
                                // The cursor is parsed as a decimal and truncated, so "125.7"
                                // becomes an elapsed value of 125.
                                Double dStr = Double.parseDouble(play_cursor);
                                historyRecord.setElapsed(dStr.longValue());
                            }
                        }
                    }
                }catch (Exception e){
                    // If the remote lookup throws, the file item's own cursor is used, but only
                    // when it is above zero. A zero cursor keeps the stored value.
                    if(fileItem.getPlay_cursor() > 0) {
                        historyRecord.setElapsed(fileItem.getPlay_cursor());
                    }
                }
            }else{
                if(fileItem.getPlay_cursor() > 0) {
                    historyRecord.setElapsed(fileItem.getPlay_cursor());
                }
            }
        }catch (Exception e){

        }
        // This can be null when the lookup throws before a record is found or built, so callers
        // must handle a null result.
        return historyRecord;
    }
}
