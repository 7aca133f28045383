/*
 * Runs one upload task for an UploadRecord and picks its path from the user's disk type: disk type
 * 1 does a multipart upload to Aliyun Drive, and disk type 2 does a 115 upload whose bytes go
 * through Aliyun OSS. call() dispatches to the path, and both paths share finishBytes, uploadSpeed
 * and a Timer that writes progress and speed into the record about once a second. The Drive path
 * creates the remote file, trying rapid upload first, or resumes by listing the parts already
 * uploaded. It then queues one task per slice on a single-thread executor; uploadPart PUTs each
 * slice with retries, and completeUpload runs only when every slice succeeded. stop() may run on
 * another thread: it cancels the slice futures, sets stopped, then polls until allStopped, which
 * is set in the finally block of whichever upload method ran or directly by stop() when hasStart
 * is still false. Results are saved through uploadRecordDao and announced through MsgCenter.
 */
package com.gardatra.view.transfer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.event.ProgressEventType;
import com.aliyun.oss.model.Callback;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.gardatra.AppStore;
import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.SlicePageInfo;
import com.gardatra.entity.TaskStatus;
import com.gardatra.entity.UploadRecord;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.feign.Pan115UploadInitResp;
import com.gardatra.feign.Pan115UploadOssInfo;
import com.gardatra.feign.Pan115UploadParam;
import com.gardatra.utils.CountingFileRequestBody;
import com.gardatra.utils.FileHashkeyUtil;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.IntSwitchUtils;
import com.gardatra.utils.SpeedSession;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.vo.ShareItemVo;

import java.io.File;
import java.io.IOException;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;

/**
 * 上传线程
 */
public class UploadThread implements Callable<UploadRecord> {

    private final static Logger logger = Logger.getLogger("snail");

    /**
     * Holds one future per slice submitted in uploadToAliPan. It is a copy-on-write list so stop()
     * can iterate and cancel from another thread while the upload thread is still adding to it.
     */
    List<Future<Boolean>> futures = new CopyOnWriteArrayList<Future<Boolean>>();

    /**
     * The record is changed in place by the timer, the progress listeners and the failure
     * handling, and each outcome is saved through uploadRecordDao.
     */
    UploadRecord uploadRecord;

    /**
     * The timer is created only after the remote file is ready to receive bytes and stays null
     * before that, which is why stop() and both finally blocks check it for null.
     */
    Timer timer;

    /**
     * Counts the bytes treated as uploaded. Resumed parts add their sizes up front, each sent
     * chunk adds its count, and a failed part attempt subtracts its own share, so the timer's
     * percentage can fall back after a failed part.
     */
    LongAdder finishBytes = new LongAdder();

    /**
     * Per-task speed meter fed with each sent chunk; the timer reads it to fill the record's
     * speed.
     */
    SpeedSession uploadSpeed;

    /**
     * Slices submitted here run one at a time in submission order. uploadToAliPan shuts it down in
     * its finally block, and stop() calls shutdownNow and then sets the field to null.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * 128 * 1024 = 131072 bytes, the length of the leading block hashed for the 115 preid.
     */
    private static final int CHUNK_SIZE = 128 * 1024;

    /**
     * 是否手动停止
     */
    private volatile boolean stopped = false;

    /**
     * 是否已经结束
     */
    private volatile boolean allStopped = false;

    /**
     * Set true as the first step of either upload method. While it is false, stop() knows no
     * finally block will ever set allStopped, so it sets that flag itself.
     */
    private volatile boolean hasStart = false;

    public UploadThread(UploadRecord uploadRecord) {
        this.uploadRecord = uploadRecord;
        uploadSpeed = new SpeedSession(1000);
    }

    /**
     * 上传到阿里云盘
     * @return
     */
    private UploadRecord uploadToAliPan() {
        // The whole body sits inside try so the finally block cancels the timer, shuts down the
        // executor and sets allStopped on every exit, the early returns included.
        try {
            hasStart = true;
            if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                BaseViewModel.MsgCenter.publish("message", 200, "开始上传文件《" + this.uploadRecord.getName() + "》");
            }

            // A missing local file marks the record FAILED with progress 100 and returns null
            // before any timer or remote call exists.
            File localFile = new File(uploadRecord.getFile_path());

            if (!localFile.exists()) {
                if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                    BaseViewModel.MsgCenter.publish("message", 500, "上传失败！本地文件《" + uploadRecord.getFile_path() + "》不存在！");
                }
                try {
                    uploadRecord.setStatus(TaskStatus.FAILED.getStatus());
                    uploadRecord.setProgress(100D);// 进度已100
                    uploadRecord.setSpeed(0);// 设置速度为0
                    uploadRecord.setEnd_time(System.currentTimeMillis());//完成时间
                    BaseViewModel.uploadRecordDao.createOrUpdate(uploadRecord);
                } catch (Exception e) {
                }
                return null;
            }

            long fileSize = localFile.length();
            // 分片大小（MB），分片数超过1000时按1000片重新计算
            long part_size = Long.parseLong(BaseViewModel.getSetting("default_upload_part_size", "20")) * 1024 * 1024;
            // Example: a 30 GiB file of 32212254720 bytes with the default 20 MiB parts gives 1536
            // parts, which is over 1000, so part_size becomes ceil(32212254720 / 1000) = 32212255
            // bytes and the file splits into 1000 parts.
            long check_total = (long) Math.ceil((fileSize * 1.0) / part_size);
            if (check_total > 1000) {
                part_size = (long) Math.ceil((fileSize * 1.0) / 1000);
            }
            // Each slice's page number is matched against the server's part_number values in
            // finishedMap.
            SlicePageInfo slicePageInfo = FileUtil.splitPage(fileSize, part_size);
            // Only the keys matter here; the values are empty strings, and the map stays empty for
            // a new upload.
            Map<Long, String> finishedMap = new HashMap<>();

            // The description sent at creation depends on encryption mode: mode 1 sends a fixed
            // tag, mode 2 sends a tag that carries the user id, and any other mode sends an empty
            // string.
            String description = "";
            if (uploadRecord.getEncryption_mode() == 1) {
                description = "woniuEncrypt1";
            } else if (uploadRecord.getEncryption_mode() == 2) {
                description = "woniuEncrypt2_" + uploadRecord.getUser_id();
            }

            // 相册：父目录为虚拟目录时，实际上传到根目录
            String check_parent_file_id = uploadRecord.getParent_file_id();
            // Only this local copy is rewritten. The record keeps the prefixed id, so the album
            // branches after upload still see it and add the file to the album.
            if (check_parent_file_id.startsWith("album_-_")) {
                check_parent_file_id = "root";
            }

            // An empty upload_id means the file has not been created remotely yet. Otherwise the
            // task resumes through the else branch.
            if (StringUtils.isEmpty(uploadRecord.getUpload_id())) {
                JSONObject createFileObj = null;
                boolean canRapidUpload = false;

                // Files of 1024 bytes or less skip both rapid attempts, because createFileObj
                // stays null and the plain createFile call below runs.
                if (fileSize > 1024) {// SHA1 is computed based on 1k
                    // Above 20 MiB (20971520 bytes), a cheap pre-hash of the first 1024 bytes is
                    // sent first. The full proof is computed only when the server answers with
                    // code PreHashMatched. Files from 1025 bytes up to 20 MiB go straight to the
                    // full rapid attempt.
                    if (fileSize > 20 * 1024 * 1024) {
                        // 20M+文件（秒传）
                        byte[] preHashBytes = FileUtil.getBytes(localFile, 0, 1024);
                        // The first 1024 bytes are XORed according to encryption mode before
                        // hashing: mode 1 uses AppStore.gardatraEncBytes and mode 2 uses the
                        // hashCode of the user id.
                        if (uploadRecord.getEncryption_mode() == 1) {
                            preHashBytes = FileUtil.xorBytes(preHashBytes, AppStore.gardatraEncBytes);
                        } else if (uploadRecord.getEncryption_mode() == 2) {
                            preHashBytes = FileUtil.xorBytes(preHashBytes, uploadRecord.getUser_id().hashCode());
                        }
                        String pre_hash = FileUtil.sha1(preHashBytes);
                        // If this response is non-null but not PreHashMatched, canRapidUpload
                        // stays false and createFileObj is already set. The createFile fallback is
                        // then skipped and this response is used as the creation result.
                        createFileObj = AliOpenApiUtils.createFileWithRapidUpload(uploadRecord.getDriver_id(), check_parent_file_id, uploadRecord.getName().trim(), "file", "auto_rename", description, slicePageInfo, pre_hash, fileSize, "", "");
                        if (null != createFileObj && "PreHashMatched".equalsIgnoreCase(createFileObj.getString("code"))) {
                            canRapidUpload = true;
                        }
                    } else {
                        // 20M以内文件（秒传）
                        canRapidUpload = true;
                    }
                }

                if (canRapidUpload) {
                    // 计算秒传校验码与内容哈希
                    String proof_code = FileUtil.getProof_code(localFile
                            , BaseViewModel.userRecord.getOpen_access_token()
                            , uploadRecord.getEncryption_mode(), uploadRecord.getUser_id());
                    String content_hash = FileHashkeyUtil.Getsha1HashCode(uploadRecord);

                    // This second call sends an empty pre_hash together with proof_code and
                    // content_hash, and it replaces any earlier response.
                    createFileObj = AliOpenApiUtils.createFileWithRapidUpload(uploadRecord.getDriver_id(), check_parent_file_id, uploadRecord.getName().trim(), "file", "auto_rename", description, slicePageInfo, "", fileSize, proof_code, content_hash);
                }
                // 秒传创建失败时改为普通创建
                if (null == createFileObj) {
                    createFileObj = AliOpenApiUtils.createFile(uploadRecord.getDriver_id(), check_parent_file_id, uploadRecord.getName().trim(), "file", "auto_rename", description, slicePageInfo);
                }

                // A response that contains a message key counts as a creation error: a tip is
                // shown and the method returns null, with the finally block still running.
                if (createFileObj.containsKey("message")) {
                    if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                        BaseViewModel.MsgCenter.publish("message", 500, "新建文件出错了！" + createFileObj.getString("message"));
                    }
                    return null;
                }

                // When rapid_upload is true the server already has the content, so the record is
                // finished without sending any bytes and no timer is ever created.
                Boolean rapid_upload = createFileObj.getBoolean("rapid_upload");
                if (rapid_upload != null && rapid_upload) {
                    // 秒传成功：直接返回
                    try {
                        uploadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                        uploadRecord.setProgress(100D);// 进度已100
                        uploadRecord.setSpeed(0);// 设置速度为0
                        uploadRecord.setEnd_time(System.currentTimeMillis());//完成时间
                        BaseViewModel.uploadRecordDao.createOrUpdate(uploadRecord);
                        if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                            BaseViewModel.MsgCenter.publish("message", 200, "文件《" + this.uploadRecord.getName() + "》上传完成！（秒传）");
                        }

                        if (uploadRecord.getParent_file_id().startsWith("album_-_")) {
                            // 相册id
                            String album_id = uploadRecord.getParent_file_id().substring("album_-_".length());
                            // Here the drive and file ids come from the server response. The
                            // normal path below uses the record's own ids.
                            ShareItemVo shareItemVo = new ShareItemVo(createFileObj.getString("drive_id"), createFileObj.getString("file_id"));
                            List<ShareItemVo> shareItemVos = new ArrayList<ShareItemVo>();
                            shareItemVos.add(shareItemVo);
                            BaseViewModel.aliWebApi.addAlbumFiles(album_id, shareItemVos);
                        }

                        BaseViewModel.MsgCenter.publish("refreshFileList_" + uploadRecord.getDriver_id(), uploadRecord.getParent_file_id());
                    } catch (Exception e) {
                    }
                    // A rapid success returns null to the caller, not the record.
                    return null;
                }

                String upload_id = createFileObj.getString("upload_id");
                String file_id = createFileObj.getString("file_id");
                // Saving upload_id and file_id on the record lets a later run take the resume
                // branch. A failed save is ignored.
                uploadRecord.setUpload_id(upload_id);
                uploadRecord.setFile_id(file_id);

                try {
                    BaseViewModel.uploadRecordDao.update(uploadRecord);
                } catch (Exception e) {
                }
            } else {
                // 继续上传：获取已完成的片集合
                JSONObject obj = BaseViewModel.aliOpenApi.listUploadedParts(uploadRecord.getDriver_id(), uploadRecord.getFile_id(), uploadRecord.getUpload_id());
                // Each listed part goes into finishedMap so its slice task returns true without
                // sending again, and its part_size is pre-added to finishBytes so progress starts
                // from the amount already uploaded.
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
                    // Example: with 5242880 of 20971520 bytes finished, the string is "25.00". The
                    // record's progress is written only when this string changes from the last
                    // tick.
                    String progress = String.format(Locale.ROOT, "%.2f", (finishBytes.sum() * 1.0f / uploadRecord.getSize()) * 100);
                    if (!last_progress.equalsIgnoreCase(progress)) {
                        uploadRecord.setProgress(Double.parseDouble(progress));
                        last_progress = progress;
                    }
                    // While RUNNING, a zero speed sample leaves the last non-zero speed on the
                    // record. Any other status forces the speed to 0.
                    if (uploadRecord.getStatus() == TaskStatus.RUNNING.getStatus()) {
                        if (uploadSpeed.speed() > 0) {
                            uploadRecord.setSpeed(uploadSpeed.speed());
                        }
                    } else {
                        uploadRecord.setSpeed(0);
                    }
                }
            };
            // The first tick comes after 100 ms and later ticks every 1000 ms.
            timer.scheduleAtFixedRate(task, 100, timerRate);

            // RUNNING is set only after the timer starts, and it is what lets the timer report
            // speed.
            uploadRecord.setStatus(TaskStatus.RUNNING.getStatus());
            try {
                BaseViewModel.uploadRecordDao.update(uploadRecord);
            } catch (Exception e) {
            }

            for (SliceInfo sliceInfo : slicePageInfo.getSliceInfoList()) {
                // One task is queued per slice. Because the executor has a single thread, parts
                // are sent in list order, one after another.
                futures.add(executorService.submit(new Callable<Boolean>() {
                    // The loop runs while retry_times is at most 5, so a slice gets up to six
                    // attempts with a 1 s pause after each failure, the sixth included, and then
                    // returns false.
                    private int retry_times = 0;

                    @Override
                    public Boolean call() {
                        // Slices the server already reported as uploaded return true at once.
                        if (!finishedMap.containsKey(sliceInfo.getPage())) {
                            // 分片失败或异常时进行重试
                            while (retry_times <= 5) {
                                int flag = uploadPart(sliceInfo);
                                if (1 == flag) {
                                    return true;
                                } else if (-1 == flag) {
                                    // 手动停止情况
                                    return false;
                                }
                                retry_times++;
                                try {
                                    // An interrupted sleep, for example from cancel(true), is
                                    // ignored. The next uploadPart call returns -1 once stop() has
                                    // set stopped.
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            return true;
                        }
                        return false;
                    }
                }));
            }

            boolean allSuccess = true;
            for (Future<Boolean> future : futures) {
                // Futures are awaited in submission order. A future cancelled by stop() throws
                // CancellationException here, which goes to the outer catch.
                boolean success = future.get();
                if (!success) {
                    allSuccess = false;// 一旦有一个失败，整个上传任务即失败
                }
            }
            if (allSuccess) {
                // completeUpload runs only when every slice returned true, and its response is not
                // inspected.
                BaseViewModel.aliOpenApi.completeUpload(uploadRecord.getDriver_id(), uploadRecord.getFile_id(), uploadRecord.getUpload_id());

                try {
                    uploadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                    uploadRecord.setProgress(100D);// 进度已100
                    uploadRecord.setSpeed(0);// 设置速度为0
                    uploadRecord.setEnd_time(System.currentTimeMillis());//完成时间
                    BaseViewModel.uploadRecordDao.createOrUpdate(uploadRecord);
                    if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                        BaseViewModel.MsgCenter.publish("message", 200, "文件《" + this.uploadRecord.getName() + "》上传完成！");
                    }

                    BaseViewModel.MsgCenter.publish("refreshFileList_" + uploadRecord.getDriver_id(), uploadRecord.getParent_file_id());
                } catch (Exception e) {
                }

                // 相册
                if (uploadRecord.getParent_file_id().startsWith("album_-_")) {
                    // 相册id
                    String album_id = uploadRecord.getParent_file_id().substring("album_-_".length());
                    // Uses the driver id and file id stored on the record at creation, or loaded
                    // with it when resuming.
                    ShareItemVo shareItemVo = new ShareItemVo(uploadRecord.getDriver_id(), uploadRecord.getFile_id());
                    List<ShareItemVo> shareItemVos = new ArrayList<>();
                    shareItemVos.add(shareItemVo);

                    BaseViewModel.aliWebApi.addAlbumFiles(album_id, shareItemVos);
                }
            } else if (!stopped) {
                markFailed(uploadRecord, "文件《" + this.uploadRecord.getName() + "》上传失败！");
            }
        } catch (Exception e) {
            logger.error(e);
            // A cancellation, or any exception while stopped, is only logged and the record is not
            // marked failed.
            if (!stopped && !(e instanceof CancellationException)) {
                markFailed(uploadRecord, "上传文件失败！" + e.getMessage());
            }
        } finally {
            if (null != timer) {
                timer.cancel();
            }
            // Any encryption mode above 0 sets flag 1 in the user's used_function through
            // IntSwitchUtils. The user record is saved only when that flag was not already set.
            if (uploadRecord.getEncryption_mode() > 0) {
                try {
                    // 记录使用过加解密功能
                    int old = BaseViewModel.userRecord.getUsed_function();
                    if (!IntSwitchUtils.check(old, 1)) {
                        BaseViewModel.userRecord.setUsed_function(IntSwitchUtils.add(old, 1));
                        BaseViewModel.userRecordDao.update(BaseViewModel.userRecord);
                    }
                } catch (Exception e) {
                }
            }

            //标志线程彻底结束：手动结束或自动结束
            ExecutorService service = executorService;
            // The field is read into a local first because stop() may set it to null from another
            // thread.
            if (null != service) service.shutdown();
            // Set last, so stop()'s wait ends only after the timer and executor have been dealt
            // with.
            allStopped = true;
        }
        // Returns the record after normal completion and after caught exceptions. The early
        // returns above give null instead.
        return uploadRecord;
    }

    /**
     * When the state is true and the code is 700, 701 or 702, or the status is 6, 7 or 8, the
     * server is asking for a second check. The method hashes the requested byte range, puts the
     * result and sign_key on the same parameter object, calls init again and recurses for as long
     * as each response asks for another check.
     */
    private Pan115UploadInitResp handlePan115UploadInitResp(UploadRecord uploadRecord, Pan115UploadParam uploadParam, JSONObject initObj) {
        File localFile = new File(uploadRecord.getFile_path());
        Pan115UploadInitResp resp = Pan115UploadInitResp.parse(initObj);
        if (resp.isState() && (resp.getCode() == 701 || resp.getCode() == 702 || resp.getCode() == 700 || resp.getStatus() == 6 || resp.getStatus() == 7 || resp.getStatus() == 8)) {
            // 需要二次校验：按返回的区间计算SHA1后重新初始化
            String[] checkPos = resp.getSign_check().split("-");
            // sign_check has the form "start-end" and the range includes both ends. For example,
            // "0-131071" reads 131072 bytes from offset 0, and their SHA1 is sent in upper case as
            // sign_val.
            String checkSha1 = FileUtil.sha1(FileUtil.getBytes(localFile, Long.parseLong(checkPos[0]), Long.parseLong(checkPos[1]) - Long.parseLong(checkPos[0]) + 1));
            uploadParam.setSign_key(resp.getSign_key());
            uploadParam.setSign_val(checkSha1.toUpperCase());

            // The same parameter object is reused, so the file name, fileid, preid and target from
            // the first init are sent again.
            JSONObject checkObj = BaseViewModel.pan115Api.uploadInit(BaseViewModel.userRecord.getOpen_access_token(), uploadParam);
            return handlePan115UploadInitResp(uploadRecord, uploadParam, checkObj);
        }
        return resp;
    }

    /**
     * Builds an OSS client from the temporary credentials in ossInfo and sends the whole file in
     * one PutObject to the bucket and object named by the init response, with an upload callback
     * attached. It returns the put result, or null after marking the record failed, and the client
     * is shut down in every case.
     */
    public PutObjectResult uploadToAliyunOss(Pan115UploadOssInfo ossInfo, Pan115UploadInitResp resp, UploadRecord uploadRecord) throws Exception {
        File localFile = new File(uploadRecord.getFile_path());

        OSS ossClient = new OSSClientBuilder().build(ossInfo.getEndpoint(), ossInfo.getAccessKeyId(), ossInfo.getAccessKeySecret(), ossInfo.getSecurityToken());
        String bucketName = resp.getBucket();
        String objectName = resp.getObject();
        String callbackStr = resp.getCallback();
        // This parsing happens before the try, so an exception here propagates to the caller
        // instead of being handled below.
        JSONObject callbackObj = JSON.parseObject(callbackStr);
        String callbackUrl = callbackObj.getString("callbackUrl");
        String callbackBody = callbackObj.getString("callbackBody");
        try {
            Callback callback = new Callback();
            callback.setCallbackUrl(callbackUrl);
            callback.setCallbackBody(callbackBody);
            callback.setCalbackBodyType(Callback.CalbackBodyType.URL);

            JSONObject callbackVarObj = JSON.parseObject(resp.getCallback_var());
            // Every entry of callback_var becomes a callback variable, with its value converted by
            // toString.
            callbackVarObj.entrySet().forEach(entry -> {
                callback.addCallbackVar(entry.getKey(), entry.getValue().toString());
            });

            // 上传文件。
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, objectName, localFile);
            putObjectRequest.setCallback(callback);
            // The listener sets the record to RUNNING when the transfer starts, adds each
            // transferred byte count to finishBytes and to both speed meters, and on completion
            // finishes the record with progress 100 and refreshes the file list.
            putObjectRequest.setProgressListener(progressEvent -> {
                long byteCount = progressEvent.getBytes();
                ProgressEventType eventType = progressEvent.getEventType();
                switch (eventType) {
                    case TRANSFER_STARTED_EVENT:
                        try {
                            uploadRecord.setStatus(TaskStatus.RUNNING.getStatus());
                            BaseViewModel.uploadRecordDao.update(uploadRecord);
                        } catch (Exception e) {
                        }
                        break;
                    case REQUEST_BYTE_TRANSFER_EVENT:
                        finishBytes.add(byteCount);

                        UploadManager.GlobalUploadSpeedSession.buffer((int) byteCount);

                        // 实际有效上传字节
                        uploadSpeed.buffer((int) byteCount);
                        break;
                    case TRANSFER_COMPLETED_EVENT:
                        try {
                            uploadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                            uploadRecord.setProgress(100D);// 进度已100
                            uploadRecord.setSpeed(0);// 设置速度为0
                            uploadRecord.setEnd_time(System.currentTimeMillis());//完成时间
                            BaseViewModel.uploadRecordDao.createOrUpdate(uploadRecord);
                            if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                                BaseViewModel.MsgCenter.publish("message", 200, "文件《" + uploadRecord.getName() + "》上传完成！");
                            }
                            BaseViewModel.MsgCenter.publish("refreshFileList_" + uploadRecord.getDriver_id(), uploadRecord.getParent_file_id());
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
            });
            // Blocks until the upload and its callback finish or fail.
            return ossClient.putObject(putObjectRequest);
        } catch (OSSException oe) {
            logger.error(oe);
            markFailed(uploadRecord, "上传文件失败！" + oe.getMessage());
        } catch (Throwable ce) {
            logger.error(ce);
            markFailed(uploadRecord, "上传文件失败！" + ce.getMessage());
        } finally {
            if (ossClient != null) {
                ossClient.shutdown();
            }
        }
        return null;
    }

    /**
     * 上传到115网盘
     * @return
     */
    private UploadRecord uploadToPan115() {
        // The finally block cancels the timer and sets allStopped. It does not shut down
        // executorService, which this path never uses; stop() calls shutdownNow on it later.
        try {
            hasStart = true;
            if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                BaseViewModel.MsgCenter.publish("message", 200, "开始上传文件《" + this.uploadRecord.getName() + "》");
            }

            File localFile = new File(uploadRecord.getFile_path());

            if (!localFile.exists()) {
                if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                    BaseViewModel.MsgCenter.publish("message", 500, "上传失败！本地文件《" + uploadRecord.getFile_path() + "》不存在！");
                }
                try {
                    uploadRecord.setStatus(TaskStatus.FAILED.getStatus());
                    uploadRecord.setProgress(100D);// 进度已100
                    uploadRecord.setSpeed(0);// 设置速度为0
                    uploadRecord.setEnd_time(System.currentTimeMillis());//完成时间
                    BaseViewModel.uploadRecordDao.createOrUpdate(uploadRecord);
                } catch (Exception e) {
                }
                return null;
            }

            // 获取SHA1：文件前128K的preSHA1以及文件全部的fileSHA1
            String preSha1 = FileUtil.sha1(FileUtil.getBytes(localFile, 0, CHUNK_SIZE));
            String fullSha1 = FileUtil.sha1(localFile);

            Pan115UploadParam pan115UploadParam = new Pan115UploadParam();
            pan115UploadParam.setFile_name(uploadRecord.getName().trim());
            pan115UploadParam.setFileid(fullSha1);
            pan115UploadParam.setFile_size(localFile.length());
            pan115UploadParam.setPreid(preSha1);
            pan115UploadParam.setTarget("U_1_" + uploadRecord.getParent_file_id());

            JSONObject initObj = BaseViewModel.pan115Api.uploadInit(BaseViewModel.userRecord.getOpen_access_token(), pan115UploadParam);
            Pan115UploadInitResp resp = handlePan115UploadInitResp(uploadRecord, pan115UploadParam, initObj);

            // status=2 表示秒传
            if (resp != null && resp.getStatus() == 2) {
                // 秒传成功：直接返回
                try {
                    uploadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                    uploadRecord.setProgress(100D);// 进度已100
                    uploadRecord.setSpeed(0);// 设置速度为0
                    uploadRecord.setEnd_time(System.currentTimeMillis());//完成时间
                    BaseViewModel.uploadRecordDao.createOrUpdate(uploadRecord);
                    if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                        BaseViewModel.MsgCenter.publish("message", 200, "文件《" + this.uploadRecord.getName() + "》上传完成！（秒传）");
                    }
                    BaseViewModel.MsgCenter.publish("refreshFileList_" + uploadRecord.getDriver_id(), uploadRecord.getParent_file_id());
                    return uploadRecord;
                } catch (Exception e) {
                }
            }

            // 获取进度起个定时器
            int timerRate = 1000;
            timer = new Timer();
            TimerTask task = new TimerTask() {
                String last_progress = "";

                @Override
                public void run() {
                    // Same progress and speed sampling as the Drive path: progress is written only
                    // when the two-decimal string changes, and speed is kept only while RUNNING.
                    String progress = String.format(Locale.ROOT, "%.2f", (finishBytes.sum() * 1.0f / uploadRecord.getSize()) * 100);
                    if (!last_progress.equalsIgnoreCase(progress)) {
                        uploadRecord.setProgress(Double.parseDouble(progress));
                        last_progress = progress;
                    }
                    if (uploadRecord.getStatus() == TaskStatus.RUNNING.getStatus()) {
                        if (uploadSpeed.speed() > 0) {
                            uploadRecord.setSpeed(uploadSpeed.speed());
                        }
                    } else {
                        uploadRecord.setSpeed(0);
                    }
                }
            };
            timer.scheduleAtFixedRate(task, 100, timerRate);

            PutObjectResult putObjectResult = null;
            // Bytes are sent only when the final init response has a true state and code 0.
            // Otherwise the method falls through to the finally block without updating the record.
            if (resp.isState() && resp.getCode() == 0) {
                JSONObject tokenObj = BaseViewModel.pan115Api.uploadGetToken(BaseViewModel.userRecord.getOpen_access_token());
                Pan115UploadOssInfo ossInfo = Pan115UploadOssInfo.parse(tokenObj);
                if (ossInfo != null) {
                    putObjectResult = uploadToAliyunOss(ossInfo, resp, uploadRecord);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            // Failures seen after stop() has set stopped are only logged.
            if (!stopped) {
                markFailed(uploadRecord, "上传文件失败！" + e.getMessage());
            }
        } finally {
            if (null != timer) {
                timer.cancel();
            }
            //标志线程彻底结束：手动结束或自动结束
            allStopped = true;
        }
        return uploadRecord;
    }

    @Override
    public UploadRecord call() {
        // Disk type 1 takes the Drive path and 2 the 115 path. Any other value returns null
        // without setting hasStart, so a later stop() ends right away.
        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            return uploadToAliPan();
        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
            return uploadToPan115();
        }
        return null;
    }

    public void stop() {
        // Futures are cancelled with interruption before stopped is set, and the caller's thread
        // then blocks until the running upload method reaches its finally block.
        try {
            if (futures != null && !futures.isEmpty()) {
                for (Future<Boolean> future : futures) {
                    future.cancel(true);
                }
            }

            stopped = true;
            if (null != timer) {
                timer.cancel();
            }

            // If no upload method has started, nothing will set allStopped, so it is set here to
            // keep the loop below from waiting forever.
            if (!hasStart) {
                // 任务尚未开始执行就被终止，直接标记为已结束
                allStopped = true;
            }
            // Polls every 10 ms until allStopped is set by the upload method's finally block or by
            // the hasStart check above.
            while (!allStopped) {
                Thread.sleep(10);
            }
            if (null != timer) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // shutdownNow interrupts a running slice task and drops queued ones. The field is then
            // set to null, which uploadToAliPan's finally block allows for by reading it into a
            // local first.
            if (null != executorService) {
                executorService.shutdownNow();
            }
            executorService = null;
        }
    }

    /**
     * Sets FAILED, speed 0 and end time, then saves the record, leaving progress at whatever the
     * timer last wrote. Any exception, including one from the save, is swallowed.
     */
    private void markFailed(UploadRecord record, String message) {
        try {
            record.setStatus(TaskStatus.FAILED.getStatus());
            record.setSpeed(0);// 设置速度为0
            record.setEnd_time(System.currentTimeMillis());
            BaseViewModel.uploadRecordDao.createOrUpdate(record);
            if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                BaseViewModel.MsgCenter.publish("message", 500, message);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 上传指定分片
     *
     * @param sliceInfo
     * @return -1：完全退出，无需再重试；1成功；0不成功，可以进行重试
     */
    public int uploadPart(SliceInfo sliceInfo) {
        // Counts only this attempt's bytes, so a failure subtracts exactly its own share from
        // finishBytes. Example: if a 20 MiB part fails after 8 MiB, finishBytes drops by 8388608
        // and the retry counts the slice from zero.
        LongAdder attemptBytes = new LongAdder();
        try {
            // stopped is set by stop(). Returning -1 tells the retry loop not to try this part
            // again.
            if (stopped) {
                return -1;
            }
            String upload_url = "";
            // A fresh upload URL is requested on every attempt. A null answer returns 0, which
            // allows a retry.
            JSONObject obj = AliOpenApiUtils.getUploadUrl(uploadRecord.getDriver_id(), uploadRecord.getFile_id(), uploadRecord.getUpload_id(), sliceInfo);
            if (null == obj) {
                return 0;
            }
            // The first entry of part_info_list that has an upload_url is used.
            if (obj.containsKey("part_info_list")) {
                JSONArray uploaded_parts = obj.getJSONArray("part_info_list");
                if (null != uploaded_parts && !uploaded_parts.isEmpty()) {
                    for (Object part : uploaded_parts) {
                        JSONObject pObj = (JSONObject) part;
                        if (pObj.containsKey("upload_url")) {
                            upload_url = pObj.getString("upload_url");
                            break;
                        }
                    }
                }
            }
            if (StringUtils.isEmpty(upload_url)) {
                // 分片上传地址获取失败
                return 0;
            }

            // The callback adds each reported byteCount to the task total, to this attempt's
            // total, to the manager-wide speed session and to the task's speed meter.
            CountingFileRequestBody body = new CountingFileRequestBody(uploadRecord, sliceInfo, (byteCount, requestBody) -> {
                // 更新分片进度
                finishBytes.add(byteCount);
                attemptBytes.add(byteCount);

                UploadManager.GlobalUploadSpeedSession.buffer((int) byteCount);

                // 当前片段的实际有效上传字节
                uploadSpeed.buffer((int) byteCount);
            });
            Request.Builder requestBuilder = new Request.Builder();
            // The slice is PUT with the user's open access token as a Bearer header.
            requestBuilder.addHeader("Authorization", "Bearer " + BaseViewModel.userRecord.getOpen_access_token());
            Request request = requestBuilder.url(upload_url).put(body).build();
            // A new client with default settings is built for every attempt.
            OkHttpClient okHttpClient = new OkHttpClient();

            Response response = okHttpClient.newCall(request).execute();
            Response responseCopy = response;
            boolean ok = responseCopy != null && responseCopy.isSuccessful();
            if (responseCopy != null) {
                // The response is closed right after its success flag is read, and its body is
                // never consumed.
                responseCopy.close();
            }
            // A non-success status removes this attempt's bytes from the total and returns 0 so
            // the caller retries.
            if (!ok) {
                finishBytes.add(-attemptBytes.sum());
                return 0;
            }
            return 1;
        } catch (IOException ioException) {
            finishBytes.add(-attemptBytes.sum());
            if (stopped) {
                return -1;
            }
            return 0;
        } catch (Exception exception) {
            finishBytes.add(-attemptBytes.sum());
            exception.printStackTrace();
            if (stopped) {
                return -1;
            }

            String message = exception.getLocalizedMessage();
            // Messages that contain "interrupted" are not published as failures. A null message is
            // published and appears as "null" in the text.
            if (message == null || !message.toLowerCase().contains("interrupted")) {
                BaseViewModel.MsgCenter.publish("message", 500, "上传文件失败！" + message);
                logger.error(exception);
                exception.printStackTrace();
            }
            return 0;
        }
    }
}
