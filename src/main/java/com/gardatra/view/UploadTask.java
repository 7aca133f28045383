/*
 * Uploads one local file to a remote drive in numbered parts, as a JavaFX background task, and
 * keeps an UploadRecord's status, progress and speed current for the view. The call method checks
 * the file and picks a part size. With no stored upload id, it tries a hash-only rapid upload,
 * falling back to creating the file. With a stored id, it resumes by asking the server which parts
 * already arrived. Parts then go one at a time through a single-thread executor; uploadPart
 * fetches a per-part URL and PUTs the bytes. A timer turns the shared byte counter into progress
 * and speed, and stop or cancel interrupts pending parts and shuts the timer and executor down.
 */
package com.gardatra.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.SlicePageInfo;
import com.gardatra.entity.TaskStatus;
import com.gardatra.entity.UploadRecord;
import com.gardatra.utils.AliApiUtils;
import com.gardatra.utils.CountingFileRequestBody;
import com.gardatra.utils.FileHashkeyUtil;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.SpeedSession;
import com.gardatra.utils.StringUtils;
import com.torrono.xJavaFxTool.utils.TooltipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import javafx.concurrent.Task;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs call on a background thread; stop and cancel may be invoked from another thread while parts
 * are still pending.
 */
public class UploadTask extends Task {

    /**
     * One future per slice, in slice order; call joins them and stop cancels them.
     */
    List<Future<Boolean>> futures = new ArrayList<>();

    UploadRecord uploadRecord;

    Timer timer;

    /**
     * Bytes confirmed or in flight across all parts; the worker thread adds to it, resumed parts
     * pre-fill it, and the timer thread reads it, hence a LongAdder.
     */
    LongAdder finishBytes = new LongAdder();

    Main main;

    /**
     * Fed raw byte counts by the upload listener and read once per timer tick for the displayed
     * speed.
     */
    SpeedSession uploadSpeed;

    /**
     * A single thread means parts are sent strictly one after another in slice order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public UploadTask(Main main, UploadRecord record) {
        this.main = main;
        this.uploadRecord = record;

        uploadSpeed = new SpeedSession(1000);

        // Sets the task's title property to the record's name for the UI.
        updateTitle(record.getName());
    }

    @Override
    protected Object call() throws Exception {
        try {
            File localFile = new File(uploadRecord.getFile_path());
            if (!localFile.exists()) {
                if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                    TooltipUtil.fail(null,"上传失败！本地文件不存在！");
                }
                try {
                    uploadRecord.setStatus(TaskStatus.FAILED.getStatus());
                    uploadRecord.setProgress(100.0);
                    uploadRecord.setSpeed(0);
                    uploadRecord.setEnd_time(System.currentTimeMillis());
                    DatabaseHelper.getInstance().uploadRecordDao.createOrUpdate(uploadRecord);
                } catch (Exception e) {
                }
                return null;
            }
            long fileSize = localFile.length();
            // The setting is in megabytes; the default 20 gives 20971520 bytes. A non-numeric
            // setting throws here and the outer catch marks the record FAILED.
            long part_size = Long.parseLong(DatabaseHelper.getInstance().getSetting("default_upload_part_size", "20")) * 1024L * 1024L;
            // Caps the part count at 1000 by widening parts; for example a 53687091200-byte file
            // gives 2560 parts of 20 MB, so part_size becomes ceil(53687091200 / 1000) = 53687092
            // bytes.
            long check_total = (long) Math.ceil(fileSize * 1.0 / part_size);
            if (check_total > 1000) {
                part_size = (long) Math.ceil(fileSize * 1.0 / 1000);
            }

            SlicePageInfo slicePageInfo = FileUtil.splitPage(fileSize, part_size);
            Map<Long, String> finishedMap = new HashMap<>();//已经完成的分片列表
            if (StringUtils.isEmpty(uploadRecord.getUpload_id())) {//开始新建上传
                String msg = "";
                boolean canRapidUpload = false;
                // Files of 1024 bytes or less skip rapid upload and go straight to createFile.
                if (fileSize > 1024) {//文件大于1K，优先尝试秒传
                    // Above 20971520 bytes, a cheap hash of the first 1024 bytes is sent first.
                    // Only a PreHashMatched reply leads on to the full-hash attempt. Any other
                    // reply stays in msg and is used as the create response, so createFile is
                    // skipped.
                    if (fileSize > 1024 * 1024 * 20) {//文件大于20M，预哈希秒传
                        //取文件前1024字节做sha1，请求预哈希秒传
                        String pre_hash = FileUtil.sha1(FileUtil.getBytes(localFile, 0, 1024));
                        msg = AliApiUtils.createFileWithRapidUpload(
                                uploadRecord.getDriver_id(),
                                uploadRecord.getParent_file_id(),
                                uploadRecord.getName().trim(),
                                "file",
                                "auto_rename",
                                slicePageInfo,
                                pre_hash,
                                fileSize,
                                "",
                                ""
                        );
                        if (StringUtils.isNotEmpty(msg) && msg.contains("\"code\":\"PreHashMatched\"")) {
                            canRapidUpload = true;
                            msg = "";
                        }
                    } else {
                        //不大于20M，尝试全量sha1秒传
                        canRapidUpload = true;
                    }
                }
                // The full-hash attempt sends the content hash plus a proof code derived from the
                // file and access token, and no pre-hash.
                if (canRapidUpload) {
                    //计算秒传请求所需要的proof_code
                    String proof_code = FileUtil.getProof_code(localFile, DatabaseHelper.getAccessToken());
                    //计算文件sha1值
                    String content_hash = FileHashkeyUtil.Getsha1HashCode(uploadRecord);

                    msg = AliApiUtils.createFileWithRapidUpload(
                            uploadRecord.getDriver_id(),
                            uploadRecord.getParent_file_id(),
                            uploadRecord.getName().trim(),
                            "file",
                            "auto_rename",
                            slicePageInfo,
                            "",
                            fileSize,
                            proof_code,
                            content_hash
                    );
                }
                // Reached with an empty msg when the file is 1024 bytes or less, or when the rapid
                // request returned nothing.
                if (StringUtils.isEmpty(msg)) {
                    msg = AliApiUtils.createFile(
                            uploadRecord.getDriver_id(),
                            uploadRecord.getParent_file_id(),
                            uploadRecord.getName().trim(),
                            "file",
                            "auto_rename",
                            slicePageInfo
                    );
                }
                JSONObject obj = JSON.parseObject(msg);
                // A message key marks an error reply; the task returns without changing the
                // record's status.
                if (obj.containsKey("message")) {//出错
                    if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                        TooltipUtil.fail(null,"新建文件出错了！" + obj.getString("message"));
                    }
                    return null;
                }
                //判断是否是秒传文件
                Boolean rapid_upload = obj.getBoolean("rapid_upload");
                // The server already holds this content, so the record is finished without sending
                // any bytes.
                if (null != rapid_upload && rapid_upload) {
                    try {
                        uploadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                        uploadRecord.setProgress(100.0);
                        uploadRecord.setSpeed(0);
                        uploadRecord.setEnd_time(System.currentTimeMillis());
                        DatabaseHelper.getInstance().uploadRecordDao.createOrUpdate(uploadRecord);
                        if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                            TooltipUtil.success(uploadRecord.getName(),"文件上传完成！（秒传）");
                        }
                        main.checkRefresh(uploadRecord.getParent_file_id());
                    } catch (Exception e) {
                    }
                    return null;
                }
                String upload_id = obj.getString("upload_id");
                String file_id = obj.getString("file_id");
                // Persisting these ids makes a later run of this record take the resume branch
                // below instead of creating the file again.
                uploadRecord.setUpload_id(upload_id);
                uploadRecord.setFile_id(file_id);
                try {
                    DatabaseHelper.getInstance().uploadRecordDao.update(uploadRecord);
                } catch (Exception e) {
                }
            } else {
                // Resume path: only keys of finishedMap matter, and each server part_size is
                // credited to finishBytes so progress restarts from what is already stored.
                String msg = AliApiUtils.listUploadedParts(
                        uploadRecord.getDriver_id(),
                        uploadRecord.getFile_id(),
                        uploadRecord.getUpload_id()
                );
                JSONObject obj = JSON.parseObject(msg);
                if (obj.containsKey("uploaded_parts")) {
                    JSONArray uploaded_parts = obj.getJSONArray("uploaded_parts");
                    if (null != uploaded_parts && !uploaded_parts.isEmpty()) {
                        for (Object part : uploaded_parts) {
                            JSONObject pObj = (JSONObject) part;
                            finishedMap.put(pObj.getLong("part_number"), "");
                            if (pObj.containsKey("part_size")) {
                                finishBytes.add(pObj.getLong("part_size"));
                            }
                        }
                    }
                }
            }
            int timerRate = 1000;
            timer = new Timer();
            TimerTask task = new TimerTask() {
                String last_progress = "";

                @Override
                public void run() {
                    //计算进度
                    String progress = String.format(Locale.ROOT, "%.2f", finishBytes.sum() * 1.0f / uploadRecord.getSize() * 100);
                    // The record is only touched when the two-decimal string changes.
                    if (!last_progress.equalsIgnoreCase(progress)) {
                        uploadRecord.setProgress(Double.parseDouble(progress));
                        last_progress = progress;
                    }
                    //计算速度
                    if (uploadRecord.getStatus() == TaskStatus.RUNNING.getStatus()) {
                        // A zero reading while running leaves the last nonzero speed shown; any
                        // other status forces 0.
                        if (uploadSpeed.speed() > 0) {
                            uploadRecord.setSpeed(uploadSpeed.speed());
                        }
                    } else {
                        uploadRecord.setSpeed(0);
                    }
                }
            };
            // First tick after 100 ms, then every 1000 ms until the finally block or stop cancels
            // the timer.
            timer.scheduleAtFixedRate(task, 100, timerRate);
            uploadRecord.setStatus(TaskStatus.RUNNING.getStatus());
            if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                TooltipUtil.info(uploadRecord.getName(), "开始上传...");
            }

            // Each slice's page is matched against the server's part_number keys, so both must use
            // the same numbering.
            for (SliceInfo sliceInfo : slicePageInfo.getSliceInfoList()) {
                futures.add(executorService.submit(new Callable<Boolean>() {
                    private int retry_times = 0;

                    @Override
                    public Boolean call() {
                        //已完成的分片不再继续提交上传
                        if (!finishedMap.containsKey(sliceInfo.getPage())) {
                            // Counts from 0 through 900, so a part gets up to 901 attempts with a
                            // one-second pause after each failure.
                            while (retry_times <= 900) {
                                boolean success = uploadPart(sliceInfo);
                                if (success) {
                                    return success;
                                }
                                retry_times++;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // cancel(true) from stop interrupts this sleep; the flag is
                                    // restored and the part reports failure.
                                    Thread.currentThread().interrupt();
                                    return false;
                                }
                            }
                            return false;
                        }
                        return true;
                    }
                }));
            }
            boolean allSuccess = true;
            // get blocks on each part in order. A cancelled future throws CancellationException,
            // which the outer catch treats as a stop rather than a failure.
            for (Future<Boolean> future : futures) {
                boolean success = future.get();
                if (!success) {
                    allSuccess = false;
                }
            }
            // If any part returned false, no complete call is made.
            if (allSuccess) {
                String completeMsg = AliApiUtils.completeUpload(
                        uploadRecord.getDriver_id(),
                        uploadRecord.getFile_id(),
                        uploadRecord.getUpload_id()
                );
                JSONObject completeObj = null;
                try {
                    completeObj = JSON.parseObject(completeMsg);
                } catch (Exception e) {
                }
                // A null object means the reply could not be parsed; both it and an error message
                // mark the record FAILED.
                if (null == completeObj || completeObj.containsKey("message")) {
                    try {
                        uploadRecord.setStatus(TaskStatus.FAILED.getStatus());
                        uploadRecord.setSpeed(0);
                        uploadRecord.setEnd_time(System.currentTimeMillis());
                        DatabaseHelper.getInstance().uploadRecordDao.createOrUpdate(uploadRecord);
                        if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                            TooltipUtil.fail(uploadRecord.getName(), "文件上传失败！");
                        }
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        uploadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                        uploadRecord.setProgress(100.0);
                        uploadRecord.setSpeed(0);
                        uploadRecord.setEnd_time(System.currentTimeMillis());
                        DatabaseHelper.getInstance().uploadRecordDao.createOrUpdate(uploadRecord);
                        if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                            TooltipUtil.success(uploadRecord.getName(), "文件上传完成！");
                        }
                        main.checkRefresh(uploadRecord.getParent_file_id());
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // A stop cancels the parts and is no failure; any other error ends the record as FAILED.
            if (!(e instanceof CancellationException)) {
                try {
                    uploadRecord.setStatus(TaskStatus.FAILED.getStatus());
                    uploadRecord.setSpeed(0);
                    uploadRecord.setEnd_time(System.currentTimeMillis());
                    DatabaseHelper.getInstance().uploadRecordDao.createOrUpdate(uploadRecord);
                } catch (Exception ex) {
                }
            }
        } finally {
            if (null != timer) {
                timer.cancel();
            }
            // Read into a local because stop sets the field to null, possibly while this block
            // runs.
            ExecutorService service = executorService;
            if (null != service) {
                service.shutdown();
            }
        }
        return null;
    }

    @Override
    public boolean cancel(boolean b) {
        // Interrupts running parts before the task itself is cancelled, so the worker thread does
        // not keep retrying.
        stop();
        return super.cancel(b);
    }

    /**
     * Cancels every submitted part with interruption, stops the timer and discards the executor. A
     * second call throws a NullPointerException on the null executor, which the catch prints.
     */
    public void stop() {
        try {
            for (Future<Boolean> future : futures) {
                future.cancel(true);
            }
            if (null != timer) {
                timer.cancel();
            }
            executorService.shutdown();
            executorService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取分片上传地址并上传该分片
     */
    public boolean uploadPart(SliceInfo sliceInfo) {
        // Counts only this attempt's bytes so a failed attempt can be subtracted from finishBytes
        // and a retry does not count the part twice.
        LongAdder attemptBytes = new LongAdder();
        try {
            String upload_url = "";
            String msg = AliApiUtils.getUploadUrl(
                    uploadRecord.getDriver_id(),
                    uploadRecord.getFile_id(),
                    uploadRecord.getUpload_id(),
                    sliceInfo
            );
            JSONObject obj = JSON.parseObject(msg);
            // Only the first entry carrying an upload_url is used, since one slice is requested
            // per call.
            if (obj.containsKey("part_info_list")) {
                JSONArray uploaded_parts = obj.getJSONArray("part_info_list");
                if (null != uploaded_parts && !uploaded_parts.isEmpty()) {
                    for (Object part : uploaded_parts) {
                        JSONObject pObj = (JSONObject) part;
                        if (pObj.containsKey("upload_url")) {
                            upload_url = pObj.getString("upload_url");//只取第一个，每次一个分片
                            break;
                        }
                    }
                }
            }
            // No URL means this attempt fails and the caller's retry loop waits and asks again.
            if (StringUtils.isEmpty(upload_url)) {
                return false;
            }

            CountingFileRequestBody fileRequestBody = new CountingFileRequestBody(uploadRecord, sliceInfo, new CountingFileRequestBody.ProgressListener() {
                @Override
                public void transferred(long byteCount) {
                    // Called as the body is written, so finishBytes and speed rise during the PUT,
                    // before the server confirms the part.
                    finishBytes.add(byteCount);
                    attemptBytes.add(byteCount);
                    uploadSpeed.buffer((int) byteCount);
                }
            });

            Request.Builder requestBuilder = new Request.Builder();
            // Uses the current user's access token, read at the time of each part, for the
            // per-part upload URL.
            requestBuilder.addHeader(
                    "Authorization",
                    "Bearer " + DatabaseHelper.getInstance().nowUserRecord.getAccess_token()
            );
            Request request = requestBuilder
                    .url(upload_url)
                    .put(fileRequestBody)
                    .build();
            // A new client is built for every part attempt.
            OkHttpClient okHttpClient = new OkHttpClient();
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx reply rolls back the bytes this attempt added so progress falls
                    // back to the confirmed total.
                    finishBytes.add(-attemptBytes.sum());
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception, including an interrupt from stop, also rolls back this attempt's
            // bytes.
            finishBytes.add(-attemptBytes.sum());
            // Exceptions whose message mentions "interrupted" come from cancelling the task and
            // are not printed.
            if (null == e.getLocalizedMessage() || !e.getLocalizedMessage().toLowerCase().contains("interrupted")) {//非强制取消任务的异常
                e.printStackTrace();
            }
        }
        return false;
    }
}
