/*
 * Lists folders and finds subtitles on a cloud drive through BaseViewModel.pan115Api, using the
 * shared access token from BaseViewModel.userRecord and turning each returned JSON entry into a
 * FileItem with BaseViewModel.initPan115FileItem. getAllSubfolder pages through one folder, keeps
 * only child folders, and stores its paging position in the folder item as it goes.
 * checkSubtitleFile searches a video's parent folder by subtitle suffix and returns a candidate
 * with a download URL from BaseViewModel.aliHttpServer. Both methods swallow exceptions and return
 * what they have so far, which is a partial list or null.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

public class Pan115Utils {

    /**
     * 获取目录下的所有子目录
     *
     * @param fileItem 目录
     * @return 子目录列表
     */
    public static List<FileItem> getAllSubfolder(FileItem fileItem) {
        List<FileItem> subItems = new ArrayList<>();
        try {
            // Paging restarts at page 0 on every call and overwrites any earlier marker. The
            // marker is a page index kept as text, and an empty marker ends the loop.
            fileItem.setFolder_next_marker("0");
            String next_marker = fileItem.getFolder_next_marker();
            while (StringUtils.isNotEmpty(next_marker)) {
                int page = Integer.parseInt(next_marker);
                Pan115GetFilesParam param = new Pan115GetFilesParam();
                param.setCid(fileItem.getFile_id());
                // The offset is the page number times the limit, so page 2 asks for the entries
                // starting at 2 × limit.
                param.setOffset(page * param.getLimit());
                param.setShow_dir(1);
                param.setCur(1);
                param.setO("file_name");
                param.setAsc(1);
                JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                boolean state = resObj.getBoolean("state");
                if (state) {
                    next_marker = page + 1 + "";
                    if (resObj.containsKey("data")) {
                        JSONArray items = resObj.getJSONArray("data");
                        // A page shorter than the limit is treated as the last one. A page of
                        // exactly limit entries leads to one more request, which comes back
                        // shorter or empty and ends the loop.
                        if (items.size() < param.getLimit()) {
                            next_marker = "";
                        }
                        int len = items.size();
                        for (int j = 0; j < len; j++) {
                            FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(j));
                            if (null != item && "folder".equalsIgnoreCase(item.getType())) {
                                item.setFolder_next_marker("first");
                                item.setNext_marker("first");
                                subItems.add(item);
                            }
                        }
                    }
                } else {
                    next_marker = "";
                }
                // Writing the marker back each round leaves fileItem showing how far paging got,
                // including the empty marker once it finishes.
                fileItem.setFolder_next_marker(next_marker);
            }
        } catch (Exception e) {
        }
        return subItems;
    }

    /**
     * Queries the video's parent folder once per suffix, in the order ass, srt, ssa, sup, sub,
     * ttml, vtt, and reads only the first page of each, because page stays 0. It returns the first
     * entry whose name matches the video's, otherwise a lone candidate, otherwise null.
     */
    public static FileItem checkSubtitleFile(FileItem fileItem) {
        try {
            List<FileItem> srtItems = new ArrayList<>();
            FileItem currentFolderSrtItem = null;
            int currentFolderSrtItemNum = 0;
            int show_dir = 0;
            int type = 7;
            String[] subfiles = new String[]{"ass", "srt", "ssa", "sup", "sub", "ttml", "vtt"};
            int page = 0;
            for (String subfile : subfiles) {
                Pan115GetFilesParam param = new Pan115GetFilesParam();
                param.setType(type);
                param.setSuffix(subfile);
                param.setCid(fileItem.getParent_file_id());
                param.setStdir(0);
                param.setOffset(page * param.getLimit());
                param.setShow_dir(show_dir);
                param.setCur(0);
                param.setO("file_name");
                param.setAsc(1);
                JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                boolean state = resObj.getBoolean("state");
                if (state) {
                    if (resObj.containsKey("data")) {
                        JSONArray items = resObj.getJSONArray("data");
                        int len = items.size();
                        for (int j = 0; j < len; j++) {
                            FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(j));
                            if (null != item) {
                                item.setFolder_next_marker("first");
                                item.setNext_marker("first");
                                String checkName;
                                String itemName = item.getName().trim().toLowerCase().trim();
                                srtItems.add(item);
                                if (item.getParent_file_id().equals(fileItem.getParent_file_id())) {
                                    currentFolderSrtItemNum++;
                                    currentFolderSrtItem = item;
                                }

                                // The video name loses its last extension, so "Movie.mkv" becomes
                                // "Movie". A name whose only dot is at position 0 is kept whole.
                                checkName = fileItem.getName();
                                if (checkName.lastIndexOf(".") > 0) {
                                    checkName = checkName.substring(0, checkName.lastIndexOf("."));
                                }
                                // Language tags are stripped from the lowercased subtitle name,
                                // longest first, so that ".chs&eng" is not left behind as "&eng".
                                // For example, "movie.chs.srt" becomes "movie.srt", which matches
                                // "Movie" + ".srt" when case is ignored.
                                itemName = itemName.replace(".chs&eng", "");
                                itemName = itemName.replace(".cht&eng", "");
                                itemName = itemName.replace(".chs", "");
                                itemName = itemName.replace(".cht", "");
                                if (itemName.equalsIgnoreCase(checkName + ".ass") || itemName.equalsIgnoreCase(checkName + ".sub") || itemName.equalsIgnoreCase(checkName + ".sup") || itemName.equalsIgnoreCase(checkName + ".ssa") || itemName.equalsIgnoreCase(checkName + ".srt") || itemName.equalsIgnoreCase(checkName + ".ttml") || itemName.equalsIgnoreCase(checkName + ".vtt")) {
                                    item.setDownload_url(BaseViewModel.aliHttpServer.proxyDownload(item));
                                    return item;
                                }
                            }
                        }
                    }
                }
                // This fallback runs after each suffix's query, not after all of them. If exactly
                // one subtitle so far has the video's parent id, or exactly one has been seen at
                // all, it is returned even though later suffixes are not yet searched.
                if ((currentFolderSrtItemNum == 1 && currentFolderSrtItem != null) || srtItems.size() == 1) {
                    FileItem srtItem = null;
                    if (currentFolderSrtItemNum == 1 && currentFolderSrtItem != null) {
                        srtItem = currentFolderSrtItem;
                    } else {
                        srtItem = srtItems.get(0);
                    }
                    srtItem.setDownload_url(BaseViewModel.aliHttpServer.proxyDownload(srtItem));
                    return srtItem;
                }

            }
        } catch (Exception e) {
        }
        return null;
    }
}
