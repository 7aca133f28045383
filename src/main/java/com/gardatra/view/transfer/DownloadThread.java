/*
 * Downloads one remote file into a save directory by splitting it into byte-range slices that run
 * in parallel on a fixed thread pool, each writing its bytes at its own offset in a temp file. A
 * per-task index file holds one byte per slice, set to 1 when that slice completes, so a later
 * call() skips finished slices and resumes. call() resolves the download URL, starts a
 * once-per-second timer that copies progress and speed into the DownloadRecord, submits slice
 * jobs, waits on their futures, then renames the temp file and updates the record. stop() cancels
 * the futures, raises the stopped flag that every slice loop polls, and waits until call() has
 * left. The flags, finishBytes, downloadSpeed and the cached downloadUrl are shared between the
 * caller, the timer and the slice threads.
 */
package com.gardatra.view.transfer;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.SlicePageInfo;
import com.gardatra.entity.TaskStatus;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.SSLUtils;
import com.gardatra.utils.SpeedSession;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;

/**
 * 下载线程，将文件分片加入线程池进行下载
 */
public class DownloadThread implements Callable<DownloadRecord> {

    private final static Logger logger = Logger.getLogger("snail");

    File indexFile;//索引文件，记录分页下载进度
    File tempFile;//临时文件
    /**
     * Keys are zero-based slice indexes (slice page minus one), filled from the index file before
     * any slice is submitted.
     */
    HashMap<Long, Boolean> downloadStatusMap = new HashMap<>();//分片下载状态表
    /**
     * Copy-on-write so stop() can iterate and cancel from another thread while call() is still
     * adding futures.
     */
    List<Future<Boolean>> futures = new CopyOnWriteArrayList<>();
    DownloadRecord downloadRecord;
    String indexTempDir;
    String saveDir;
    String downloadUrl;
    Timer timer;
    /**
     * Bytes counted toward progress; a slice attempt that fails subtracts what it added, so
     * retries do not count the same bytes twice.
     */
    LongAdder finishBytes = new LongAdder();
    /**
     * Fed every received chunk length by the slice loops and read by the progress timer.
     */
    SpeedSession downloadSpeed;

    private ExecutorService executorService;

    /**
     * Set by stop(); slice read loops, the retry loop and the result checks poll it to tell a
     * cancel from a network failure.
     */
    private volatile boolean stopped = false;

    /**
     * Set only in call()'s finally; stop() spins until it is true.
     */
    private volatile boolean allStopped = false;

    /**
     * Lets stop() return at once when call() never ran, instead of waiting for an allStopped that
     * would never be set.
     */
    private volatile boolean hasStart = false;

    /**
     * File metadata fetched on the first URL lookup and reused afterwards.
     */
    private FileItem fileItem;

    /**
     * Pool size comes from a setting (default 10) capped at 10, then overridden by disk type: 1
     * gives 3 threads, 2 gives 1. For example the setting "16" gives 10 threads, but on disk type
     * 1 the pool has 3 whatever the setting is.
     */
    public DownloadThread(DownloadRecord downloadRecord) {
        this.downloadRecord = downloadRecord;
        this.downloadRecord.setStart_time(System.currentTimeMillis());
        this.downloadRecord.setEnd_time(System.currentTimeMillis());
        downloadSpeed = new SpeedSession(1000);

        // A non-numeric setting makes parseInt throw; a value of zero or less reaches
        // newFixedThreadPool, which throws IllegalArgumentException.
        int download_split_num = Integer.parseInt(BaseViewModel.getSetting("default_download_split_num", "10"));
        if (download_split_num >= 10) {
            download_split_num = 10;
        }

        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            download_split_num = 3;
        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
            download_split_num = 1;
        }

        executorService = Executors.newFixedThreadPool(download_split_num);

        this.saveDir = downloadRecord.getFile_path();
        File checkFile = new File(this.saveDir);
        if (!checkFile.exists()) checkFile.mkdirs();

        //创建索引临时文件目录
        this.indexTempDir = System.getProperty("user.home") + "/gardatra_data/tmp/";
        File checkIndexFile = new File(this.indexTempDir);
        if (!checkIndexFile.exists()) checkIndexFile.mkdirs();
    }

    /**
     * Fills downloadUrl by one of two paths chosen by disk type; when any lookup step fails, the
     * field keeps its previous value, and getDownloadUrl returns whatever is there.
     */
    private void renewDownloadUrl() {

        // This path resolves folder info to a pick code, then asks for download URLs keyed by file
        // id and takes data[file_id].url.url; it runs only while fileItem is still null.
        if (BaseViewModel.userRecord.getDisk_type() == 2) {
            if (fileItem == null) {
                JSONObject resObj = BaseViewModel.pan115Api.getFolderInfo(BaseViewModel.userRecord.getOpen_access_token(), downloadRecord.getFile_id());
                boolean state = resObj.getBoolean("state");
                if (state && resObj.containsKey("data")) {
                    JSONObject data = resObj.getJSONObject("data");
                    fileItem = new FileItem();
                    fileItem.setFile_id(data.getString("file_id"));
                    fileItem.setName(data.getString("file_name"));
                    fileItem.setDrive_id("115");
                    fileItem.setPickCode(data.getString("pick_code"));

                    JSONObject fileObj = BaseViewModel.pan115Api.getDownloadUrl(BaseViewModel.userRecord.getOpen_access_token(), BaseViewModel.UserAgent, fileItem.getPickCode());
                    if (null != fileObj && fileObj.getBoolean("state")) {
                        JSONObject dataObj = fileObj.getJSONObject("data");
                        if (null != dataObj && dataObj.containsKey(fileItem.getFile_id())) {
                            JSONObject resultObj = dataObj.getJSONObject(fileItem.getFile_id());
                            if (null != resultObj && resultObj.containsKey("url")) {
                                downloadUrl = resultObj.getJSONObject("url").getString("url");
                            }
                        }
                    }
                }
            }
        } else {
            if (fileItem == null) {
                JSONObject fileObj = AliOpenApiUtils.getFileInfo(this.downloadRecord.getDriver_id(), this.downloadRecord.getFile_id());
                if (fileObj != null) {
                    fileItem = BaseViewModel.initFileItem(fileObj);
                }
            }

            // Encryption mode is read from the description prefix: "woniuEncrypt1" gives 1,
            // "woniuEncrypt2" gives 2, and empty or any other text gives 0.
            int encryption_mode = 0;
            if (fileItem != null) {
                String description = fileItem.getDescription();
                if (StringUtils.isEmpty(description)) {
                    encryption_mode = 0;
                } else if (description.startsWith("woniuEncrypt1")) {
                    encryption_mode = 1;
                } else if (description.startsWith("woniuEncrypt2")) {
                    encryption_mode = 2;
                }
            }
            boolean download_auto_decrypt = "true".equalsIgnoreCase(BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "download_auto_decrypt", "true"));
            // Encrypted files with auto-decrypt on (default "true") go through the local proxy;
            // the huge x-oss-expires value keeps getDownloadUrl's expiry check from ever renewing
            // this URL.
            if (encryption_mode > 0 && download_auto_decrypt) {
                this.downloadUrl = BaseViewModel.aliHttpServer.proxyDownload(fileItem) + "&x-oss-expires=9999999999999999";
            } else {
                JSONObject urlObj = AliOpenApiUtils.getAliDownloadUrlObj(this.downloadRecord.getDriver_id(), this.downloadRecord.getFile_id());
                // Without a "url" key the method returns and leaves downloadUrl untouched.
                if (urlObj == null || !urlObj.containsKey("url")) return;

                this.downloadUrl = urlObj.getString("url");

                // An empty url falls back to the streamsUrl entries, jpeg first and then mov.
                if (StringUtils.isEmpty(this.downloadUrl)) {
                    JSONObject streamObj = urlObj.getJSONObject("streamsUrl");
                    if (null != streamObj) {
                        if (streamObj.containsKey("jpeg")) {
                            this.downloadUrl = streamObj.getString("jpeg");
                        } else if (streamObj.containsKey("mov")) {
                            this.downloadUrl = streamObj.getString("mov");
                        }
                    }
                }
            }
        }

    }

    /**
     * Called before every slice request, so each retry re-checks expiry. The x-oss-expires
     * parameter is read as epoch seconds and the URL is renewed when it expires within 60 seconds:
     * with now at 1000 s, an expiry of 1050 is below 1060 and triggers renewal, while 1100 does
     * not. A missing or non-numeric parameter throws inside the try and the current URL is kept.
     */
    private String getDownloadUrl() {
        if (StringUtils.isEmpty(this.downloadUrl)) {
            renewDownloadUrl();
        } else {
            try {
                long oss_expires = Long.parseLong(StringUtils.getUrlParamWithKey(this.downloadUrl, "x-oss-expires"));
                if (oss_expires < (System.currentTimeMillis() + 60 * 1000) / 1000) {
                    renewDownloadUrl();
                }
            } catch (Exception exception) {
            }

        }
        return this.downloadUrl;
    }

    @Override
    public DownloadRecord call() {

        try {
            hasStart = true;
            stopped = false;
            // Throws IOException for a name that escapes the save directory; the outer catch then
            // marks the task FAILED.
            File destFile = resolveInSaveDir(this.downloadRecord.getName());
            // Record id plus file id in the name keeps temp and index files of different tasks
            // apart, and lets a rerun of the same record find its earlier progress.
            tempFile = new File(this.saveDir, this.downloadRecord.getId() + "_" + this.downloadRecord.getFile_id() + ".tmp");//临时文件
            indexFile = new File(this.indexTempDir, this.downloadRecord.getId() + "_" + this.downloadRecord.getFile_id() + ".index");//索引文件

            // A finished file of the expected size short-circuits the whole download; this path
            // returns null instead of the record.
            if (destFile.exists() && destFile.length() == this.downloadRecord.getSize()) {
                if (indexFile.exists()) indexFile.delete();
                this.downloadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                this.downloadRecord.setProgress(100.0);
                this.downloadRecord.setSpeedPro(0L);
                this.downloadRecord.setEnd_time(System.currentTimeMillis());
                try {
                    BaseViewModel.downloadRecordDao.update(this.downloadRecord);
                } catch (Exception ignored) {
                }
                if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                    BaseViewModel.MsgCenter.publish("message", 200, this.downloadRecord.getName(), "文件已存在！");
                }
                return null;
            }

            String downloadUrl = getDownloadUrl();

            // With no URL the record goes back to NEW and null is returned; the finally block
            // still shuts the pool down.
            if (StringUtils.isEmpty(downloadUrl)) {
                this.downloadRecord.setStatus(TaskStatus.NEW.getStatus());
                return null;
            }
            final int timerRate = 1000;
            timer = new Timer();
            // Progress is the percentage with one decimal, formatted with Locale.ROOT so
            // parseDouble always sees a dot: 25 MiB done of 100 MiB gives "25.0". The record is
            // only touched when the text changes.
            TimerTask task = new TimerTask() {
                String last_progress = "";

                @Override
                public void run() {
                    String progress = String.format(Locale.ROOT, "%.1f", ((finishBytes.sum() * 1.0f) / downloadRecord.getSize()) * 100);
                    if (!last_progress.equalsIgnoreCase(progress)) {
                        downloadRecord.setProgress(Double.parseDouble(progress));
                        last_progress = progress;
                    }
                    // Speed is written only while RUNNING and only when positive, so a momentary
                    // zero sample keeps the last shown speed.
                    if (downloadRecord.getStatus() == TaskStatus.RUNNING.getStatus()) {
                        if (downloadSpeed.speed() > 0) {
                            downloadRecord.setSpeedPro(downloadSpeed.speed());
                        }
                    } else {
                        downloadRecord.setSpeedPro(0L);
                    }
                }
            };
            // First run after 100 ms, then every second at a fixed rate.
            timer.scheduleAtFixedRate(task, 100, timerRate);

            //分割文件分页
            long part_size = 50 * 1024 * 1024;
            long check_total = (long) Math.ceil(this.downloadRecord.getSize() * 1.0 / part_size);
            int minPart = 5;
            int maxPart = 1000;
            if (check_total < minPart) {
                part_size = (long) Math.ceil(this.downloadRecord.getSize() * 1.0 / minPart);
                //将分片大小调整为8K的倍数
                part_size = (long) Math.ceil(part_size / (8 * 1024)) * (8 * 1024);

                if (part_size <= (10 * 1024 * 1024)) {
                    part_size = 10 * 1024 * 1024;
                }
            } else if (check_total > maxPart) {
                part_size = (long) Math.ceil(this.downloadRecord.getSize() * 1.0 / maxPart);
                //将分片大小调整为8K的倍数
                part_size = (long) Math.ceil(part_size / (8 * 1024)) * (8 * 1024);

            }

            // One slice spanning the whole file; the slice methods also accept any received length
            // for this extension.
            if (this.downloadRecord.getName().toLowerCase().endsWith(".livp")) {
                part_size = this.downloadRecord.getSize();//livp文件不分片下载
            }

            // getPage() is the slice count and each SliceInfo page is one-based, which is why page
            // - 1 is used to index the status map and the index file.
            SlicePageInfo slicePageInfo = FileUtil.splitPage(this.downloadRecord.getSize(), part_size);

            //初始化临时文件
            if (!tempFile.exists()) {
                FileUtil.createFile(tempFile, this.downloadRecord.getSize());
            } else if (tempFile.length() != this.downloadRecord.getSize()) {//如果文件已存在但大小不一致，删除重新创建
                tempFile.delete();
                indexFile.delete();
                FileUtil.createFile(tempFile, this.downloadRecord.getSize());
            }

            //初始化索引文件
            if (!indexFile.exists()) {
                FileUtil.createFile(indexFile, slicePageInfo.getPage());
            } else if (indexFile.length() != slicePageInfo.getPage()) {//如果文件已存在但大小不一致，删除重新创建
                indexFile.delete();
                FileUtil.createFile(indexFile, slicePageInfo.getPage());
            }

            //读取索引文件，更新分片下载状态
            byte[] indexBs = FileUtil.getBytes(indexFile, 0, slicePageInfo.getPage().intValue());
            for (Long i = 0L; i < slicePageInfo.getPage(); i++) {
                downloadStatusMap.put(i, indexBs[i.intValue()] == 1 ? true : false);
            }


            if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                BaseViewModel.MsgCenter.publish("message", 200, "开始下载《" + this.downloadRecord.getName() + "》");
            }
            //更新状态为操作中
            this.downloadRecord.setStatus(TaskStatus.RUNNING.getStatus());
            try {
                BaseViewModel.downloadRecordDao.update(this.downloadRecord);
            } catch (Exception ignored) {
            }
            // Finished slices add their size to finishBytes up front, so progress resumes from
            // what is already on disk.
            for (SliceInfo sliceInfo : slicePageInfo.getSliceInfoList()) {
                if (downloadStatusMap.get(sliceInfo.getPage() - 1)) {
                    //分片已下载完毕，跳过
                    finishBytes.add(sliceInfo.getSize());
                    continue;
                }

                // Each job makes up to 11 attempts (retry_times 0 through 10) with a 500 ms pause
                // after each failed one; 1 ends it with true, -1 ends it at once with false, and a
                // stop also ends the loop with false.
                futures.add(executorService.submit(new Callable<Boolean>() {
                    private int retry_times = 0;

                    @Override
                    public Boolean call() {
                        int flag;
                        while (retry_times <= 10 && !stopped) {
                            flag = downloadPart(sliceInfo);
                            if (flag == 1) {
                                return true;
                            } else if (flag == -1) {
                                return false;
                            } else {
                                retry_times++;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                        }
                        return false;
                    }
                }));
            }

            int success_num = 0;

            // get() blocks in submission order; a future cancelled by stop() throws
            // CancellationException, which the outer catch handles without logging.
            for (Future<Boolean> future : futures) {
                boolean success = future.get();
                if (success) {
                    success_num++;
                }
            }

            // When every slice was already done, futures is empty and 0 == 0, so the file is
            // renamed into place without any request.
            if (success_num == futures.size()) {
                if (!stopped) {
                    // A name collision inserts a counter before the last dot: "a.tar.gz" becomes
                    // "a.tar_1.gz", then "a.tar_2.gz", until a free name is found; a name without
                    // a dot gets "_1" appended.
                    File file = resolveInSaveDir(this.downloadRecord.getName());
                    if (file.exists()) {
                        String name = this.downloadRecord.getName();
                        String ext = "";
                        String prename = name;
                        int index = 1;
                        if (name.indexOf(".") != -1) {
                            ext = name.substring(name.lastIndexOf("."));
                            prename = name.substring(0, name.lastIndexOf("."));
                        }
                        boolean found = false;
                        do {
                            File nFile = resolveInSaveDir(prename + "_" + (index++) + ext);
                            if (!nFile.exists()) {
                                // A failed rename throws, which the outer catch turns into FAILED
                                // while temp and index files stay on disk.
                                if (!tempFile.renameTo(nFile)) throw new IOException("Rename failed: " + nFile);
                                found = true;
                                break;
                            }
                        } while (!found);
                    } else {
                        if (!tempFile.renameTo(file)) throw new IOException("Rename failed: " + file);

                    }
                    //下载完毕
                    try {
                        if (indexFile.exists()) {
                            indexFile.delete();
                            indexFile.deleteOnExit();
                        }
                        this.downloadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                        this.downloadRecord.setProgress(100.0);
                        this.downloadRecord.setSpeedPro(0L);
                        this.downloadRecord.setEnd_time(System.currentTimeMillis());

                        BaseViewModel.downloadRecordDao.update(this.downloadRecord);

                        if ("true".equalsIgnoreCase(BaseViewModel.getSetting("show_tips", "true"))) {
                            BaseViewModel.MsgCenter.publish("message", 200, "《" + this.downloadRecord.getName() + "》文件下载完成");
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Temp and index files are kept, so running the task again resumes from the slices
                // already flagged.
                this.downloadRecord.setStatus(TaskStatus.FAILED.getStatus());
                this.downloadRecord.setProgress(0.0);
                this.downloadRecord.setSpeedPro(0L);
                this.downloadRecord.setEnd_time(System.currentTimeMillis());

                BaseViewModel.downloadRecordDao.update(this.downloadRecord);
            }

        } catch (Exception e) {
            // Cancellation, by type or by message text, is not logged, and a stopped task keeps
            // the status it already has instead of becoming FAILED.
            String message = e.getLocalizedMessage();
            if (!(e instanceof CancellationException) && (message == null || !message.contains("CancellationException"))) {
                this.logger.error(e);
                e.printStackTrace();
            }
            if (!stopped && !(e instanceof CancellationException)) {
                this.downloadRecord.setStatus(TaskStatus.FAILED.getStatus());
                this.downloadRecord.setSpeedPro(0L);
                this.downloadRecord.setEnd_time(System.currentTimeMillis());
                try {
                    BaseViewModel.downloadRecordDao.update(this.downloadRecord);
                } catch (Exception ignored) {
                }
            }
        } finally {
            // shutdown() lets running slices finish; setting allStopped releases a waiting stop().
            if (null != timer) timer.cancel();
            if (null != executorService) executorService.shutdown();
            allStopped = true;
        }

        // Null is returned on the early exits above, the record otherwise.
        return downloadRecord;
    }

    /**
     * 在保存目录下定位文件，文件路径必须位于保存目录之内
     */
    private File resolveInSaveDir(String name) throws IOException {
        File base = new File(this.saveDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return new File(this.saveDir, name);
    }

    /**
     * 取消下载
     */
    public void stop() {
        // cancel(true) interrupts slices blocked on I/O; setting stopped afterwards makes running
        // loops and retries return -1.
        try {
            if (this.futures != null && !this.futures.isEmpty()) {
                for (Future<Boolean> future : futures) {
                    future.cancel(true);
                }
            }
            stopped = true;

            if (null != timer) {
                timer.cancel();
            }
            if (!hasStart) {
                allStopped = true;
            }
            // Busy-waits in 10 ms steps until call() reaches its finally, so the caller knows no
            // slice is still writing.
            while (!allStopped) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
        } finally {
            // shutdownNow interrupts anything left, and the pool reference is cleared.
            if (null != executorService) {
                executorService.shutdownNow();
            }
            executorService = null;
        }
    }

    /**
     * Five seconds to connect, 300 seconds allowed between reads on a slice response.
     */
    private static int connectTimeoutSeconds = 5;//连接超时时长单位是s
    private static int readTimeout = (60 * 5);//读取超时时长单位是s

    /**
     * 获取一个新的OkHttpClient
     */
    public static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(readTimeout, TimeUnit.SECONDS)//设置读取超时时间
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)//设置连接超时时间
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .sslSocketFactory(SSLUtils.getSSLSocketFactory(), SSLUtils.getX509TrustManager())
                .hostnameVerifier(SSLUtils.getHostnameVerifier())
                .build();
    }

    /**
     * 下载分片，按设置选择下载模式
     *
     * @param sliceInfo 分片信息
     * @return -1 任务取消需要终止线程，0 下载出现异常，需要重新尝试下载，1 下载成功
     */
    public int downloadPart(SliceInfo sliceInfo) {

        String default_download_modal = BaseViewModel.getSetting("default_download_modal", "全速下载");

        if("正常下载".equalsIgnoreCase(default_download_modal)){
            return downloadPartInNormal(sliceInfo);
        }else{
            return downloadPartInFullspeed(sliceInfo);
        }
    }


    /**
     * Maps exactly the slice's region of the temp file into memory and copies the response into
     * it; the mapping stays valid after the channel is closed, which is why the channel can be
     * closed right after map().
     */
    public int downloadPartInFullspeed(SliceInfo sliceInfo) {
        if (stopped) return -1;
        RandomAccessFile downFile = null;
        FileChannel fileChannel = null;
        MappedByteBuffer byteBuffer = null;
        InputStream is = null;
        long totalLen = 0;
        try {
            downFile = new RandomAccessFile(tempFile, "rw");  //以读写模式打开
            fileChannel = downFile.getChannel();//取得一个文件通道，以便直接操作
            fileChannel.position(sliceInfo.getStart());//设置文件写入位置
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("User-Agent", BaseViewModel.UserAgent);
            // HTTP ranges are inclusive at both ends, so the request asks for bytes start through
            // end.
            requestBuilder.addHeader("Range", "bytes=" + sliceInfo.getStart() + "-" + sliceInfo.getEnd());

            Request request = requestBuilder.url(getDownloadUrl()).build();
            OkHttpClient okHttpClient = getOkHttpClient();

            Response response = okHttpClient.newCall(request).execute();//发送请求

            is = response.body().byteStream();
            int len = 0;
            totalLen = 0;
            byteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, sliceInfo.getStart(), sliceInfo.getSize());
            fileChannel.close();

            byte[] buffer = new byte[8 * 1024];
            // The loop ends at end of stream or when stopped; a stop part-way leaves totalLen
            // short, which the check below turns into -1.
            while (!((len = is.read(buffer)) == -1) && !stopped) {
                byteBuffer.put(buffer, 0, len);
                downloadSpeed.buffer(len);
                DownloadManager.GlobalDownloadSpeedSession.buffer(len);
                totalLen += len;
                try {
                    // The shared limiter blocks until len permits are granted, capping the
                    // combined rate of all slices; its errors are ignored.
                    if(null != BaseViewModel.getDownloadSpeedLimiter()){
                        BaseViewModel.getDownloadSpeedLimiter().acquire(len);
                    }
                } catch (Exception e) {
                }
                // Progress rises per chunk, so the timer shows partial slices; failure paths below
                // subtract totalLen again.
                finishBytes.add(len);
                if (totalLen > sliceInfo.getSize()) {
                    logger.error("下载文件《" + this.downloadRecord.getName() + " 》分片" + sliceInfo.getPage() + "出现异常：Range:bytes=" + sliceInfo.getStart() + "-" + sliceInfo.getEnd() + " 接收的内容已超长！" + totalLen);
                    break;
                }
            }//直到未读到文件末尾时退出

            //单位处理完成
            try {
                if (is != null) is.close();//关闭流
                if (fileChannel != null) fileChannel.close();
                if (downFile != null) downFile.close();
                if (null != byteBuffer) FileUtil.unmap(byteBuffer);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A slice counts only when exactly its size arrived, except for single-slice files
            // with the livp extension. The flag byte goes at offset page - 1: slice 3 marks byte 2
            // of the index.
            if (totalLen == sliceInfo.getSize() || this.downloadRecord.getName().toLowerCase().endsWith(".livp")) {

                //更新索引文件
                byte[] flagBs = new byte[]{1};
                FileUtil.writeIntoFile(indexFile, (int) sliceInfo.getPage() - 1, flagBs);
                return 1;//成功
            } else {
                if (stopped) return -1;//终止
                else {
                    finishBytes.add(-1L * totalLen);
                    return 0;//失败
                }

            }
        } catch (IOException e) {
            if (stopped) return -1;
            else {
                finishBytes.add(-1L * totalLen);
                return 0;
            }
        } catch (Exception e) {
            // Interruptions caused by cancel(true) are not printed.
            String message = e.getLocalizedMessage();
            if (message == null || !message.toLowerCase().contains("interrupted")) {
                e.printStackTrace();
            }
            if (stopped) return -1;
            else {
                finishBytes.add(-1L * totalLen);
                return 0;
            }
        } finally {
            try {
                if (is != null) is.close();//关闭流
            } catch (IOException e) {

            } catch (Exception e) {

            }
            try {
                if (fileChannel != null) fileChannel.close();
            } catch (IOException e) {

            } catch (Exception e) {

            }

            try {
                if (downFile != null) downFile.close();
            } catch (IOException e) {

            } catch (Exception e) {

            }

            if (null != byteBuffer) FileUtil.unmap(byteBuffer);
        }

    }


    /**
     * Same contract as the memory-mapped path, but writes through the channel from the slice
     * start, so each write advances the file position; file and channel are closed by
     * try-with-resources.
     */
    public int downloadPartInNormal(SliceInfo sliceInfo) {
        if (stopped) return -1;
        long totalLen = 0;
        InputStream is = null;
        try (RandomAccessFile downFile = new RandomAccessFile(tempFile, "rw");
             FileChannel fileChannel = downFile.getChannel()
        ) {

            fileChannel.position(sliceInfo.getStart());//设置文件写入位置
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("User-Agent", BaseViewModel.UserAgent);
            requestBuilder.addHeader("Range", "bytes=" + sliceInfo.getStart() + "-" + sliceInfo.getEnd());
            Request request = requestBuilder.url(getDownloadUrl()).build();
            OkHttpClient okHttpClient = getOkHttpClient();
            Response response = okHttpClient.newCall(request).execute();//发送请求

            is = response.body().byteStream();
            ReadableByteChannel fromChannel = Channels.newChannel(is);
            int len = 0;
            totalLen = 0;

            ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 1024);
            // Each read fills the direct buffer, flip() exposes those bytes to the write, and
            // clear() readies it for the next read.
            while (!((len = fromChannel.read(buffer)) == -1) && !stopped) {
                buffer.flip();
                fileChannel.write(buffer);
                downloadSpeed.buffer(len);
                buffer.clear();

                DownloadManager.GlobalDownloadSpeedSession.buffer(len);
                totalLen += len;
                try {
                    if(null != BaseViewModel.getDownloadSpeedLimiter()){
                        BaseViewModel.getDownloadSpeedLimiter().acquire(len);
                    }
                } catch (Exception e) {
                }
                finishBytes.add(len);
                // Stops reading once more than the slice size has arrived; the total then differs
                // from the size and the attempt is retried.
                if (totalLen > sliceInfo.getSize()) {
                    logger.error("下载文件《" + this.downloadRecord.getName() + " 》分片" + sliceInfo.getPage() + "出现异常：Range:bytes=" + sliceInfo.getStart() + "-" + sliceInfo.getEnd() + " 接收的内容已超长！" + totalLen);
                    break;
                }
            }//直到未读到文件末尾时退出

            //单位处理完成
            try {
                if ((null != fromChannel)) fromChannel.close();
                if (is != null) is.close();//关闭流
            } catch (IOException e) {

            } catch (Exception e) {

            }
            // The stream is closed first; success is then the exact-size or livp check, and the
            // index byte for the slice is set.
            if (totalLen == sliceInfo.getSize() || this.downloadRecord.getName().toLowerCase().endsWith(".livp")) {

                //更新索引文件
                byte[] flagBs = new byte[]{1};
                FileUtil.writeIntoFile(indexFile, (int) sliceInfo.getPage() - 1, flagBs);
                return 1;//成功
            } else {
                if (stopped) return -1;//终止
                else {
                    finishBytes.add(-1L * totalLen);
                    return 0;//失败
                }

            }
        } catch (IOException e) {
            if (stopped) return -1;
            else {
                finishBytes.add(-1L * totalLen);
                return 0;
            }
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            if (message == null || !message.toLowerCase().contains("interrupted")) {
                e.printStackTrace();
            }
            if (stopped) return -1;
            else {
                finishBytes.add(-1L * totalLen);
                return 0;
            }
        } finally {
            // Only the stream needs closing here, since the file and channel belong to the
            // try-with-resources.
            try {
                if (is != null) is.close();//关闭流
            } catch (Exception e) {

            }
        }
    }


}
