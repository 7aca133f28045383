/*
 * Fetches lyrics for a song name from remote lyric services and turns them into an SRT subtitle
 * file. getMusicLrc first calls getMusicLrcByKugou, which searches by name, picks a song hash,
 * looks up a lyric id and access key, and Base64-decodes the content. When that yields nothing, it
 * asks getNetseaMp3Info for a song id and reads the lyric field from URl_GET_MUSIC_LRC.
 * changeLrcToSrt has parseLrc split the text into LrcTimeSlice entries and pairs each with the
 * next as start and end. The SRT is written as UTF-8 and its path returned, or null when a stage
 * comes up empty.
 */
package com.gardatra.utils;

import cn.hutool.core.codec.Base64Decoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcUtil {
    public final static String URL_GET_MUSIC_ID = "http://s.music.163.com/search/get/?src=lofter&type=1&filterDj=true&s=";
    public final static String URl_GET_MUSIC_LRC = "http://music.163.com/api/song/media?id=";

    public final static String KUGOU_MUSIC_INFO = "http://mobilecdn.kugou.com/api/v3/search/song?format=json&page=1&pagesize=20&showtype=1&keyword=";
    public final static String KUGOU_SEARCH_LRC = "http://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword=&duration=&album_audio_id=&hash=";
    public final static String KUGOU_GET_LRC = "http://lyrics.kugou.com/download?ver=1&client=pc&fmt=lrc&charset=utf8";

    /**
     * Returns decoded lyric text, or null when there is no hash, no usable candidate or no
     * content, or when any exception occurs; the name is first reduced by FileUtil.getBaseName
     * before searching.
     */
    public static String getMusicLrcByKugou (String name) {
        name = FileUtil.getBaseName(name);
        try {
            String search_msg = ApiClient.doGet(KUGOU_MUSIC_INFO + name);
            // hash holds a name-matched result, and firstHash holds the top result as the fallback
            // when nothing matches.
            String hash =  "";
            String firstHash =  "";
            if (StringUtils.isNotEmpty(search_msg)) {
                JSONObject jsonObject = JSON.parseObject(search_msg);
                JSONObject result = jsonObject.getJSONObject("data");
                JSONArray songs = result.getJSONArray("info");
                for (int i = 0; i < songs.size(); i++) {
                    JSONObject song = (JSONObject) songs.get(i);
                    String songName = song.getString("songname");
                    String singerName = song.getString("singername");
                    if (i == 0) {
                        firstHash = song.getString("hash");
                    }

                    // A result matches only when its singer is non-empty and both singer and song
                    // name appear in the name, e.g. "Singer - Title" matches singername "Singer"
                    // with songname "Title".
                    boolean match = false;
                    if (StringUtils.isNotEmpty(singerName)) {
                        match = name.contains(singerName);
                    }

                    if (match) {
                        match = name.contains(songName);
                    }

                    if (match) {
                        hash = song.getString("hash");
                        break;
                    }
                }
            }

            // With no match, the top search result's hash is used, so a lyric lookup is still
            // tried.
            if (StringUtils.isEmpty(hash)) {
                hash = firstHash;
            }

            String lrc_id = "";
            String lrc_accesskey = "";

            if (StringUtils.isNotEmpty(hash)) {
                String lrc_list_msg = ApiClient.doGet(KUGOU_SEARCH_LRC + hash);
                if (StringUtils.isNotEmpty(lrc_list_msg)) {
                    JSONObject jsonObject = JSON.parseObject(lrc_list_msg);
                    JSONArray songs = jsonObject.getJSONArray("candidates");

                    // Takes the first candidate with both id and accesskey; if none has both, the
                    // variables keep the last candidate's values and the check below decides
                    // whether a download happens.
                    for (int i = 0; i < songs.size(); i++) {
                        JSONObject song = (JSONObject) songs.get(i);
                        lrc_id = song.getString("id");
                        lrc_accesskey = song.getString("accesskey");
                        if (StringUtils.isNotEmpty(lrc_id) && StringUtils.isNotEmpty(lrc_accesskey)) {
                            break;
                        }
                    }

                }
            }

            String lrc = "";
            if (StringUtils.isNotEmpty(lrc_id) && StringUtils.isNotEmpty(lrc_accesskey)) {
                String lrc_msg = ApiClient.doGet(KUGOU_GET_LRC + "&id=" + lrc_id + "&accesskey=" + lrc_accesskey);
                if (StringUtils.isNotEmpty(lrc_msg)) {
                    JSONObject jsonObject = JSON.parseObject(lrc_msg);
                    lrc = jsonObject.getString("content");
                }
            }

            if (!StringUtils.isNotEmpty(lrc)) {
                return null;
            }

            // The content field is Base64. The decoded bytes become text as UTF-8.
            byte[] bytes = Base64Decoder.decode(lrc);
            return new String(bytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always returns an Mp3Info, whose fields are set only when a result matches by singer and
     * song name; unlike the other lookup, there is no fallback to the first result, and exceptions
     * are swallowed, giving the empty Mp3Info.
     */
    public static Mp3Info getNetseaMp3Info(String name) {
        Mp3Info mp3Info = new Mp3Info();

        //去掉具有特殊标记的名字
        name = name.replaceAll("【.*?】", "");

        try {
            String msg = ApiClient.doGet(URL_GET_MUSIC_ID + name);
            if (StringUtils.isNotEmpty(msg)) {
                JSONObject jsonObject = JSON.parseObject(msg);
                JSONObject result = jsonObject.getJSONObject("result");
                if (result != null) {
                    JSONArray songs = result.getJSONArray("songs");
                    for (int i = 0; i < songs.size(); i++) {
                        JSONObject song = (JSONObject) songs.get(i);
                        JSONArray artists = song.getJSONArray("artists");
                        String songName = song.getString("name");
                        String singerName = "";
                        if (!artists.isEmpty()) {
                            JSONObject artist = (JSONObject) artists.get(0);
                            singerName = artist.getString("name");
                        }

                        boolean match = false;
                        if (StringUtils.isNotEmpty(singerName)) {
                            match = name.contains(singerName);
                        }

                        if (match) {
                            match = name.contains(songName);
                        }

                        if (match) {
                            String songId = song.getString("id");
                            mp3Info.setSongId(songId);
                            mp3Info.setSongName(name);
                            mp3Info.setArtist(singerName);
                            return mp3Info;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return mp3Info;
    }


    /**
     * 根据歌名，获取词，并且处理成可以动显示的词
     *
     * @param name 歌名
     * @return 生成的srt字幕文件路径
     */
    public static String getMusicLrc(String name) {
        // The KUGOU_* lookup is tried first; the other service is used only when it returns null
        // or empty text.
        String lrc = getMusicLrcByKugou(name);

        if (StringUtils.isEmpty(lrc)) {
            name = FileUtil.getBaseName(name);
            //从网易云获取词
            Mp3Info mp3Info = getNetseaMp3Info(name);
            if (null != mp3Info && StringUtils.isNotEmpty(mp3Info.getSongId())) {

                try {
                    String msg = ApiClient.doGet(URl_GET_MUSIC_LRC + mp3Info.getSongId());
                    JSONObject jsonObject = JSON.parseObject(msg);
                    lrc = jsonObject.getString("lyric");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (StringUtils.isNotEmpty(lrc)) {
            // changeLrcToSrt gives null for fewer than two timed lines, so such lyrics produce no
            // file.
            String srt = changeLrcToSrt(lrc);
            if (StringUtils.isNotEmpty(srt)) {
                //写入歌词到文件
                String lrcTempDir = System.getProperty("user.home") + "/gardatra_data/lrc_tmp/";
                // The file name is the base name plus .srt, so a later song with the same base
                // name overwrites this file.
                File file = new File(lrcTempDir, FileUtil.getBaseName(name) + ".srt");
                // The result of mkdirs is not checked; if the directory cannot be made, opening
                // the stream throws IOException, which is printed and ends in null.
                file.getParentFile().mkdirs();

                try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                     OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
                ) {
                    outputStreamWriter.write(srt);
                    outputStreamWriter.close();
                    fileOutputStream.close();
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    /**
     * 将歌词解析为时间列表
     *
     * @param lrc 歌词
     * @return 包含时间点的歌词列表
     */
    public static List<LrcTimeSlice> parseLrc(String lrc) {
        if (StringUtils.isEmpty(lrc)) {
            return null;
        }
        List<LrcTimeSlice> sliceList = new ArrayList<LrcTimeSlice>();
        // Splitting on \n leaves any \r at line ends in the text; changeLrcToSrt trims it away.
        String lrcList[] = lrc.split("\\n");
        try {
            //创建正则
            String regex = "\\[(\\d{1,2}:\\d{1,2}.\\d{1,3})\\]";
            Pattern pattern = Pattern.compile(regex);
            for (String line : lrcList) {
                //匹配字符串
                Matcher matcher = pattern.matcher(line);
                // Each time tag on a line adds a slice whose text is the rest of the line after
                // that tag; slices keep file order and are never sorted.
                while (matcher.find()) {
                    String time = matcher.group(1);
                    String text = line.substring(matcher.end());

                    sliceList.add(new LrcTimeSlice(time, text));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sliceList;
    }

    /**
     * 将歌词转换为srt
     *
     * @param lrc 歌词
     * @return srt字幕
     */
    public static String changeLrcToSrt(String lrc) {
        if (StringUtils.isEmpty(lrc)) {
            return null;
        }
        List<LrcTimeSlice> lrcTimeSlices = parseLrc(lrc);

        // At least two slices are needed because each SRT entry takes its end time from the
        // following slice.
        if (null != lrcTimeSlices && lrcTimeSlices.size() > 1) {
            //构建日期格式化规则
            DateTimeFormatter parser1 = buildLrcTimeParser(1, 2);
            DateTimeFormatter parser2 = buildLrcTimeParser(3, 3);
            DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                    .appendPattern("mm:ss,SSS")
                    .toFormatter();

            //时间只解析到分钟，srt中的小时位固定写00
            Iterator<LrcTimeSlice> first = lrcTimeSlices.listIterator();
            // other starts one slice ahead, so each step pairs slice i with slice i+1 as its end
            // time; the loop ends when other runs out, so n slices give n-1 entries and the last
            // slice's text is never written.
            Iterator<LrcTimeSlice> other = lrcTimeSlices.listIterator();
            other.next();
            int index = 1;
            StringBuffer stringBuffer = new StringBuffer();
            while (first.hasNext() && other.hasNext()) {
                LrcTimeSlice slice = first.next();
                //写入歌词行
                stringBuffer.append(index).append("\n");
                //开始时间  结束时间
                String startTime = "";
                if (slice.time.matches("\\d{1,2}:\\d{1,2}\\.\\d{3}")) {
                    startTime = formatter.format(parser2.parse(slice.time));
                } else {
                    startTime = formatter.format(parser1.parse(slice.time));
                }
                String endTime = "";
                LrcTimeSlice next = other.next();
                if (next.time.matches("\\d{1,2}:\\d{1,2}\\.\\d{3}")) {
                    endTime = formatter.format(parser2.parse(next.time));
                } else {
                    endTime = formatter.format(parser1.parse(next.time));
                }

                //写入时间轴  例如 00:00,000 --> 00:00,800
                stringBuffer.append("00:").append(startTime).append(" --> 00:").append(endTime).append("\n");
                //词
                stringBuffer.append(slice.text.trim()).append("\n");
                index++;
            }

            return stringBuffer.toString();
        }
        return null;
    }

    /**
     * Builds a parser for m:s.f with one- or two-digit minutes and seconds and between minFraction
     * and maxFraction fraction digits; the dot is appended as a literal, so appendFraction is told
     * not to expect its own decimal point.
     */
    private static DateTimeFormatter buildLrcTimeParser(int minFraction, int maxFraction) {
        return new DateTimeFormatterBuilder()
                .appendValue(ChronoField.MINUTE_OF_HOUR, 1, 2, SignStyle.NOT_NEGATIVE)
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 1, 2, SignStyle.NOT_NEGATIVE)
                .appendLiteral('.')
                .appendFraction(ChronoField.NANO_OF_SECOND, minFraction, maxFraction, false)
                .toFormatter();
    }


    /**
     * 歌词时间片
     */
    static class LrcTimeSlice {
        /**
         * The raw captured time string; it is parsed only when changeLrcToSrt formats it.
         */
        private String time;
        private String text;

        LrcTimeSlice(String time, String text) {
            this.time = time;
            this.text = text;
        }

        @Override
        public String toString() {
            return "LrcTimeSlice{" +
                    "time=" + time +
                    ", text='" + text + '\'' +
                    '}';
        }
    }
}
