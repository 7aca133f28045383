/*
 * Fork/join task that lists remote folders page by page, mirrors each subfolder as a local
 * directory, and queues each accepted file with DownloadManager on the JavaFX thread. Each
 * subfolder becomes its own single-folder subtask. All subtasks are forked together through
 * invokeAll after the parent's listing. Their file counts and byte totals are added into the
 * returned DownloadInfo. The top-level FileItems must already carry a local path, since children
 * are saved under folder.getPath(). A listing failure is logged and rethrown, which fails the
 * task.
 */
package com.gardatra.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.feign.Pan115GetFilesParam;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.transfer.DownloadInfo;
import com.gardatra.view.transfer.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import javafx.application.Platform;

/**
 * 下载文件夹：遍历每个文件夹的所有分页，文件提交下载到该文件夹的本地目录（FileItem.path），
 * 子文件夹建立本地目录后作为子任务并行遍历。结果为提交的文件数与总大小。
 * filter为逗号（半角或全角）分隔的后缀，如"mp4,.mkv"；为空时下载全部，没有后缀的文件总会下载。
 */
public class DownloadFolderTask extends RecursiveTask<DownloadInfo> {
    private final List<FileItem> folderItems;
    private final String user_id;
    private final String filter;
    /**
     * 与列表中的过滤下载相同：";.mp4..mkv."，以"."结尾避免".mp"匹配到".mp4"
     */
    private final String checkExt;

    public DownloadFolderTask(List<FileItem> folderItems, String user_id, String filter) {
        this.folderItems = folderItems;
        this.user_id = user_id;
        this.filter = filter;
        // With filter "mp4,.mkv" this builds ";.mp4..mkv.", so each extension is bounded by dots.
        StringBuilder checkExt = new StringBuilder(";");
        if (StringUtils.isNotEmpty(filter)) {
            for (String ext : filter.trim().split("[,，]")) {
                checkExt.append(ext.startsWith(".") ? "" : ".").append(ext.toLowerCase()).append(".");
            }
        }
        this.checkExt = checkExt.toString();
    }

    @Override
    protected DownloadInfo compute() {
        long num = 0;
        long size = 0;
        List<DownloadFolderTask> subTasks = new ArrayList<>();
        for (FileItem folder : folderItems) {
            for (FileItem item : listChildren(folder)) {
                if ("folder".equalsIgnoreCase(item.getType())) {
                    // The local directory is named after the remote folder and placed under the
                    // parent's local path; mkdirs is harmless if it already exists.
                    File dir = new File(folder.getPath(), item.getName());
                    dir.mkdirs();
                    // The child's path is replaced with this local directory so its subtask saves
                    // files there.
                    item.setPath(dir.getAbsolutePath());
                    // Subtasks get the same filter and so rebuild the same checkExt.
                    subTasks.add(new DownloadFolderTask(Collections.singletonList(item), user_id, filter));
                } else if (accept(item.getName())) {
                    num++;
                    size += item.getSize();
                    String savePath = folder.getPath();
                    // savePath is held in a local so the lambda captures a fixed value; downloads
                    // are queued on the FX thread in listing order.
                    Platform.runLater(() -> DownloadManager.downloadFile(user_id, item, savePath));
                }
            }
        }
        // invokeAll forks every subtask and waits for all of them, so join only collects results,
        // and an exception from any subtask surfaces here.
        for (DownloadFolderTask task : invokeAll(subTasks)) {
            DownloadInfo info = task.join();
            num += info.getNum();
            size += info.getSize();
        }
        return new DownloadInfo(num, size);
    }

    private boolean accept(String name) {
        // Only the text after the last dot counts, so "a.tar.gz" is checked as ".gz".
        int index = name.lastIndexOf(".");
        if (StringUtils.isEmpty(filter) || index == -1) {
            return true;
        }
        // The trailing '.' makes ".mp" search for ".mp." and so miss ".mp4."; "Movie.MKV" becomes
        // ".mkv.", which is found in ";.mp4..mkv.".
        return checkExt.indexOf(name.substring(index).toLowerCase() + ".") != -1;
    }

    /**
     * 文件夹下的全部直接子项（所有分页）
     */
    private static List<FileItem> listChildren(FileItem folder) {
        List<FileItem> children = new ArrayList<>();
        try {
            // Drive id "115" uses offset paging; every other drive uses marker paging.
            if ("115".equalsIgnoreCase(folder.getDrive_id())) {
                int page = 0;
                boolean more = true;
                while (more) {
                    Pan115GetFilesParam param = new Pan115GetFilesParam();
                    param.setCid(folder.getFile_id());
                    // The offset advances by the param's page limit; with a limit of 100, pages
                    // start at 0, 100, 200.
                    param.setOffset(page * param.getLimit());
                    param.setShow_dir(1);
                    param.setCur(1);
                    param.setO("file_name");
                    param.setAsc(1);
                    JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                    // A false state aborts the whole listing with the server's message.
                    if (!resObj.getBooleanValue("state")) {
                        throw new IllegalStateException(resObj.getString("message"));
                    }
                    JSONArray items = resObj.getJSONArray("data");
                    if (items == null) {
                        break;
                    }
                    for (int i = 0; i < items.size(); i++) {
                        FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(i));
                        // Items the converter returns as null are skipped.
                        if (item != null) {
                            children.add(item);
                        }
                    }
                    // A short page is the last one; a full page triggers one more request, which
                    // may come back empty.
                    more = items.size() >= param.getLimit();
                    page++;
                }
            } else {
                // A non-empty placeholder lets the loop run once and is sent as the first marker.
                String next_marker = "first";
                // Stops when the response's next_marker is empty or missing.
                while (StringUtils.isNotEmpty(next_marker)) {
                    JSONObject resObj = AliOpenApiUtils.listFile(folder.getDrive_id(), folder.getFile_id(), next_marker, "", "", 0, 100, "name", "ASC");
                    next_marker = resObj.getString("next_marker");
                    JSONArray items = resObj.getJSONArray("items");
                    if (items == null) {
                        break;
                    }
                    for (int i = 0; i < items.size(); i++) {
                        FileItem item = BaseViewModel.initFileItem(items.getJSONObject(i));
                        if (item != null) {
                            children.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
            // Wrapping in RuntimeException makes the fork/join task fail instead of returning a
            // partial list.
            throw new RuntimeException(e);
        }
        return children;
    }
}
