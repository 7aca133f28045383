/*
 * Downloads one remote file by splitting it into byte-range slices, fetching them in parallel into
 * a temp file of full size, and then renaming that file into the save directory. call() gets the
 * download URL, sizes the slices, and reads an index file that holds one byte per slice, so that
 * slices finished in an earlier run are skipped. It then submits a retrying job for each missing
 * slice to this task's own thread pool. downloadPart writes each HTTP range response through a
 * memory mapping and adds to the shared finishBytes counter, which a Timer turns into progress and
 * speed on the record. stop() sets a volatile flag that the slice jobs check, then waits for
 * call() to finish.
 */
package com.gardatra.download;

import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.SlicePageInfo;
import com.gardatra.entity.TaskStatus;
import com.gardatra.utils.AliApiUtils;
import com.gardatra.utils.Constants;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.SpeedSession;
import com.gardatra.utils.StringUtils;
import com.torrono.xJavaFxTool.utils.TooltipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;

public class DownloadThread implements Callable<DownloadRecord> {

    private static final Logger logger = Logger.getLogger("snail");
    /**
     * Holds one byte per slice, set to 1 when that slice is complete. It lives under the user-home
     * tmp directory, not in the save directory.
     */
    File indexFile; //index file
    File tempFile; //temp file
    /**
     * Keys are zero-based slice indexes, that is, the slice page minus one.
     */
    HashMap<Long, Boolean> downloadStatusMap = new HashMap<>(); //download status map for check part is download or not
    List<Future<Boolean>> futures = new ArrayList<>();
    DownloadRecord downloadRecord;
    String indexTempDir; //index temp dir
    String saveDir;
    String downloadUrl;
    Timer timer;
    /**
     * Bytes counted so far, including slices skipped as already done. A failed attempt subtracts
     * what it added, so the progress shown does not overcount.
     */
    LongAdder finishBytes = new LongAdder();
    SpeedSession downloadSpeed;
    private ExecutorService executorService;
    /**
     * stop() sets this flag and then waits until the finally block of call() sets allStopped.
     * hasStart lets stop() skip that wait if call() never began.
     */
    private volatile boolean stopped = false;
    private volatile boolean allStopped = false;
    private volatile boolean hasStart = false;

    /**
     * Sizes this task's own executor from the "default_download_split_num" setting (default 16).
     * Creates the save directory and the shared index directory if they are missing.
     */
    public DownloadThread(DownloadRecord downloadRecord) {
        this.downloadRecord = downloadRecord;
        this.downloadRecord.setStart_time(System.currentTimeMillis());
        this.downloadRecord.setEnd_time(System.currentTimeMillis());
        downloadSpeed = new SpeedSession(1000);
        int download_split_num = Integer.parseInt(DatabaseHelper.getInstance().getSetting("default_download_split_num", "16"));
        this.executorService = Executors.newFixedThreadPool(download_split_num);
        saveDir = downloadRecord.getFile_path();
        File checkFile = new File(saveDir);
        if (!checkFile.exists()) {
            checkFile.mkdirs();
        }
        indexTempDir = System.getProperty("user.home") + "/gardatra_data/tmp/";
        File checkIndexFile = new File(indexTempDir);
        if (!checkIndexFile.exists()) {
            checkIndexFile.mkdirs();
        }
    }

    @Override
    public DownloadRecord call() {
        try {
            hasStart = true;
            stopped = false;
            // Resolved first, so a name that points outside saveDir throws before any file is
            // created.
            final File destFile = resolveInSaveDir(downloadRecord.getName());
            // The temp and index names combine the record id with the remote file id, so a
            // restarted task finds the same files and resumes from them.
            tempFile = new File(saveDir, downloadRecord.getId() + "_" + downloadRecord.getFile_id() + ".tmp"); //create a temp file
            indexFile = new File(indexTempDir, downloadRecord.getId() + "_" + downloadRecord.getFile_id() + ".index"); //create index file
            //check aliyun file exists or not
            if (destFile.exists() && destFile.length() == downloadRecord.getSize()) { //if save file exists and size is equals ,show tips
                if (indexFile.exists()) { //check index file and delete
                    indexFile.delete();
                }
                downloadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                downloadRecord.setProgress(100d);
                downloadRecord.setSpeedPro(0L);
                downloadRecord.setEnd_time(System.currentTimeMillis());
                try {
                    DatabaseHelper.getInstance().downloadRecordDao.update(downloadRecord);
                } catch (Exception e) {
                }
                if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                    TooltipUtil.info(downloadRecord.getName(), "文件已存在！");
                }
                return null;
            }
            downloadUrl = AliApiUtils.getDownloadUrl(downloadRecord.getDriver_id(), downloadRecord.getFile_id());
            // With no URL the record goes back to NEW, so the startDownload loop submits it again
            // on a later tick.
            if (StringUtils.isEmpty(downloadUrl)) {
                downloadRecord.setStatus(TaskStatus.NEW.getStatus());
                return null;
            }
            final int timerRate = 1000;
            timer = new Timer();
            TimerTask task = new TimerTask() {
                String last_progress = "";

                @Override
                public void run() {
                    // Formats with Locale.ROOT so the decimal point always parses. Example:
                    // 5,242,880 of 20,971,520 bytes gives "25.0". The record is updated only when
                    // the text changes.
                    String progress = String.format(Locale.ROOT, "%.1f", finishBytes.sum() * 1f / downloadRecord.getSize() * 100);
                    if (!last_progress.equalsIgnoreCase(progress)) {
                        downloadRecord.setProgress(Double.parseDouble(progress));
                        last_progress = progress;
                    }
                    //set download speed
                    if (downloadRecord.getStatus() == TaskStatus.RUNNING.getStatus()) {
                        // Speed is set only while the record is RUNNING and the reading is
                        // positive, so a brief zero keeps the last speed shown.
                        if (downloadSpeed.speed() > 0) {
                            downloadRecord.setSpeedPro(downloadSpeed.speed());
                        }
                    } else {
                        downloadRecord.setSpeedPro(0L);
                    }
                }
            };
            timer.scheduleAtFixedRate(task, 100, timerRate);
            // Example: a 50 MiB file gives 3 parts of 20 MiB. That is below 5, so the size becomes
            // 52,428,800 / 5 = 10,485,760 bytes, and the 10 MiB floor keeps it at 10 MiB, which
            // makes 5 slices.
            long part_size = (20 * 1024 * 1024); //20M,set part size
            //set part size
            long check_total = (long) Math.ceil(downloadRecord.getSize() * 1.0 / part_size);
            int minPart = 5;
            int maxPart = 1000;
            if (check_total < minPart) { //custom min part size,if split page total is less than min part size,will calculate part size again
                long default_size = 1l;
                default_size = (long) Math.ceil(downloadRecord.getSize() * 1.0 / minPart);
                // The quotient is taken as a long before ceil, so the size is rounded down to a
                // multiple of 8192 bytes.
                default_size = (long) Math.ceil(default_size / 8192) * 8192; //calculate split size
                if (default_size <= 10 * 1024 * 1024) {
                    default_size = 10 * 1024 * 1024;
                }
                part_size = default_size;
            } else if (check_total > maxPart) { // if split page total is greate than max part number,will calculate new part size again
                long default_size = 1l;
                default_size = (long) Math.ceil(downloadRecord.getSize() * 1.0 / maxPart);
                default_size = (long) Math.ceil(default_size / 8192) * 8192;
                part_size = default_size;
            }
            // Slice pages are one-based, as the index lookups below subtract one.
            SlicePageInfo slicePageInfo = FileUtil.splitPage(downloadRecord.getSize(), part_size);
            if (!tempFile.exists()) { //if temp file is not exists, will create temp file
                FileUtil.createFile(tempFile, downloadRecord.getSize());
            } else if (tempFile.length() != downloadRecord.getSize()) { //if temp file size is not equal with aliyun file, will recreate temp file
                tempFile.delete();
                indexFile.delete();
                FileUtil.createFile(tempFile, downloadRecord.getSize());
            }
            if (!indexFile.exists()) { //if index file not exists, will create index file
                FileUtil.createFile(indexFile, slicePageInfo.getPage());
            } else if (indexFile.length() != slicePageInfo.getPage()) { //if index file length is not equal with page,will recreate index file
                indexFile.delete();
                FileUtil.createFile(indexFile, slicePageInfo.getPage());
            }

            //check part file is download or not
            byte[] indexBs = FileUtil.getBytes(indexFile, 0L, slicePageInfo.getPage().intValue());
            for (Long i = 0l; i < slicePageInfo.getPage(); i++) {
                downloadStatusMap.put(i, indexBs[i.intValue()] == 1);
            }
            if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                TooltipUtil.info(downloadRecord.getName(), "开始下载...");
            }
            //start download thread
            downloadRecord.setStatus(TaskStatus.RUNNING.getStatus());
            // Finished slices are added to finishBytes before the jobs start, so progress resumes
            // from the amount already downloaded.
            for (SliceInfo sliceInfo : slicePageInfo.getSliceInfoList()) {
                if (downloadStatusMap.get(sliceInfo.getPage() - 1)) { //check part file is download or not
                    finishBytes.add(sliceInfo.getSize()); //increase processed bytes
                    continue;
                }
                // Each job calls downloadPart until it returns 1 (done, true) or -1 (stopped,
                // false). A return of 0 waits one second and tries again, for at most 901 attempts
                // (retry_times 0 through 900).
                futures.add(executorService.submit(new Callable<Boolean>() {
                    private int retry_times = 0;

                    @Override
                    public Boolean call() {
                        //if download exeception,will retry up to 900 times per page
                        while (retry_times <= 900 && !stopped) {
                            int flag = downloadPart(sliceInfo);
                            if (flag == 1) {
                                return true;
                            } else if (flag == -1) {
                                return false;
                            }
                            retry_times++;
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e1) {
                            }
                        }
                        return false;
                    }
                }));
            }

            //get merge all download pages if download successful
            int success_num = 0;
            // Each get blocks, in submission order, until that slice job ends, so call() waits for
            // every slice.
            for (Future<Boolean> future : futures) {
                boolean success = future.get();
                if (success) {
                    success_num++;
                }
            }
            // With no missing slices, futures is empty and 0 == 0, so the file is finished
            // straight away. If any slice fails, or the task is stopped, the temp and index files
            // stay for a later resume.
            if (success_num == futures.size() && !stopped) {
                File file = resolveInSaveDir(downloadRecord.getName());
                boolean renamed = false;
                // On a name clash, _1, _2 and so on go before the last dot. For example,
                // "a.tar.gz" becomes "a.tar_1.gz", and "readme" becomes "readme_1".
                if (file.exists()) {
                    String name = downloadRecord.getName();
                    String ext = "";
                    String prename = name;
                    if (name.indexOf(".") != -1) {
                        ext = name.substring(name.lastIndexOf("."));
                        prename = name.substring(0, name.lastIndexOf("."));
                    }
                    int index = 1;
                    boolean found = false;
                    while (true) {
                        File nFile = resolveInSaveDir(prename + "_" + index++ + ext);
                        if (!nFile.exists()) {
                            renamed = tempFile.renameTo(nFile);
                            found = true;
                            break;
                        }
                        if (found) {
                            break;
                        }
                    }
                } else {
                    renamed = tempFile.renameTo(file);
                }
                try {
                    // The thrown exception is swallowed by the catch below, so a failed rename
                    // leaves the record without FINISHED and with no database update.
                    if (!renamed) {
                        logger.error("Could not rename temp file " + tempFile);
                        throw new IOException("Could not rename temp file " + tempFile);
                    }
                    if (indexFile.exists()) {
                        indexFile.delete(); //delete index file
                        indexFile.deleteOnExit();
                    }
                    downloadRecord.setStatus(TaskStatus.FINISHED.getStatus());
                    downloadRecord.setProgress(100d);
                    downloadRecord.setSpeedPro(0L);
                    downloadRecord.setEnd_time(System.currentTimeMillis());
                    DatabaseHelper.getInstance().downloadRecordDao.update(downloadRecord);
                    if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_tips", "true"))) {
                        TooltipUtil.success(downloadRecord.getName(), "文件下载完成");
                    }
                } catch (Exception e) {
                }
            }
            timer.cancel();
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
        } finally {
            // Set on every exit path, so a stop() that is waiting can return.
            allStopped = true;
        }
        return downloadRecord;
    }

    /**
     * Canonicalises both paths and rejects a name that resolves to saveDir itself, such as ".", or
     * to somewhere outside it, such as "../x". Returns the non-canonical File.
     */
    private File resolveInSaveDir(String name) throws IOException {
        File target = new File(saveDir, name);
        File base = new File(saveDir, ".").getCanonicalFile();
        File canonicalTarget = target.getCanonicalFile();
        if (canonicalTarget.equals(base) || !canonicalTarget.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Releases the mapping at once through Unsafe.invokeCleaner, reached by reflection. It tries
     * sun.misc first, then jdk.internal.misc. Without this, the region stays mapped until the
     * buffer is garbage collected. Failures are only logged.
     */
    private void unmap(MappedByteBuffer mappedByteBuffer) {
        try {
            System.gc();
            if (null != mappedByteBuffer) {
                Class unsafeClass;
                try {
                    unsafeClass = Class.forName("sun.misc.Unsafe");
                } catch (Exception ex) {
                    unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
                }
                Method clean = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
                clean.setAccessible(true);
                Field theUnsafeField = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafeField.setAccessible(true);
                Object theUnsafe = theUnsafeField.get(null);
                clean.invoke(theUnsafe, mappedByteBuffer);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Blocks the caller, polling every 10 ms, until call() has ended. Slice jobs see the flag
     * between reads and before each retry. Only afterwards is the executor shut down with
     * shutdownNow and set to null.
     */
    public void stop() {
        try {
            stopped = true;
            if (null != timer) {
                timer.cancel();
            }
            if (!hasStart) {
                allStopped = true;
            }
            while (!allStopped) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
        } finally {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    /**
     * Returns 1 when exactly the slice's size arrived, after marking its index byte. Returns -1
     * when stopped, and then the bytes it counted stay counted. Returns 0 for a failure that can
     * be retried, after subtracting the bytes it added.
     */
    public int downloadPart(SliceInfo sliceInfo) {
        if (stopped) {
            return -1;
        }
        RandomAccessFile downFile = null;
        FileChannel fileChannel = null;
        MappedByteBuffer byteBuffer = null;
        InputStream is = null;
        long totalLen = 0l;
        try {
            downFile = new RandomAccessFile(tempFile, "rw");
            fileChannel = downFile.getChannel();
            fileChannel.position(sliceInfo.getStart());
            //download request configuration
            Request.Builder requestBuilder = new Request.Builder();
            // HTTP byte ranges are inclusive at both ends.
            requestBuilder.addHeader("Range", "bytes=" + sliceInfo.getStart() + "-" + sliceInfo.getEnd());
            Request request = requestBuilder.url(downloadUrl).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            Response response = okHttpClient.newCall(request).execute();
            is = response.body().byteStream();
            int len = 0;
            totalLen = 0l;
            // The mapping covers exactly this slice's region. A put beyond its size throws
            // BufferOverflowException, which the generic catch turns into a retry.
            byteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, sliceInfo.getStart(), sliceInfo.getSize()); //memory map file
            // Closing the channel does not invalidate a mapping that already exists, so writes
            // through byteBuffer still work.
            fileChannel.close();
            byte[] buffer = new byte[8192];
            while ((len = is.read(buffer)) != -1 && !stopped) {
                byteBuffer.put(buffer, 0, len); //write buffer to memory
                downloadSpeed.buffer(len);
                totalLen += len;
                try {
                    // Blocks on the optional global rate limiter for len permits. Errors from it
                    // are ignored.
                    if (null != Constants.getDownloadSpeedLimiter()) {
                        Constants.getDownloadSpeedLimiter().acquire(len);
                    }
                } catch (Exception e) {
                }
                finishBytes.add(len);
                if (totalLen > sliceInfo.getSize()) { //if the receive content is outof this part size,will exit download
                    logger.error("下载文件《" + downloadRecord.getName() + " 》分片" + sliceInfo.getPage() + "出现异常：Range:bytes=" + sliceInfo.getStart() + "-" + sliceInfo.getEnd() + " 接收的内容已超长！" + totalLen);
                    break;
                }
            }

            //close stream
            try {
                if (is != null) {
                    is.close();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
                if (downFile != null) {
                    downFile.close();
                }
                if (null != byteBuffer) {
                    unmap(byteBuffer); //release memory map file
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }

            if (totalLen == sliceInfo.getSize()) { //if totalLen equals part size,download complete
                byte[] flagBs = new byte[1];
                flagBs[0] = 1;
                // The index byte at page minus one is set to 1, so a later run skips this slice.
                FileUtil.writeIntoFile(indexFile, (int) sliceInfo.getPage() - 1, flagBs); //write complete to index file
                return 1;
            }
            if (stopped) {
                return -1;
            }
            finishBytes.add(-1l * totalLen);
            return 0;
        } catch (IOException e) {
            if (stopped) {
                return -1;
            }
            logger.error("下载文件《" + downloadRecord.getName() + " 》分片" + sliceInfo.getPage() + "出现异常!进行重试！" + e.getLocalizedMessage(), e);
            finishBytes.add(-1l * totalLen);
            return 0;
        } catch (Exception e) {
            // Exceptions whose message mentions an interrupt, as happens after shutdownNow, are
            // not printed. All others print a stack trace before the retry.
            if(e.getLocalizedMessage() == null || !e.getLocalizedMessage().toLowerCase().contains("interrupted")) {
                e.printStackTrace();
            }
            if (stopped) {
                return -1;
            }
            logger.error("下载文件《" + downloadRecord.getName() + " 》分片" + sliceInfo.getPage() + "出现异常!进行重试！" + e.getLocalizedMessage(), e);
            finishBytes.add(-1l * totalLen);
            return 0;
        } finally {
            // Runs again on every exit path, including exceptions thrown before the close block in
            // the try above was reached.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }
            try {
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }
            try {
                if (downFile != null) {
                    downFile.close();
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }
            if (null != byteBuffer) {
                unmap(byteBuffer);
            }
        }
    }
}
