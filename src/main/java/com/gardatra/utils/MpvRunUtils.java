/*
 * Opens drive items picked in a table view, and runs an external player process for video and
 * audio. openFile routes each item by type and category. Media goes through playFileItem
 * (encryption and password checks), then playVideo (player path and the optional definition
 * dialog), then playByMpvPlayer or playByOtherPlayer. Those two launch the player, block until it
 * exits and feed every output line to mpvEvent. Static state links the pieces: process is the
 * running player, nowPlayItem and nowDefinition describe what is playing, and two atomic flags
 * make subtitle loading and playlist loading happen once per launch. After the first playback-time
 * line appears, the rest of the folder is fetched page by page and pushed into the running player
 * with sendCommand over its IPC path.
 */
package com.gardatra.utils;

import atlantafx.base.controls.ModalPane;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.DefinitionVo;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileNameComparator;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.HistoryService;
import com.gardatra.feign.Pan115GetFilesParam;
import com.gardatra.feign.Pan115Utils;
import com.gardatra.imageViewer.ImageViewer;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.ArchiveFileListDialog;
import com.gardatra.view.extend.CheckPwdDialog;
import com.gardatra.view.extend.DefinitionChoiceDialog;
import com.gardatra.view.extend.MsgDialog;
import com.gardatra.view.web.WebViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.log4j.Logger;

public class MpvRunUtils {
    private static final Logger log = Logger.getLogger("snail");
    /**
     * Cached pool that creates threads on demand; each launch submits one task here to drain the
     * player's stderr, while the launching thread itself drains stdout.
     */
    private static final ExecutorService cmdPool = Executors.newCachedThreadPool();
    //正在播放的文件
    public static FileItem nowPlayItem;
    /**
     * Definition chosen for the current launch. updatePlayList reuses it when writing later
     * playlist batches, and loadSubtitle compares it with "原画" to decide whether embedded
     * subtitles are fetched.
     */
    public static String nowDefinition;

    //图片查看器
    public static ImageViewer imageViewer;
    /**
     * Resume position in seconds, set by playByMpvPlayer before launch. loadSubtitle consumes it
     * once: it seeks there and then resets it to 0, so a later subtitle reload never seeks again.
     */
    public static long need_jump_elapsed = 0;

    /**
     * Turns player output lines into play-history updates. readCmdInfo calls onCmdInfoChanged for
     * every stdout and stderr line, and that method dispatches to the other callbacks. nowPlayItem
     * is read on each call, so updates always go to whatever item was launched last.
     */
    public static final MpvEvent mpvEvent = new MpvEvent() {
        // Matches status lines of the form "label: hh:mm:ss / hh:mm:ss ", for example "AV:
        // 00:01:05 / 01:30:00 (1%)". Group 1 is the position and group 2 the duration.
        final Pattern timePattern = Pattern.compile(".*: (\\d{2}:\\d{2}:\\d{2}) / (\\d{2}:\\d{2}:\\d{2}) .*");
        // Last position handled. Starting at -1 lets the first reported value, even 0, count as a
        // change.
        long lastcurrentTime = -1;


        @Override
        public void onTimeChanged(long currentTime, long duration) {
            // Status lines repeat several times within the same second, so only a change of value
            // is processed; otherwise the same position would be saved many times.
            if (lastcurrentTime != currentTime) {
                lastcurrentTime = currentTime;
                //更新播放记录
                if (currentTime>0 && currentTime%5==0) {
                    // Any failure of the history store is swallowed, so a broken save can never
                    // stop the output-reading thread.
                    try{
                        if(nowPlayItem!=null && nowPlayItem.getHistoryRecord()!=null) {
                            nowPlayItem.getHistoryRecord().setElapsed(currentTime);
                            nowPlayItem.getHistoryRecord().setDuration(duration);
                            HistoryService.updatePlayHistory(nowPlayItem.getHistoryRecord(), false);
                        }
                    }catch (Exception ex){}
                }
            }
        }

        @Override
        public void onPlayEnd(boolean byUser) {
            // Clearing the flag lets readCmdInfo run loadSubtitle again on the next time line it
            // sees.
            hasLoadSubtitle.set(false);
        }

        @Override
        public void onAudioTrackChanged(String aid) {
            //更新播放记录
            try{
                // The track id is stored in the history record, and playByMpvPlayer passes it back
                // as --aid on the next launch of this item.
                if(nowPlayItem!=null && nowPlayItem.getHistoryRecord()!=null) {
                    nowPlayItem.getHistoryRecord().setAudio_track(aid);
                    HistoryService.updatePlayHistory(nowPlayItem.getHistoryRecord(), true);
                }
            }catch (Exception ex){}
        }

        @Override
        public void onSubtitleTrackChanged(String sid) {
            //更新播放记录
            try{
                // Like the audio track, the stored id comes back as --sid on the next launch.
                if(nowPlayItem!=null && nowPlayItem.getHistoryRecord()!=null) {
                    nowPlayItem.getHistoryRecord().setSpu_track(sid);
                    HistoryService.updatePlayHistory(nowPlayItem.getHistoryRecord(), true);
                }
            }catch (Exception ex){}
        }

        @Override
        public void onError(String errorMsg) {

        }

        @Override
        public void onCmdInfoChanged(String info){
            if (StringUtils.isNotEmpty(info)) {
                // Time lines take priority. A line is checked for track or exit text only if it
                // carries no position.
                Matcher mc1 = timePattern.matcher(info);
                if (mc1.find()) {
                    String currentTime = mc1.group(1);
                    String duration = mc1.group(2);
                    onTimeChanged(StringUtils.timeStrToSecond(currentTime), StringUtils.timeStrToSecond(duration));
                } else if (info.indexOf("(+) Subs  --sid=") != -1) {
                    int index = info.indexOf("(+) Subs  --sid=");
                    int nextIndex = info.indexOf(" ", index+16);
                    String aid = info.substring(index+16, nextIndex).trim();
                    onSubtitleTrackChanged(aid);
                } else if (info.indexOf("(+) Audio --aid=") != -1) {
                    int index = info.indexOf("(+) Audio --aid=");
                    int nextIndex = info.indexOf(" ", index+16);
                    String aid = info.substring(index+16, nextIndex).trim();
                    onAudioTrackChanged(aid);
                } else if (info.indexOf("Exiting... (End of file)") != -1) {
                    onPlayEnd(false);
                } else if (info.indexOf("Exiting... (Quit)") != -1) {
                    onPlayEnd(true);
                }
            }
        }
    };

    public static AtomicBoolean hasLoadSubtitle = new AtomicBoolean(false);
    private static Process process;
    public static AtomicBoolean hasLoadingFileList = new AtomicBoolean(false);
    private static Thread loadFileListThread;

    //打开文件
    public static void openFile(DynamicTableView fromTableView, FileItem fileItem) {
        // Punish-flag checks apply only to items of type file. Value "2" always blocks. Value
        // "103" blocks only when the file sits on the user's main drive (userRecord drive_id). The
        // dialogs go through Platform.runLater so they are built on the FX thread whatever thread
        // calls openFile.
        if ("file".equalsIgnoreCase(fileItem.getType())) {
            if ("2".equalsIgnoreCase(fileItem.getPunish_flag())) {
                Platform.runLater(() -> {
                    new MsgDialog(BaseViewModel.modalPane, "无法打开", "违规内容，无法打开").show();
                });
                return ;
            } else if ("103".equalsIgnoreCase(fileItem.getPunish_flag()) &&
                    fileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
                Platform.runLater(() -> {
                    new MsgDialog(BaseViewModel.modalPane, "无法打开", "此文件在资源库下不能打开，请移动到备份盘后再打开。").show();
                });
                return ;
            }
        }

        if ("folder".equalsIgnoreCase(fileItem.getType())) {
            // Folders are not opened here. The event name carries the table id, so only the table
            // the click came from changes folder.
            BaseViewModel.MsgCenter.publish("changeFolder_" + fromTableView.getTable_id(), fileItem.getFile_id(), fileItem.getDrive_id());
        } else if ("video".equalsIgnoreCase(fileItem.getCategory()) || "audio".equalsIgnoreCase(fileItem.getCategory())) {
            // When the item comes from the history table, the UI first switches to the drive that
            // holds the file and opens its parent folder, and playback then goes ahead. On the
            // main drive, the menu depends on disk_type 1 or 2. The backup and album drive ids
            // pick their own menus. A drive id matching none of them changes nothing, but the file
            // still plays.
            if("history".equalsIgnoreCase(fromTableView.getTable_id())){
                String drive_id = fileItem.getDrive_id();
                if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())){
                    if(BaseViewModel.userRecord.getDisk_type() == 1){
                        BaseViewModel.MsgCenter.publish("change_main_menu","资源库");
                    }else if(BaseViewModel.userRecord.getDisk_type()==2){
                        BaseViewModel.MsgCenter.publish("change_main_menu","网盘");
                    }
                    BaseViewModel.openFolder("openFolder_resources", drive_id, fileItem.getParent_file_id(), msg ->{
                        BaseViewModel.MsgCenter.publish("changeFolder_resources", fileItem.getParent_file_id());
                    });
                }else if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())){
                    BaseViewModel.MsgCenter.publish("change_main_menu","备份盘");
                    BaseViewModel.openFolder("openFolder_back_up", drive_id, fileItem.getParent_file_id(), msg ->{
                        BaseViewModel.MsgCenter.publish("changeFolder_back_up", fileItem.getParent_file_id());
                    });
                }else if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())){
                    BaseViewModel.MsgCenter.publish("change_main_menu","相册");
                    BaseViewModel.openFolder("openFolder_album", drive_id, fileItem.getParent_file_id(), msg ->{
                        BaseViewModel.MsgCenter.publish("changeFolder_album", fileItem.getParent_file_id());
                    });
                }

            }

            // The definition dialog appears when the setting default_definition_ask is "true",
            // which is also its default. disk_type 2 always skips it.
            boolean show_select = "true".equalsIgnoreCase(BaseViewModel.getSetting("default_definition_ask", "true"));
            if(BaseViewModel.userRecord.getDisk_type() == 2){
                show_select = false;
            }
            playFileItem(fileItem, show_select);
        } else if (BaseViewModel.userRecord.getDisk_type() == 1 && "doc".equalsIgnoreCase(fileItem.getCategory())) {
            openDoc(fileItem);
        } else if (BaseViewModel.userRecord.getDisk_type() == 1 && "zip".equalsIgnoreCase(fileItem.getCategory())) {
            openZip(fileItem);
        } else if ("image".equalsIgnoreCase(fileItem.getCategory())) {
            //关闭上次的图片查看器
            if (imageViewer != null) {
                imageViewer.close();
                imageViewer = null;
            }
            // Only one image viewer exists at a time: the previous one is closed above before this
            // one is created.
            imageViewer = new ImageViewer();
            imageViewer.show(fromTableView, fileItem);
        } else {
            BaseViewModel.MsgCenter.publish("message", 500,"暂不支持此格式文件的预览");
        }
    }

    //播放器根据文件id获取播放文件处于列表中的位置
    public static int getFileNowPosition(List<FileItem> fileItems, FileItem fItem, int defaultPosition){
        // Linear search by file_id, ignoring case, returning the first match. defaultPosition is
        // returned when nothing matches and also on any exception, such as a null id. Callers pass
        // 0 at launch and -1 from updatePlayList, where -1 means "not in this batch".
        try {
            int len = fileItems.size();
            for (int i = 0; i < len; i++) {
                FileItem item = fileItems.get(i);
                if(item.getFile_id().equalsIgnoreCase(fItem.getFile_id())){
                    return i;
                }
            }
            return defaultPosition;
        }catch (Exception e){
            e.printStackTrace();
            return defaultPosition;
        }
    }

    /**
     * 读取文件列表
     *
     * @param fileItem
     * @return
     */
    public static List<FileItem> loadAliFileList(FileItem fileItem) throws Exception {
        // Pages through the parent folder of fileItem and pushes each page into the running player
        // as it arrives. subFileItems holds the current page and is cleared on every pass.
        // allFileItems collects everything. checkMap, keyed by file_id, drops items already seen
        // on an earlier page.
        ObservableList<FileItem> subFileItems = FXCollections.observableArrayList();
        ObservableList<FileItem> allFileItems = FXCollections.observableArrayList();
        Map<String, String> checkMap = new HashMap<>();
        FileItem folderItem = new FileItem();
        folderItem.setFile_id(fileItem.getParent_file_id());
        folderItem.setDrive_id(fileItem.getDrive_id());
        // The marker "first" makes the loop run at least once. For that first request it is turned
        // into an empty marker, and only files of the same category as fileItem are requested,
        // sorted by name ascending.
        folderItem.setNext_marker("first");
        int loadNum =0;
        while (StringUtils.isNotEmpty(folderItem.getNext_marker())) {
            subFileItems.clear();
            // Before each page request, on-screen text is shown in the player through its IPC
            // path.
            showLoading("正在加载播放列表...");
            //加载
            JSONObject dataList = AliOpenApiUtils.listFile(folderItem.getDrive_id(),
                    folderItem.getFile_id(), "first".equalsIgnoreCase(folderItem.getNext_marker()) ? "" : folderItem.getNext_marker(),
                    "file", fileItem.getCategory(), 480, 100, "name", "ASC");
            if (dataList.containsKey("items")) {
                JSONArray items = dataList.getJSONArray("items");
                if (null != items) {
                    int len = items.size();
                    for (int j = 0; j < len; j++) {
                        FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                        if (null != item) {
                            loadNum++;
                            item.setFolder_next_marker("first");
                            item.setNext_marker("first");
                            if (!checkMap.containsKey(item.getFile_id())) {
                                checkMap.put(item.getFile_id(), "");
                                subFileItems.add(item);
                                allFileItems.add(item);
                            }
                        }
                    }
                }

                //添入队列
                updatePlayList(subFileItems);
            }
            // The loop continues while the API returns a non-empty next_marker, and an empty
            // marker ends it.
            if (dataList.containsKey("next_marker")) {
                String next_marker = dataList.getString("next_marker");
                folderItem.setNext_marker(next_marker);
            } else {
                //专辑处理，专辑全部一样
                if (folderItem.getType().equalsIgnoreCase("album")) {
                    folderItem.setNext_marker("");
                }
            }
        }

        // Pages arrive in API order, so the final list is sorted again with FileNameComparator. If
        // nothing was loaded, the list holds just fileItem, so callers always get at least the
        // item being played.
        if (!allFileItems.isEmpty()) {
            FXCollections.sort(allFileItems, new FileNameComparator(true));
        } else {
            allFileItems.add(fileItem);
        }

        return allFileItems;
    }

    /**
     * 读取文件列表
     *
     * @param fileItem
     * @return
     */
    public static List<FileItem> loadPan115FileList(FileItem fileItem) throws Exception {
        // Same flow as the marker-based loader, but paged by number: next_marker holds the page
        // index as a string, and "0" starts the loop.
        ObservableList<FileItem> subFileItems = FXCollections.observableArrayList();
        ObservableList<FileItem> allFileItems = FXCollections.observableArrayList();
        Map<String, String> checkMap = new HashMap<>();
        FileItem folderItem = new FileItem();
        folderItem.setFile_id(fileItem.getParent_file_id());
        folderItem.setDrive_id(fileItem.getDrive_id());
        folderItem.setNext_marker("0");
        int page = 0;
        String next_marker = folderItem.getNext_marker();
        while (StringUtils.isNotEmpty(next_marker)) {
            subFileItems.clear();
            showLoading("正在加载播放列表...");
            //加载
            page = Integer.parseInt(next_marker);
            Pan115GetFilesParam param = new Pan115GetFilesParam();
            param.setType(4);
            if(fileItem.getCategory().equalsIgnoreCase("audio")){
                param.setType(3);
            }

            param.setCid(folderItem.getFile_id());
            // The offset is page times the limit. If getLimit() returned 100, page 0 would ask for
            // offset 0 and page 2 for offset 200.
            param.setOffset(page * param.getLimit());
            param.setShow_dir(0);
            param.setCur(1);
            param.setO("file_name");
            param.setAsc(1);
            JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);

            // A response whose state is false ends paging at once, keeping whatever was collected
            // so far.
            boolean state = resObj.getBoolean("state");
            if(state){
                next_marker = (page+1) + "";

                if(resObj.containsKey("data")){
                    JSONArray items = resObj.getJSONArray("data");
                    // A short page means no more data. For example, 37 items against a limit of
                    // 100 sets next_marker to "", but those 37 are still added below.
                    if(items.size()<param.getLimit()){
                        next_marker = "";
                    }

                    int len  = items.size();
                    for (int j = 0; j < len; j++) {
                        FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(j));
                        if (null != item) {
                            item.setFolder_next_marker("first");
                            item.setNext_marker("first");
                            if (!checkMap.containsKey(item.getFile_id())) {
                                checkMap.put(item.getFile_id(), "");
                                subFileItems.add(item);
                                allFileItems.add(item);
                            }
                        }
                    }

                    //添入队列
                    updatePlayList(subFileItems);
                }
            } else {
                next_marker = "";
            }

            folderItem.setNext_marker(next_marker);
        }

        if (!allFileItems.isEmpty()) {
            FXCollections.sort(allFileItems, new FileNameComparator(true));
        } else {
            allFileItems.add(fileItem);
        }

        return allFileItems;
    }


    //读取文件列表
    public static List<FileItem> loadFileList(FileItem fileItem) throws Exception {
        // Drive id "115" selects the page-number loader; every other drive id uses the
        // marker-based loader.
        if(fileItem.getDrive_id().equalsIgnoreCase("115")){
            return loadPan115FileList(fileItem);
        }else{
            return loadAliFileList(fileItem);
        }
    }

    /**
     * 调用mpv播放器播放文件
     *
     * @param fileItem
     */
    public static void playByMpvPlayer(String mpvExeFile, FileItem fileItem, String definition) {
        // The IPC path built from this folder must stay identical to the one sendCommand connects
        // to.
        String userHome = System.getProperty("user.home") + "/gardatra_data";

        // The launch playlist holds only the chosen item, so the start index found below is 0. The
        // rest of the folder is added later by the background loader in readCmdInfo, so playback
        // can start without waiting for the listing.
        List<FileItem> fileItems = new ArrayList<>();
        fileItems.add(fileItem);
        fileItem.getHistoryRecord();
        fileItem.getFileJumpRecord();
        // Definition order: a non-empty argument wins, then the definition saved in the history
        // record, then the default_definition setting, falling back to "超清". For example, an empty
        // argument with a history value of "高清" gives "高清".
        if (StringUtils.isEmpty(definition)) {
            definition = BaseViewModel.getSetting("default_definition", "超清");
            if (fileItem.getHistoryRecord() != null &&
                    StringUtils.isNotEmpty(fileItem.getHistoryRecord().getDefinition())) {
                definition = fileItem.getHistoryRecord().getDefinition();
            }
        }
        // The shared fields and flags are reset before launch because readCmdInfo, the loaders and
        // the mpvEvent callbacks read them from other threads.
        nowDefinition = definition;
        //是否需要让视频跳到开始播放进度
        need_jump_elapsed = 0;
        hasLoadSubtitle.set(false);
        hasLoadingFileList.set(false);
        nowPlayItem = fileItem;

        //是否是IINA播放器
        boolean isIINA = mpvExeFile.toLowerCase().indexOf("iina") != -1;
        List<String> cmdList = new ArrayList<>();

        //更新播放记录
        try{
            if(nowPlayItem!=null && nowPlayItem.getHistoryRecord()!=null) {
                nowPlayItem.getHistoryRecord().setDefinition(definition);
                HistoryService.updatePlayHistory(nowPlayItem.getHistoryRecord(), false);
            }
        }catch (Exception ex){}

        cmdList.add(mpvExeFile);
        if(!fileItems.contains(fileItem)){
            fileItems.add(fileItem);
        }

        // The player receives the path of the playlist file written here as its first argument,
        // not a media URL.
        String playList = createPlayListFile(fileItems, definition);
        int playlist_start = getFileNowPosition(fileItems, nowPlayItem, 0);

        cmdList.add(playList);
        cmdList.add("--playlist-start=" + playlist_start);

        //播放模式;
        if(BaseViewModel.playMode.equals("列表循环")){
            cmdList.add("--loop-playlist=inf");
        }else if(BaseViewModel.playMode.equals("单个循环")){
            cmdList.add("--loop-file=inf");
        }else if(BaseViewModel.playMode.equals("随机播放")){
            cmdList.add("--shuffle");
        }

        // The window and IPC options are added exactly once. With no player running they are added
        // here. With a player running, that player is released below first and the same three
        // options are appended then.
        if(process==null){
            cmdList.add("--force-window=immediate");
            cmdList.add("--geometry=50%");
            cmdList.add("--input-ipc-server=" + userHome + "/gardatra_ipc");
        }
        cmdList.add("--audio-pitch-correction=yes");
        cmdList.add("--keep-open-pause=no");
        //优先加载英文音轨，没有播放第一个
        cmdList.add("--alang=[en,eng,zh,chi,chs,sc,zho]");
        //优先加载中文字幕，没有播放第一个
        cmdList.add("--slang=[zh,chi,chs,sc,zho,en,eng]");

        // Resuming needs elapsed > 0 and more than endSeconds left, where endSeconds is the end
        // skip plus 10, or 180 when no end skip is set. With duration 3600 and elapsed 1200, 2400
        // > 180, so playback resumes at 1200. With elapsed 3500, 100 <= 180, so it does not. With
        // a 90-second end skip, endSeconds is 100, and elapsed 3480 still resumes because 120 >
        // 100.
        if(null!=nowPlayItem.getHistoryRecord()) {
            long elapsed = nowPlayItem.getHistoryRecord().getElapsed();
            long duration = nowPlayItem.getHistoryRecord().getDuration();
            //如果开启了：跳过片首片尾，这里续播位置就需要加上跳过的片尾秒数，否则会出现不能续播的现象
            long endSeconds = 0;
            if (null != nowPlayItem.getFileJumpRecord() && nowPlayItem.getFileJumpRecord().getEndSeconds() > 0) {
                endSeconds = nowPlayItem.getFileJumpRecord().getEndSeconds() + 10;
            }

            if (endSeconds <= 0) {
                endSeconds = 180;
            }
            //当总时长-已播放时长>个跳过时长，且已播放时长>0时才续播
            if ((duration - elapsed) > endSeconds && elapsed > 0) {
                need_jump_elapsed = elapsed;
            }

            //播放上次的音轨，默认首条
            if(StringUtils.isNotEmpty(nowPlayItem.getHistoryRecord().getAudio_track())){
                // These ids are the values onAudioTrackChanged and onSubtitleTrackChanged saved
                // from the player's own output.
                cmdList.add("--aid=" + nowPlayItem.getHistoryRecord().getAudio_track());
            }

            //播放上次的字幕，默认首条
            if(StringUtils.isNotEmpty(nowPlayItem.getHistoryRecord().getSpu_track())){
                cmdList.add("--sid=" + nowPlayItem.getHistoryRecord().getSpu_track());
            }
        }

        // --start skips the intro. When a resume position is set, loadSubtitle later seeks there,
        // and that seek comes after this start. A negative --end, such as --end=-90, stops
        // playback 90 seconds before the end.
        if (null != nowPlayItem.getFileJumpRecord() && nowPlayItem.getFileJumpRecord().getStartSeconds() > 0) {
            //开始播放位置
            cmdList.add("--start=" + nowPlayItem.getFileJumpRecord().getStartSeconds());
        }

        if (null != nowPlayItem.getFileJumpRecord() && nowPlayItem.getFileJumpRecord().getEndSeconds() > 0) {
            //结束播放位置
            cmdList.add("--end=-" + nowPlayItem.getFileJumpRecord().getEndSeconds());
        }

        try {
            if(process!=null){
                // Releasing stops the old player. Its launching thread then returns from waitFor,
                // and its finally block sees that process no longer equals its own launched value,
                // so it leaves the new player alone.
                release();
                cmdList.add("--force-window=immediate");
                cmdList.add("--input-ipc-server=" + userHome + "/gardatra_ipc");
                cmdList.add("--geometry=50%");
            }

            //IINA播放器优化
            if (isIINA) {
                List<String> iinaCmdList = new ArrayList<>();
                //"IINA需要把--换为--mpv-"
                for (String cmd : cmdList) {
                    if (cmd.startsWith("--")) {
                        cmd = "--mpv" + cmd.substring(1);
                    }

                    iinaCmdList.add(cmd);
                }

                cmdList.clear();
                cmdList.addAll(iinaCmdList);
            }

            File playerFile = new File(mpvExeFile);
            // The player runs with its own folder as the working directory. process is assigned
            // before launched is captured, so the identity check in finally compares against this
            // very launch.
            process = Runtime.getRuntime().exec(cmdList.toArray(new String[]{}), null, playerFile.getParentFile());
            Process launched = process;
            //获取运行信息
            readCmdInfo(process, StandardCharsets.UTF_8);
            try {
                process.waitFor();
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                mpvEvent.onError(e.getLocalizedMessage());
            }finally {
                // process is released when the player exits or waitFor fails, unless a newer
                // player has already replaced it.
                if (process == launched) {
                    release();
                }
            }

        } catch (IOException e) {
            // A failed launch is reported as a message event on the FX thread and logged; no state
            // is restored.
            Platform.runLater(() -> {
                BaseViewModel.MsgCenter.publish("message", 500, "播放出错了！" + e.getLocalizedMessage());
            });
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * 调用其它播放器来播放文件
     *
     * @param fileItem
     */
    public static void playByOtherPlayer(String mpvExeFile, FileItem fileItem, String definition) {
        //是否需要让视频跳到开始播放进度
        need_jump_elapsed = 0;
        // Players other than mpv get only the executable and one proxied URL: no playlist, loop
        // mode, resume, track or IPC options. The shared fields are still reset, so the triggers
        // in readCmdInfo behave as they do for mpv.
        hasLoadSubtitle.set(false);
        hasLoadingFileList.set(false);
        nowPlayItem = fileItem;

        fileItem.getHistoryRecord();
        fileItem.getFileJumpRecord();
        if (StringUtils.isEmpty(definition)) {
            definition = BaseViewModel.getSetting("default_definition", "超清");
            if (fileItem.getHistoryRecord() != null &&
                    StringUtils.isNotEmpty(fileItem.getHistoryRecord().getDefinition())) {
                definition = fileItem.getHistoryRecord().getDefinition();
            }
        }

        List<String> cmdList = new ArrayList<>();

        //更新播放记录
        try{
            if(nowPlayItem!=null && nowPlayItem.getHistoryRecord()!=null) {
                nowPlayItem.getHistoryRecord().setDefinition(definition);
                HistoryService.updatePlayHistory(nowPlayItem.getHistoryRecord(), false);
            }
        }catch (Exception ex){}

        cmdList.add(mpvExeFile);
        if (StringUtils.isEmpty(definition)) {
            definition = nowPlayItem.getHistoryRecord().getDefinition();
        }

        nowDefinition = definition;
        // The proxy URL is built for this item at the chosen definition, the same way
        // createPlayListFile builds each playlist entry.
        String play_url = BaseViewModel.aliHttpServer.proxy(nowPlayItem, definition);
        cmdList.add(play_url);

        try {
            // As with mpv, a running player is released before the new one starts. The finally
            // block below releases only the process this call launched.
            if(process!=null){
                release();
            }

            File playerFile = new File(mpvExeFile);
            process = Runtime.getRuntime().exec(cmdList.toArray(new String[]{}), null, playerFile.getParentFile());
            Process launched = process;
            //获取运行信息
            readCmdInfo(process, Charset.forName("UTF-8"));
            try {
                process.waitFor();
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                mpvEvent.onError(e.getLocalizedMessage());
            }finally {
                if (process == launched) {
                    release();
                }
            }
        } catch (IOException e) {
            Platform.runLater(() -> {
                BaseViewModel.MsgCenter.publish("message", 500, "播放出错了！" + e.getLocalizedMessage());
            });
            log.error(e.getLocalizedMessage(), e);
        }
    }

    //播放视频
    public static void playVideo(ModalPane modalPane, FileItem item, boolean showSelect) {
        // By default the bundled player under the working directory's mpv folder is used, with
        // ".exe" on Windows.
        String basePath = System.getProperty("user.dir");
        String mpvPath = "";
        if (SystemUtils.isWindows()) {
            mpvPath = basePath + "/mpv/mpv.exe";
        } else {
            mpvPath = basePath + "/mpv/mpv";
        }

        //读取设置中默认的mpv播放器
        String default_mpv_path = BaseViewModel.getSetting("default_mpv_path", "");
        boolean isMpv =true;
        if (StringUtils.isNotEmpty(default_mpv_path)) {
            mpvPath = default_mpv_path.trim();
            //如果是Mac系统，兼容容IINA和VLC播放器等
            if (SystemUtils.isMacOs()) {
                if (mpvPath.toLowerCase().endsWith("mpv.app")) {
                    mpvPath = mpvPath + "/Contents/MacOS/mpv";
                } else if (mpvPath.toLowerCase().endsWith("iina.app")) {
                    //需要使用IINA的CLI程序
                    mpvPath = mpvPath + "/Contents/MacOS/iina-cli";
                }else if (mpvPath.toLowerCase().endsWith("vlc.app")) {
                    isMpv = false;
                    mpvPath = mpvPath + "/Contents/MacOS/VLC";
                }else if (mpvPath.toLowerCase().endsWith("mkplayer.app")) {
                    isMpv = false;
                    mpvPath = mpvPath + "/Contents/MacOS/MKPlayer";
                }
            } else {
                if(mpvPath.toLowerCase().indexOf("mpv") ==-1){
                    isMpv = false;
                }
            }
        }

        final String playerExeFile = mpvPath;
        File playerFile = new File(playerExeFile);
        // A missing executable is reported in a dialog, and nothing is launched.
        if (!playerFile.exists()) {
            Platform.runLater(() -> {
                new MsgDialog(modalPane, "播放器路径配置异常", "请确保播放器" + playerExeFile + "存在！").show();
            });

            return;
        }

        boolean finalIsMpv = isMpv;
        // The dialog is built on the FX thread. If record_definition is true (its default), the
        // chosen definition is saved as default_definition and announced as changeDefinition.
        // Playback then starts on a new thread, because both play methods block until the player
        // exits.
        if (showSelect) {
            Platform.runLater(() -> {
                DefinitionVo definitionVo = new DefinitionVo(item);
                DefinitionChoiceDialog definitionChoiceDialog = new DefinitionChoiceDialog(modalPane, "清晰度选择", "即将播放《" + item.getName() + "》", definitionVo.getDefinitionMap());
                definitionChoiceDialog.setDialogCallback((re) -> {
                    String result = (String) re;
                    boolean record_definition = "true".equalsIgnoreCase(BaseViewModel.getSetting("record_definition", "true"));
                    if (record_definition) {
                        BaseViewModel.putSetting("default_definition", result);
                        BaseViewModel.MsgCenter.publish("changeDefinition", result);
                    }
                    new Thread(()->{
                        if(finalIsMpv){
                            playByMpvPlayer(playerExeFile, item, result);
                        }else{
                            playByOtherPlayer(playerExeFile, item, result);
                        }
                    }).start();

                });
                definitionChoiceDialog.show();
            });
        } else {
            new Thread(()->{
                if(finalIsMpv){
                    playByMpvPlayer(playerExeFile, item, "");
                }else{
                    playByOtherPlayer(playerExeFile, item, "");
                }
            }).start();

        }

    }

    /**
     * 播放文件
     *
     * @param item
     * @param showSelect
     */
    public static void playFileItem(FileItem item, boolean showSelect) {
        // The encryption mode comes from the description prefix. An empty description, or any
        // other prefix, gives mode 0 and plays directly.
        String description = item.getDescription();
        //加密模式：0:无加密；1:普通加密；:2：私密加密
        int encryption_mode = 0;
        if (StringUtils.isEmpty(description)) {
            encryption_mode = 0;
        } else if (description.startsWith("woniuEncrypt1")) {
            encryption_mode = 1;
        } else if (description.startsWith("woniuEncrypt2")) {
            encryption_mode = 2;
        }

        // A private file (prefix "woniuEncrypt2") opens only when the whole description equals,
        // ignoring case, "woniuEncrypt2_" plus the current user id. For user id "42", only
        // "woniuEncrypt2_42" passes.
        if (encryption_mode > 0) {

            //私密视频只能文件所有者打开
            if (description.startsWith("woniuEncrypt2") && !description.equalsIgnoreCase("woniuEncrypt2_" + BaseViewModel.userRecord.getUser_id())) {
                Platform.runLater(() -> {
                    new MsgDialog(BaseViewModel.modalPane, "无法打开", "此文件为其他人的私密文件，无法打开，请确认！").show();
                });

                return;
            }

            //需要检查密码
            String safe_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
            String play_encrypt_needpwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "play_encrypt_needpwd", "true");
            // A password is asked for only when the user has a non-empty safe_pwd and
            // play_encrypt_needpwd is "true" (its default). The dialog's callback starts playback
            // with modalPaneTop; every other path uses modalPane.
            if (StringUtils.isNotEmpty(safe_pwd) && "true".equalsIgnoreCase(play_encrypt_needpwd)) {
                CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "密码确认", "播放加密和私密视频需要确认安全密码", "");
                checkPwdDialog.setDialogCallback((msg) -> {
                    playVideo(BaseViewModel.modalPaneTop, item, showSelect);
                });
                checkPwdDialog.show();
            } else {
                playVideo(BaseViewModel.modalPane, item, showSelect);
            }

        } else {
            playVideo(BaseViewModel.modalPane, item, showSelect);
        }
    }

    /**
     * 打开压缩文件
     *
     * @param item
     */
    private static void openZip(FileItem item) {
        new ArchiveFileListDialog(BaseViewModel.modalPane, item).show();
    }

    /**
     * 打开文件预览
     *
     * @param item
     */
    private static void openDoc(FileItem item) {
        // The preview URL is fetched on a background thread, and the viewer is built back on the
        // FX thread. The title is escaped before it goes into the template; the token and URL are
        // inserted as returned. An empty preview_url shows nothing and no message, and exceptions
        // are only logged.
        new Thread(() -> {
            try {
                JSONObject obj = BaseViewModel.aliWebApi.getOfficePreviewUrl(item.getDrive_id(), item.getFile_id(), 115200);
                String preview_url = obj.getString("preview_url");
                String access_token = obj.getString("access_token");
                if (StringUtils.isNotEmpty(preview_url)) {
                    String content = BaseViewModel.DOC_PREVIEW;
                    content = content.replace("${title}", escapeHtml(item.getName()));
                    content = content.replace("${access_token}", access_token);
                    content = content.replace("${preview_url}", preview_url);
                    String finalContent = content;
                    Platform.runLater(()->{
                        WebViewer webViewer = new WebViewer();
                        webViewer.setHeaderTitle(item.getName());
                        webViewer.showContent(finalContent);
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                log.error(e);
            }
        }).start();
    }

    /**
     * Replaces the five HTML-special characters and copies everything else. "Tom & Jerry <1>"
     * becomes "Tom &amp; Jerry &lt;1&gt;". null returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 给MPV播放器发送指令
     *
     * @param cmd
     * @param isJson
     * @return
     */
    public static String sendCommand(String cmd, boolean isJson) {
        // Returns "" when the connection fails, nothing is read or an exception occurs. In JSON
        // mode the command is re-serialized with fastjson. That parse happens before either try
        // block, so text that is not a JSON object throws to the caller. A newline ends each
        // command because the player reads its IPC input line by line.
        String result = "";
        // This path must equal the --input-ipc-server value given when the player is launched
        // (userHome + "/gardatra_ipc"). Otherwise every command goes nowhere and returns "".
        String ipcFile = System.getProperty("user.home") + "/gardatra_data/gardatra_ipc";
        if (isJson) {
            cmd = JSON.parseObject(cmd).toJSONString() + "\n";
        } else {
            cmd = cmd + "\n";
        }

        // On Windows the named pipe is opened like a file. The command is written with the
        // platform default charset, since getBytes() is called without one, and a single line is
        // read back as the reply.
        if (SystemUtils.isWindows()) {
            //以Windows命名管道发送指令
            try (RandomAccessFile pipe = new RandomAccessFile("\\\\.\\pipe\\" + ipcFile, "rw")) {
                pipe.write(cmd.getBytes());
                String echoResponse = pipe.readLine();
                pipe.close();
                result = echoResponse;
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                e.printStackTrace();
            }
        } else {
            //以Socket的方式发送指令
            try (SocketChannel socketChannel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                // On other systems a UNIX-domain socket is used. The buffer is sized to the
                // command's exact byte length, and the loop writes until it is drained.
                UnixDomainSocketAddress of = UnixDomainSocketAddress.of(ipcFile);
                boolean connect = socketChannel.connect(of);
                if (connect) {
                    ByteBuffer buf = ByteBuffer.allocate(cmd.getBytes().length);
                    buf.clear();
                    buf.put(cmd.getBytes());
                    buf.flip();
                    while (buf.hasRemaining()) {
                        socketChannel.write(buf);
                    }

                    // The reply is a single read of at most 128 bytes. Each byte is cast to a char
                    // on its own, so bytes above 127 do not decode as UTF-8.
                    ByteBuffer readBuffer = ByteBuffer.allocate(128);
                    socketChannel.read(readBuffer);
                    StringBuilder stringBuffer = new StringBuilder();
                    readBuffer.flip();
                    while (readBuffer.hasRemaining()){
                        stringBuffer.append((char) readBuffer.get());
                    }
                    result = stringBuffer.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Writes an M3U file with one "#EXTINF:0," entry per video or audio item. For example,
     * "#EXTINF:0,【超清】a.mkv" is followed by the item's proxy URL, and items of other categories are
     * skipped. The file path is fixed and overwritten on every call, so updatePlayList sends
     * loadlist right after writing, before another batch can replace it.
     */
    private static String createPlayListFile(List<FileItem> fileItems, String definition) {
        //添加播放列表
        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append("#EXTM3U").append("\r\n");
        for (FileItem item : fileItems) {
            if ("video".equalsIgnoreCase(item.getCategory()) ||
                    "audio".equalsIgnoreCase(item.getCategory())) {
                msgBuffer.append("#EXTINF:0,");
                if (StringUtils.isNotEmpty(definition)) {
                    msgBuffer.append("【" + definition + "】");
                }
                msgBuffer.append(item.getName()).append("\r\n")
                        .append(BaseViewModel.aliHttpServer.proxy(item, definition)).append("\r\n");
            }
        }

        //播放列表
        String playList = System.getProperty("user.home") + "/gardatra_data/play_list.m3u";
        File playListFile = new File(playList);
        cn.hutool.core.io.FileUtil.writeBytes(msgBuffer.toString().getBytes(StandardCharsets.UTF_8), playListFile);
        return playList;
    }

    //释放资源
    public static void release(){
        // Interrupts the list loader first and clears its flag, so no more batches reach a dead
        // player. It then asks the process to stop, waits up to one second, forces it and waits
        // without a limit. Setting process to null makes the next mpv launch add the window and
        // IPC options in its first branch. Any exception is swallowed, and process is cleared only
        // when every step succeeds.
        if(null!=MpvRunUtils.process) {
            try{
                if(loadFileListThread!=null){
                    hasLoadingFileList.set(false);
                    loadFileListThread.interrupt();
                }

                MpvRunUtils.process.destroy();
                MpvRunUtils.process.waitFor(1, TimeUnit.SECONDS);
                MpvRunUtils.process.destroyForcibly();
                MpvRunUtils.process.waitFor();
                MpvRunUtils.process = null;
            } catch (Exception ex) {

            }
        }
    }

    //提示文字加载中
    private static void showLoading(String msg){
        // Sends a "show-text" command through IPC in JSON mode.
        List<Object> commandList = new ArrayList<>();
        commandList.add("show-text");
        commandList.add(msg);
        sendCommand(new MpvCommand(commandList).toString(), true);
    }

    //后台加载播放列表到播放器中
    private static void updatePlayList(List<FileItem> fileItems){
        //添加队列到playlist
        String playList = createPlayListFile(fileItems, nowDefinition);
        // A position of -1 means the playing item is not in this batch, so the batch is only
        // appended.
        int playlist_start = getFileNowPosition(fileItems, nowPlayItem, -1);
        List<Object> commandList = new ArrayList<>();

        //添加进播放列表
        commandList.clear();
        commandList.add("loadlist");
        commandList.add(playList);
        commandList.add("append");
        sendCommand(new MpvCommand(commandList).toString(), true);

        // When the playing entry sits at index 0, as at launch or after playlist-clear, appending
        // moves its duplicate to position+1. Take a batch [A,B,C,D] with C playing. The list
        // becomes [C*,A,B,C,D]. Removing index 3 gives [C*,A,B,D]. Moving entry 0 before index 3
        // gives [A,B,C*,D], so the playing entry takes its sorted place.
        if(playlist_start >=0) {
            //从播放列表中删除当前正在播放的文件
            int remove_index = playlist_start + 1;
            commandList.clear();
            commandList.add("playlist-remove");
            commandList.add(remove_index);
            sendCommand(new MpvCommand(commandList).toString(), true);

            //移动到第一个位置
            commandList.clear();
            commandList.add("playlist-move");
            commandList.add(0);
            commandList.add(remove_index);

            sendCommand(new MpvCommand(commandList).toString(), true);
        }
    }

    private static void readCmdInfo(Process process, Charset outputCharset) {
        // A separate copy of the status-line pattern, used here only to detect when playback has
        // started.
        Pattern timePattern = Pattern.compile(".*: (\\d{2}:\\d{2}:\\d{2}) / (\\d{2}:\\d{2}:\\d{2}) .*");
        String stdOut = null;
        // stdout is read on the calling thread and stderr on a cmdPool thread, and both send every
        // line to mpvEvent. The method returns when stdout ends; the stderr task runs on by
        // itself.
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), outputCharset))) {
            cmdPool.submit(() -> {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), outputCharset))) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        //自动加载字幕
                        if (!hasLoadSubtitle.get()) {
                            Matcher mc1 = timePattern.matcher(line);
                            if (mc1.find()) {
                                hasLoadSubtitle.set(true);
                                new Thread(() -> {
                                    loadSubtitle(nowPlayItem);
                                }).start();
                            }
                        }

                        //加载视频列表
                        if (!hasLoadingFileList.get() &&
                                !BaseViewModel.playMode.equals("取消连播") &&
                                !BaseViewModel.playMode.equals("单个循环")) {
                            Matcher mc1 = timePattern.matcher(line);
                            if (mc1.find()) {
                                hasLoadingFileList.set(true);
                                // The thread is stored so release can interrupt it. It clears the
                                // player's playlist and then pushes the sorted, deduplicated list
                                // once more on top of the per-page batches. Any exception ends the
                                // thread quietly after setting its interrupt flag.
                                loadFileListThread = new Thread(() -> {
                                    try {
                                        List<FileItem> fileItems = loadFileList(nowPlayItem);

                                        List<Object> commandList = new ArrayList<>();
                                        //先清空播放列表
                                        commandList.add("playlist-clear");
                                        sendCommand(new MpvCommand(commandList).toString(), true);

                                        updatePlayList(fileItems);
                                        showLoading("播放列表加载完成!");
                                    }catch (Exception e){
                                        Thread.currentThread().interrupt();
                                    }
                                });

                                loadFileListThread.start();

                            }
                        }

                        mpvEvent.onCmdInfoChanged(line);
                    }
                } catch (Exception e) {

                }
            });

            while ((stdOut = stdInput.readLine()) != null) {
                mpvEvent.onCmdInfoChanged(stdOut);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 读取播放器的属性
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static int getMpvProperty(String key, int defaultValue) {
        // Reads the integer "data" field of the reply. Any exception, including the null result
        // from an empty reply, returns defaultValue.
        try {
            List<Object> commandList = new ArrayList<>();
            commandList.clear();
            commandList.add("get_property");
            commandList.add(key);
            MpvCommand mpvCommand = new MpvCommand(commandList);
            String msg = sendCommand(mpvCommand.toString(), true);
            JSONObject jsonObject = JSON.parseObject(msg);
            return jsonObject.getIntValue("data");
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 载入字幕
     */
    public static void loadSubtitle(FileItem fileItem) {
        // Called once per launch from the stderr reader. The resume seek comes first, only when
        // continue_seen is "true" (its default), and need_jump_elapsed is then reset so the seek
        // happens once.
        try {
            List<Object> commandList = new ArrayList<>();
            boolean continue_seen = "true".equalsIgnoreCase(BaseViewModel.getSetting("continue_seen", "true"));
            //判断一下，弄个续播功能
            if (continue_seen && need_jump_elapsed > 0) {
                commandList.clear();
                commandList.add("seek");
                commandList.add(need_jump_elapsed);
                commandList.add("absolute");
                MpvCommand mpvCommand = new MpvCommand(commandList);
                sendCommand(mpvCommand.toString(), true);
                need_jump_elapsed = 0;
            }

            commandList.clear();
            boolean load_srt = "true".equalsIgnoreCase(BaseViewModel.getSetting("load_srt", "true"));
            // Runs only when load_srt is "true" (its default). For disk_type 1, a separate
            // subtitle file is tried first; if none is found, embedded subtitles are fetched
            // unless the definition is "原画". For disk_type 2, only a separate file is tried.
            if (load_srt) {
                if ("video".equalsIgnoreCase(fileItem.getCategory())) {
                    if(BaseViewModel.userRecord.getDisk_type() == 1){
                        FileItem srtItem = AliWebApiUtils.checkSubtitleFile(fileItem);
                        if (srtItem != null && StringUtils.isNotEmpty(srtItem.getDownload_url())) {
                            //删除已经加载进去的字幕
                            commandList.clear();
                            commandList.add("sub-remove");
                            MpvCommand mpvCommand = new MpvCommand(commandList);
                            sendCommand(mpvCommand.toString(), true);

                            commandList.clear();
                            commandList.add("sub-add");
                            commandList.add(srtItem.getDownload_url());
                            commandList.add("select");
                            commandList.add(srtItem.getName());
                            MpvCommand mpvCommand2 = new MpvCommand(commandList);
                            sendCommand(mpvCommand2.toString(), true);
                        } else if (!"原画".equalsIgnoreCase(nowDefinition)) {
                            Map<String, Object> rMap = AliOpenApiUtils.getPlayDefinitionMap(fileItem);
                            LinkedHashMap<String, String> subtitleMap = (LinkedHashMap<String, String>) rMap.get("subtitleMap");
                            if (subtitleMap != null && !subtitleMap.isEmpty()) {
                                //添加内置字幕，只添加选中的
                                String key = "chi";
                                if (!subtitleMap.containsKey(key)) {
                                    key = (String) subtitleMap.keySet().toArray()[0];
                                }

                                String url = subtitleMap.get(key);

                                if (StringUtils.isNotEmpty(url)) {
                                    commandList.clear();
                                    commandList.add("sub-remove");
                                    MpvCommand mpvCommand = new MpvCommand(commandList);
                                    sendCommand(mpvCommand.toString(), true);
                                    commandList.clear();
                                    commandList.add("sub-add");
                                    commandList.add(url);
                                    commandList.add("select");
                                    commandList.add(key);
                                    MpvCommand mpvCommand2 = new MpvCommand(commandList);
                                    sendCommand(mpvCommand2.toString(), true);
                                }
                            }

                        }
                    }else if(BaseViewModel.userRecord.getDisk_type() == 2) {
                        FileItem srtItem = Pan115Utils.checkSubtitleFile(fileItem);
                        if (srtItem != null && StringUtils.isNotEmpty(srtItem.getDownload_url())) {
                            //删除已经加载进去的字幕
                            commandList.clear();
                            commandList.add("sub-remove");
                            MpvCommand mpvCommand = new MpvCommand(commandList);
                            sendCommand(mpvCommand.toString(), true);

                            commandList.clear();
                            commandList.add("sub-add");
                            commandList.add(srtItem.getDownload_url());
                            commandList.add("select");
                            commandList.add(srtItem.getName());
                            MpvCommand mpvCommand2 = new MpvCommand(commandList);
                            sendCommand(mpvCommand2.toString(), true);
                        }
                    }
                } else if ("audio".equalsIgnoreCase(fileItem.getCategory())) {
                    //检查歌词信息，如果有歌词，也需要同时载入到播放器中
                    String lrcFile = LrcUtil.getMusicLrc(fileItem.getName());
                    if (StringUtils.isNotEmpty(lrcFile)) {
                        commandList.clear();
                        commandList.add("sub-remove");
                        MpvCommand mpvCommand = new MpvCommand(commandList);
                        sendCommand(mpvCommand.toString(), true);

                        commandList.clear();
                        commandList.add("sub-add");
                        commandList.add(lrcFile);
                        commandList.add("select");
                        commandList.add(FileUtil.getBaseName(fileItem.getName()));

                        MpvCommand mpvCommand2 = new MpvCommand(commandList);
                        sendCommand(mpvCommand2.toString(), true);
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
