/*
 * Runs one static download queue whose list is the items of a TableView. A polling thread started
 * by startDownload submits NEW records, one per pass, to a five-thread pool while fewer than
 * maxDownloadingNum are active and pauseDownload is false. initPool must be called first, since it
 * stores the table and builds the pool the queue relies on. Records are written through
 * BaseViewModel.downloadRecordDao with errors swallowed. changeUser empties the list and reloads
 * the current user's unfinished records, and a setting decides whether they resume.
 */
package com.gardatra.view.transfer;

import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.TaskStatus;
import com.gardatra.utils.DownloadFolderTask;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.LogUtils;
import com.gardatra.utils.SpeedSession;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SuccessCallback;
import com.gardatra.view.BaseViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

public class DownloadManager {
    public static SpeedSession GlobalDownloadSpeedSession=new SpeedSession(1000);
    public static ThreadPoolExecutor downloadPool = null;
    public static TableView<DownloadRecord> downloadRecordTableView;

    /**
     * Upper bound on busy pool threads, checked by the polling loop. initPool clamps the setting
     * to at most 3, but changeMaxDownloadingNum takes any value; with five pool threads, a value
     * above 5 never holds the loop back and extra tasks wait in the queue.
     */
    public static int maxDownloadingNum=3;
    public static boolean pauseDownload = false;
    /**
     * Builds the pool and reads the limit only on the first call, but each call stores the table
     * and starts another polling thread.
     */
    public static void initPool(TableView<DownloadRecord> tableView) {
        downloadRecordTableView=tableView;
        if(null==downloadPool){
            int corePoolSize = 5;
            int maxPoolSize = 5;
            long keepAliveTime = 0L;
            // Core and maximum sizes are equal, so the pool keeps five threads, and the unbounded
            // queue never refuses a submit before shutdown.
            downloadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
            // A non-numeric setting throws NumberFormatException here. The clamp below turns e.g.
            // "8" into 3 and leaves "2" as 2.
            maxDownloadingNum = Integer.parseInt(BaseViewModel.getSetting("default_download_thread", "3"));
            BaseViewModel.initDownloadSpeedLimiter();
            if(maxDownloadingNum>3){
                maxDownloadingNum=3;
            }
        }
        startDownload();
    }
    public static void changeMaxDownloadingNum(int newSize){
        maxDownloadingNum=newSize;
    }
    /**
     * Removes FINISHED rows from the table on the FX thread only; their database rows stay.
     */
    public static void clearFinish(){
        new Thread(()->{
            try{
                Platform.runLater(()->{
                    if(!downloadRecordTableView.getItems().isEmpty()){
                        downloadRecordTableView.getItems().removeIf(downloadRecord->{return downloadRecord.getStatus()==TaskStatus.FINISHED.getStatus();});
                    }
                });
            }catch (Exception ex){

            }
        }).start();
    }
    /**
     * Database errors are ignored, and the row is still removed.
     */
    public static void clearItem(DownloadRecord downloadRecord,boolean deleteFile){
        new Thread(()->{
            if(downloadRecord.getDownloadThread()!=null){
                try{
                    downloadRecord.getDownloadThread().stop();
                    downloadRecord.setDownloadThread(null);
                }catch (Exception ex){

                }
            }
            if(deleteFile){
                downloadRecord.deleteFile();
            }
            try {
                // The table removal is posted to the FX thread while the DAO delete runs here, so
                // the two finish in no set order.
                Platform.runLater(()->{
                    downloadRecordTableView.getItems().remove(downloadRecord);
                });
                BaseViewModel.downloadRecordDao.delete(downloadRecord);
                //删除对应的任务
            }catch(Exception ex){

            }
        }).start();
    }
    /**
     * Works on a copy so the posted clear cannot change the list under the loop. With deleteFile
     * and deleteItem both false, as changeUser passes, only threads are stopped and the table
     * emptied.
     */
    public static void clearAll(boolean deleteFile, boolean deleteItem, SuccessCallback successCallback){
        new Thread(()->{
            if(!downloadRecordTableView.getItems().isEmpty()){
                for(DownloadRecord downloadRecord:new ArrayList<>(downloadRecordTableView.getItems())){
                    if(downloadRecord.getDownloadThread()!=null){
                        try{
                            downloadRecord.getDownloadThread().stop();
                            downloadRecord.setDownloadThread(null);
                        }catch (Exception ex){

                        }
                    }
                    if(deleteFile){
                        downloadRecord.deleteFile();
                    }
                    if(deleteItem){
                        try {
                            BaseViewModel.downloadRecordDao.delete(downloadRecord);
                            //删除对应的任务
                        }catch(Exception ex){

                        }
                    }
                }
                // runLater runs tasks in posting order, so this clear runs before any add queued
                // later, such as those from continueDownloading.
                Platform.runLater(()->{
                    if(!downloadRecordTableView.getItems().isEmpty())
                    downloadRecordTableView.getItems().clear();
                });
            }
                // The callback runs on this worker thread even when the table was already empty,
                // and may run before the queued clear has.
                if(null!=successCallback){
                    successCallback.success(null);
                }

        }).start();
    }
    /**
     * Only lifts the pause flag; records that pause marked STOPPED stay so, and the loop starts
     * only NEW ones, so they are not restarted here.
     */
    public static void resume(){
        pauseDownload = false;
    }
    /**
     * The flag is set first so the loop submits nothing new while threads are stopped. Unfinished
     * records become STOPPED and are saved; FINISHED ones keep their status but have their speed
     * reset.
     */
    public static void pause(){
        //停止了全部任务
        pauseDownload = true;
        new Thread(()->{
            if(!downloadRecordTableView.getItems().isEmpty()){
                for(DownloadRecord downloadRecord:new ArrayList<>(downloadRecordTableView.getItems())){
                    if(downloadRecord.getDownloadThread()!=null){
                        downloadRecord.getDownloadThread().stop();
                        downloadRecord.setDownloadThread(null);
                    }
                    downloadRecord.setSpeedPro(0L);
                    if(downloadRecord.getStatus()!=TaskStatus.FINISHED.getStatus()){
                        downloadRecord.setStatus(TaskStatus.STOPPED.getStatus());
                        try{
                            BaseViewModel.downloadRecordDao.createOrUpdate(downloadRecord);
                        }catch (Exception ex){

                        }
                    }
                }
            }
        }).start();

    }
    /**
     * Each pass submits at most one NEW record, then sleeps 500 ms, so e.g. three NEW records with
     * room for three start over three passes. Setting RUNNING before submit keeps the next pass
     * from picking the same record. The loop ends only when an exception escapes it, such as the
     * RejectedExecutionException submit throws after shutdown.
     */
    public static void startDownload(){
        new Thread(()->{
            try {
                while(true){
                    if(downloadPool.getActiveCount()>=maxDownloadingNum ||pauseDownload){
                    }else{
                        ObservableList<DownloadRecord> recordList = downloadRecordTableView.getItems();
                        for(DownloadRecord downloadRecord : new ArrayList<>(recordList)){
                            if(downloadRecord.getStatus() == TaskStatus.NEW.getStatus()){
                                downloadRecord.setStatus(TaskStatus.RUNNING.getStatus());
                                DownloadThread downloadThread = new DownloadThread(downloadRecord);
                                //提交任务到线程池
                                downloadPool.submit(downloadThread);
                                downloadRecord.setDownloadThread(downloadThread);
                                break;
                            }
                        }
                    }
                    Thread.sleep(500);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Drops tasks still waiting in the queue; shutdown then lets running downloads go on but
     * refuses new ones.
     */
    public static void shutdown(){
        if(downloadPool==null){
            return;
        }
        try {
            downloadPool.getQueue().clear();
            downloadPool.shutdown();
        }catch (Exception ex){

        }
    }
    /**
     * Saves the batch, then appends it to the table's list directly rather than through runLater,
     * so the caller's thread changes the list. The loop starts only records already in NEW status.
     */
    public static void downloadFiles(List<DownloadRecord> items){
        resume();
        pauseDownload = false;
        try{
            BaseViewModel.downloadRecordDao.create(items);
        }catch (Exception ex){

        }
        downloadRecordTableView.getItems().addAll(items);
    }
    /**
     * A punish flag of "2" is refused with a message, and "103" is refused only when the item sits
     * on the drive in userRecord; neither case queues anything.
     */
    public static void downloadFile(String user_id,FileItem item,String savePath){
        if("2".equalsIgnoreCase(item.getPunish_flag())){
            BaseViewModel.MsgCenter.publish("message",500,"《"+item.getName()+"》是违规内容，无法下载！");
            return;
        }
        if("103".equalsIgnoreCase(item.getPunish_flag())&&item.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())){
            BaseViewModel.MsgCenter.publish("message",500,"《"+item.getName()+"》在资源库下不能下载，请移动到备份盘后再下载！");
            return;
        }
        resume();
        pauseDownload = false;
        DownloadRecord downloadRecord=new DownloadRecord();
        downloadRecord.setUser_id(user_id);
        downloadRecord.setDriver_id(item.getDrive_id());
        downloadRecord.setFile_id(item.getFile_id());
        downloadRecord.setName(item.getName());
        downloadRecord.setSize(item.getSize());
        downloadRecord.setProgress(0);
        downloadRecord.setFile_path(savePath);
        downloadRecord.setStart_time(System.currentTimeMillis());
        downloadRecord.setEnd_time(System.currentTimeMillis());
        downloadRecord.setStatus(TaskStatus.NEW.getStatus());
        try {
            BaseViewModel.downloadRecordDao.create(downloadRecord);
        }catch (Exception ex){

        }
        downloadRecordTableView.getItems().add(downloadRecord);
    }
    public static void changeUser(){
            clearAll(false, false, (o)->{
                continueDownloading();
            });
    }
    /**
     * Reads the current user's records in pages of 500 ordered by id until a page comes back
     * empty, rebuilding progress from the temp and index files and setting each status from
     * continue_download, which defaults to true.
     */
    private static void continueDownloading(){
        new Thread(()->{
            long pageSize=500L;
            int pageNo=1;
            boolean allLoad=false;
            String name="";
            boolean continueDownload="true".equalsIgnoreCase(BaseViewModel.getSetting("continue_download", "true"));
            while(!allLoad){
                try{
                    QueryBuilder<DownloadRecord, Integer> builder = BaseViewModel.downloadRecordDao.queryBuilder();
                    builder.where().eq("user_id",BaseViewModel.userRecord.getUser_id()).and().in("status","1,2,4");
                    builder.orderBy("id",true);
                    // Page n starts at offset (n-1)*500, e.g. page 3 at row 1000. pageNo rises
                    // before the query, so a page whose query throws is skipped, not retried.
                    builder.offset((pageNo-1)*pageSize).limit(pageSize);
                    pageNo++;
                    List<DownloadRecord> list= BaseViewModel.downloadRecordDao.query(builder.prepare());
                    if(null!=list&&!list.isEmpty()){
                        Map<String,String> fileMap=new HashMap<>();
                        for(DownloadRecord fileItem:list){
                            File tempFile=new File(fileItem.getFile_path(),fileItem.getId()+"_"+fileItem.getFile_id()+".tmp");
                            File indexFile=new File(System.getProperty("user.home")+"/gardatra_data/tmp/",fileItem.getId()+"_"+fileItem.getFile_id()+".index");
                            long rangeStart=0L;
                            if(tempFile.exists()&&indexFile.length()>0){
                                // the .tmp has its full length from the start: the parts marked 1 in the .index are done
                                byte[] done=FileUtil.getBytes(indexFile,0,indexFile.length());
                                long doneParts=0;
                                for(byte b:done){
                                    if(b==1){
                                        doneParts++;
                                    }
                                }
                                // Multiplying before dividing keeps integer division from dropping
                                // the fraction: a 1000-byte file with 3 of 8 parts done gives
                                // 3000/8 = 375.
                                rangeStart=fileItem.getSize()*doneParts/done.length;
                                // Progress is the share of finished parts, e.g. 1 of 4 gives 25.0.
                                String pro=String.format(Locale.ROOT,"%.1f",rangeStart*1.0f/fileItem.getSize()*100f);
                                fileItem.setProgress(Double.parseDouble(pro));
                            }
                            else{
                                fileItem.setProgressPro(fileItem.getProgress());
                            }
                            fileItem.setStatusPro(TaskStatus.getDownloadTitle(fileItem.getStatus()));

                            FileItem file=new FileItem();
                            file.setDrive_id(fileItem.getDriver_id());
                            file.setFile_id(fileItem.getFile_id());
                            file.setName(fileItem.getName());
                            file.setSize(fileItem.getSize());
                            // With continue_download on, NEW and RUNNING records become NEW so the
                            // loop restarts them, and the first such name is kept for the message;
                            // STOPPED ones stay stopped. With it off, all three become STOPPED.
                            // None of these changes is saved here.
                            if(fileItem.getStatus()==TaskStatus.NEW.getStatus()||fileItem.getStatus()==TaskStatus.RUNNING.getStatus()||fileItem.getStatus()==TaskStatus.STOPPED.getStatus()){
                                if(continueDownload){
                                    //未完成的显示下载中
                                    if(fileItem.getStatus()!=TaskStatus.STOPPED.getStatus()){
                                        if(StringUtils.isEmpty(name)){
                                            name=fileItem.getName();
                                        }
                                        fileItem.setStatus(TaskStatus.NEW.getStatus());
                                        fileItem.setSpeedPro(0L);
                                    }else{
                                        fileItem.setStatus(TaskStatus.STOPPED.getStatus());
                                    }
                                }else{
                                    fileItem.setStatus(TaskStatus.STOPPED.getStatus());
                                }
                            }
                            // fileMap is rebuilt for every page, so only the first record per
                            // file_id within one page reaches the table; the same file_id on
                            // another page is added again.
                            if(!fileMap.containsKey(fileItem.getFile_id())){
                                fileMap.put(fileItem.getFile_id(),"");
                                Platform.runLater(()->{
                                    downloadRecordTableView.getItems().add(fileItem);
                                });
                            }
                        }
                    }else{
                        allLoad=true;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // The message appears only when resuming found an unfinished record that was not
            // stopped, and its count is the table size read from this thread at that moment.
            if(continueDownload&&!downloadRecordTableView.getItems().isEmpty()){
                if(StringUtils.isNotEmpty(name)){
                    BaseViewModel.MsgCenter.publish("message",200,"继续下载《"+name+"》等"+downloadRecordTableView.getItems().size()+"个任务！");
                }

            }
        }).start();
    }
    /**
     * A null filter becomes "" and is trimmed; a null item then returns without doing anything
     * else. The local folder named after the item is made under savePath before the walk begins.
     */
    public static void downloadFolder(String user_id,FileItem fileItem,String savePath,String filter){
        if(null==filter){
            filter="";
        }
        filter=filter.trim();
        if(null==fileItem){
            return;
        }
        File downloadFolder=new File(savePath,fileItem.getName());
        if(!downloadFolder.exists()){
            downloadFolder.mkdirs();
        }
        // A copy is needed because filter is reassigned above, and a lambda may capture only an
        // effectively final variable.
        String finalFilter = filter;
        new Thread(()->{
            BaseViewModel.MsgCenter.publish("message", 200, "开始下载《" + fileItem.getName() + "》下的所有文件...");
            FileItem startFileItem = new FileItem();
            startFileItem.setNext_marker("first");
            startFileItem.setName(fileItem.getName());
            startFileItem.setDrive_id(fileItem.getDrive_id());
            startFileItem.setFile_id(fileItem.getFile_id());
            startFileItem.setPath(downloadFolder.getAbsolutePath());
            List<FileItem> startItemList=new ArrayList<>();
            startItemList.add(startFileItem);
            // A new pool with parallelism 5 serves this one folder, and invoke blocks this worker
            // thread until DownloadFolderTask returns the totals used in the messages.
            ForkJoinPool forkjoinPool = new ForkJoinPool(5);
            try {
                DownloadInfo completed = forkjoinPool.invoke(new DownloadFolderTask(startItemList,BaseViewModel.userRecord.getUser_id(), finalFilter));
                BaseViewModel.MsgCenter.publish("message", 200, "《" + fileItem.getName() + "》下共有 " + completed.getNum() + " 个文件已提交下载任务!");
                LogUtils.info("开始下载文件夹《" + fileItem.getName() + "》,共"+completed.getNum()+"个文件（" + StringUtils.formatFileSize(completed.getSize()) + "）！");
            }catch (Exception ex){
                ex.printStackTrace();
                BaseViewModel.MsgCenter.publish("message", 500, "《" + fileItem.getName() + "》下的文件列表读取出错，下载未全部提交！");
            }finally {
                // Shut down in finally so the pool's workers end even when the walk fails.
                forkjoinPool.shutdown();
            }
        }).start();
    }
}
