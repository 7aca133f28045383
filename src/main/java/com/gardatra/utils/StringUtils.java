/*
 * Static helpers used across the application for font-name lookup, random numbers, padding, text
 * width, classifying files by extension, sizes in 1024-based units, URL query parsing, rule
 * matching, converting Chinese numerals inside text, and date and duration formatting. Nearly
 * every method stands alone and shares only the static fields declared at the top. The font map is
 * built once while the class is being initialised, from the embedded JSON text, and getFontName
 * reads it afterwards. Many methods swallow exceptions and return a fallback ("", 0, false, null
 * or the input) instead of throwing, so callers must check for those values.
 */
package com.gardatra.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.AppUI;
import com.gardatra.entity.FileItem;
import com.gardatra.view.BaseViewModel;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

public class StringUtils {

	/**
	 * One shared SecureRandom instance serves every randInt call.
	 */
	private static Random rand = new SecureRandom();
	/**
	 * Matches a single Chinese digit or unit character; toArabNumberStr uses it to test the
	 * character just left of a '十'.
	 */
	private static Pattern numPattern = Pattern.compile("[零一二三四五六七八九十百千万亿]");
	/**
	 * Used with matches(), so the whole input must be exactly two digits, colon, two digits,
	 * colon, two digits.
	 */
	private static Pattern pattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");

	/**
	 * JSON object whose "fonts" array holds {ch, en} pairs; several English names map to the same
	 * Chinese name, and a repeated English name simply overwrites its earlier map entry with the
	 * same value.
	 */
	private static String fontFamilies = "{\"fonts\":[{\"ch\":\"宋体\",\"en\":\"SimSun\"},{\"ch\":\"黑体\",\"en\":\"SimHei\"},{\"ch\":\"微软雅黑\",\"en\":\"Microsoft Yahei\"},{\"ch\":\"微软正黑体\",\"en\":\"Microsoft JhengHei\"},{\"ch\":\"楷体\",\"en\":\"KaiTi\"},{\"ch\":\"新宋体\",\"en\":\"NSimSun\"},{\"ch\":\"仿宋\",\"en\":\"FangSong\"},{\"ch\":\"苹方\",\"en\":\"PingFang SC\"},{\"ch\":\"华文黑体\",\"en\":\"STHeiti\"},{\"ch\":\"华文楷体\",\"en\":\"STKaiti\"},{\"ch\":\"华文宋体\",\"en\":\"STSong\"},{\"ch\":\"华文仿宋\",\"en\":\"STFangsong\"},{\"ch\":\"华文中宋\",\"en\":\"STZhongsong\"},{\"ch\":\"华文琥珀\",\"en\":\"STHupo\"},{\"ch\":\"华文新魏\",\"en\":\"STXinwei\"},{\"ch\":\"华文隶书\",\"en\":\"STLiti\"},{\"ch\":\"华文行楷\",\"en\":\"STXingkai\"},{\"ch\":\"冬青黑体简\",\"en\":\"Hiragino Sans GB\"},{\"ch\":\"兰亭黑-简\",\"en\":\"Lantinghei SC\"},{\"ch\":\"翩翩体-简\",\"en\":\"Hanzipen SC\"},{\"ch\":\"手札体-简\",\"en\":\"Hannotate SC\"},{\"ch\":\"宋体-简\",\"en\":\"Songti SC\"},{\"ch\":\"娃娃体-简\",\"en\":\"Wawati SC\"},{\"ch\":\"魏碑-简\",\"en\":\"Weibei SC\"},{\"ch\":\"行楷-简\",\"en\":\"Xingkai SC\"},{\"ch\":\"雅痞-简\",\"en\":\"Yapi SC\"},{\"ch\":\"圆体-简\",\"en\":\"Yuanti SC\"},{\"ch\":\"幼圆\",\"en\":\"YouYuan\"},{\"ch\":\"隶书\",\"en\":\"LiSu\"},{\"ch\":\"华文细黑\",\"en\":\"STXihei\"},{\"ch\":\"华文楷体\",\"en\":\"STKaiti\"},{\"ch\":\"华文宋体\",\"en\":\"STSong\"},{\"ch\":\"华文仿宋\",\"en\":\"STFangsong\"},{\"ch\":\"华文中宋\",\"en\":\"STZhongsong\"},{\"ch\":\"华文彩云\",\"en\":\"STCaiyun\"},{\"ch\":\"华文琥珀\",\"en\":\"STHupo\"},{\"ch\":\"华文新魏\",\"en\":\"STXinwei\"},{\"ch\":\"华文隶书\",\"en\":\"STLiti\"},{\"ch\":\"华文行楷\",\"en\":\"STXingkai\"},{\"ch\":\"方正舒体\",\"en\":\"FZShuTi\"},{\"ch\":\"方正姚体\",\"en\":\"FZYaoti\"},{\"ch\":\"思源黑体\",\"en\":\"Source Han Sans CN\"},{\"ch\":\"思源宋体\",\"en\":\"Source Han Serif SC\"},{\"ch\":\"文泉驿微米黑\",\"en\":\"WenQuanYi Micro Hei\"},{\"ch\":\"汉仪旗黑\",\"en\":\"HYQihei 40S\"},{\"ch\":\"汉仪旗黑\",\"en\":\"HYQihei 50S\"},{\"ch\":\"汉仪旗黑\",\"en\":\"HYQihei 60S\"},{\"ch\":\"汉仪大宋简\",\"en\":\"HYDaSongJ\"},{\"ch\":\"汉仪楷体\",\"en\":\"HYKaiti\"},{\"ch\":\"汉仪家书简\",\"en\":\"HYJiaShuJ\"},{\"ch\":\"汉仪PP体简\",\"en\":\"HYPPTiJ\"},{\"ch\":\"汉仪乐喵体简\",\"en\":\"HYLeMiaoTi\"},{\"ch\":\"汉仪小麦体\",\"en\":\"HYXiaoMaiTiJ\"},{\"ch\":\"汉仪程行体\",\"en\":\"HYChengXingJ\"},{\"ch\":\"汉仪黑荔枝\",\"en\":\"HYHeiLiZhiTiJ\"},{\"ch\":\"汉仪雅酷黑W\",\"en\":\"HYYaKuHeiW\"},{\"ch\":\"汉仪大黑简\",\"en\":\"HYDaHeiJ\"},{\"ch\":\"汉仪尚魏手书W\",\"en\":\"HYShangWeiShouShuW\"},{\"ch\":\"方正粗雅宋简体\",\"en\":\"FZYaSongS-B-GB\"},{\"ch\":\"方正报宋简体\",\"en\":\"FZBaoSong-Z04S\"},{\"ch\":\"方正粗圆简体\",\"en\":\"FZCuYuan-M03S\"},{\"ch\":\"方正大标宋简体\",\"en\":\"FZDaBiaoSong-B06S\"},{\"ch\":\"方正大黑简体\",\"en\":\"FZDaHei-B02S\"},{\"ch\":\"方正仿宋简体\",\"en\":\"FZFangSong-Z02S\"},{\"ch\":\"方正黑体简体\",\"en\":\"FZHei-B01S\"},{\"ch\":\"方正琥珀简体\",\"en\":\"FZHuPo-M04S\"},{\"ch\":\"方正楷体简体\",\"en\":\"FZKai-Z03S\"},{\"ch\":\"方正隶变简体\",\"en\":\"FZLiBian-S02S\"},{\"ch\":\"方正隶书简体\",\"en\":\"FZLiShu-S01S\"},{\"ch\":\"方正美黑简体\",\"en\":\"FZMeiHei-M07S\"},{\"ch\":\"方正书宋简体\",\"en\":\"FZShuSong-Z01S\"},{\"ch\":\"方正舒体简体\",\"en\":\"FZShuTi-S05S\"},{\"ch\":\"方正水柱简体\",\"en\":\"FZShuiZhu-M08S\"},{\"ch\":\"方正宋黑简体\",\"en\":\"FZSongHei-B07S\"},{\"ch\":\"方正宋三简体\",\"en\":\"FZSong\"},{\"ch\":\"方正魏碑简体\",\"en\":\"FZWeiBei-S03S\"},{\"ch\":\"方正细等线简体\",\"en\":\"FZXiDengXian-Z06S\"},{\"ch\":\"方正细黑一简体\",\"en\":\"FZXiHei I-Z08S\"},{\"ch\":\"方正细圆简体\",\"en\":\"FZXiYuan-M01S\"},{\"ch\":\"方正小标宋简体\",\"en\":\"FZXiaoBiaoSong-B05S\"},{\"ch\":\"方正行楷简体\",\"en\":\"FZXingKai-S04S\"},{\"ch\":\"方正姚体简体\",\"en\":\"FZYaoTi-M06S\"},{\"ch\":\"方正中等线简体\",\"en\":\"FZZhongDengXian-Z07S\"},{\"ch\":\"方正准圆简体\",\"en\":\"FZZhunYuan-M02S\"},{\"ch\":\"方正综艺简体\",\"en\":\"FZZongYi-M05S\"},{\"ch\":\"方正彩云简体\",\"en\":\"FZCaiYun-M09S\"},{\"ch\":\"方正隶二简体\",\"en\":\"FZLiShu II-S06S\"},{\"ch\":\"方正康体简体\",\"en\":\"FZKangTi-S07S\"},{\"ch\":\"方正超粗黑简体\",\"en\":\"FZChaoCuHei-M10S\"},{\"ch\":\"方正新报宋简体\",\"en\":\"FZNew BaoSong-Z12S\"},{\"ch\":\"方正新舒体简体\",\"en\":\"FZNew ShuTi-S08S\"},{\"ch\":\"方正黄草简体\",\"en\":\"FZHuangCao-S09S\"},{\"ch\":\"方正少儿简体\",\"en\":\"FZShaoEr-M11S\"},{\"ch\":\"方正稚艺简体\",\"en\":\"FZZhiYi-M12S\"},{\"ch\":\"方正细珊瑚简体\",\"en\":\"FZXiShanHu-M13S\"},{\"ch\":\"方正粗宋简体\",\"en\":\"FZCuSong-B09S\"},{\"ch\":\"方正平和简体\",\"en\":\"FZPingHe-S11S\"},{\"ch\":\"方正华隶简体\",\"en\":\"FZHuaLi-M14S\"},{\"ch\":\"方正瘦金书简体\",\"en\":\"FZShouJinShu-S10S\"},{\"ch\":\"方正细倩简体\",\"en\":\"FZXiQian-M15S\"},{\"ch\":\"方正中倩简体\",\"en\":\"FZZhongQian-M16S\"},{\"ch\":\"方正粗倩简体\",\"en\":\"FZCuQian-M17S\"},{\"ch\":\"方正胖娃简体\",\"en\":\"FZPangWa-M18S\"},{\"ch\":\"方正宋一简体\",\"en\":\"FZSongYi-Z13S\"},{\"ch\":\"方正剪纸简体\",\"en\":\"FZJianZhi-M23S\"},{\"ch\":\"方正流行体简体\",\"en\":\"FZLiuXingTi-M26S\"},{\"ch\":\"方正祥隶简体\",\"en\":\"FZXiangLi-S17S\"},{\"ch\":\"方正粗活意简体\",\"en\":\"FZCuHuoYi-M25S\"},{\"ch\":\"方正胖头鱼简体\",\"en\":\"FZPangTouYu-M24S\"},{\"ch\":\"方正铁筋隶书简体\",\"en\":\"FZTieJinLiShu-Z14S\"},{\"ch\":\"方正北魏楷书简体\",\"en\":\"FZBeiWeiKaiShu-Z15S\"},{\"ch\":\"方正卡通简体\",\"en\":\"FZKaTong-M19S\"},{\"ch\":\"方正艺黑简体\",\"en\":\"FZYiHei-M20S\"},{\"ch\":\"方正水黑简体\",\"en\":\"FZShuiHei-M21S\"},{\"ch\":\"方正古隶简体\",\"en\":\"FZGuLi-S12S\"},{\"ch\":\"方正幼线简体\",\"en\":\"FZYouXian-Z09S\"},{\"ch\":\"方正启体简体\",\"en\":\"FZQiTi-S14S\"},{\"ch\":\"方正小篆体\",\"en\":\"FZXiaoZhuanTi-S13T\"},{\"ch\":\"方正硬笔楷书简体\",\"en\":\"FZYingBiKaiShu-S15S\"},{\"ch\":\"方正毡笔黑简体\",\"en\":\"FZZhanBiHei-M22S\"},{\"ch\":\"方正硬笔行书简体\",\"en\":\"FZYingBiXingShu-S16S\"}]}";
	/**
	 * Static initialisers run in textual order, so this must stay below fontFamilies; placed above
	 * it, the JSON string would not yet be assigned when loadFontFamilies parses it.
	 */
	private static Map<String, String> fontFamilyMap = loadFontFamilies();

	/**
	 * 加载全部字体，英文名(小写)到中文名的映射
	 * @return
	 */
	public static Map<String, String> loadFontFamilies() {
		Map<String, String> map = new HashMap<>();
		JSONObject obj = JSON.parseObject(fontFamilies);
		JSONArray fontsObj = obj.getJSONArray("fonts");
		for (int i = 0; i < fontsObj.size(); i++) {
			JSONObject iobj = fontsObj.getJSONObject(i);
			// Keys are lower-cased and trimmed so that lookups ignore case and surrounding spaces;
			// values keep the Chinese name as written.
			map.put(iobj.getString("en").toLowerCase().trim(), iobj.getString("ch"));
		}

		return map;
	}

	public static String getFontName(String fontFamily){
		// Normalises the argument the same way as the stored keys, e.g. " Microsoft YaHei" becomes
		// "microsoft yahei" and finds its Chinese name; unknown families come back unchanged, and
		// a null argument throws NullPointerException.
		return fontFamilyMap.getOrDefault(fontFamily.toLowerCase().trim(), fontFamily);
	}


	/**
	 * 获取min到max之间的随机数
	 * @param min
	 * @param max
	 * @return
	 */
	public static int randInt(int min, int max){
		// Both bounds are inclusive: randInt(3, 5) calls nextInt(3), which yields 0 to 2, and
		// adding 3 gives 3 to 5; if max is less than min the bound is not positive and nextInt
		// throws IllegalArgumentException.
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * 对num前补0，直到总长为length
	 * @param length 结果字符串总长
	 * @param num 原数字
	 * @return
	 */
	public static String pad(int length, long num) {
		// Builds a format such as "%05d", so pad(5, 42) gives "00042"; longer numbers are never
		// truncated (pad(2, 1234) gives "1234"), and a minus sign counts toward the width (pad(5,
		// -42) gives "-0042").
		return String.format("%0".concat(String.valueOf(length)).concat("d"), num);
	}

	/**
	 * 得到字符串像素长度
	 * @param font  字体
	 * @param str  字符
	 */
	public static int getStrPxWidth(Font font, String str) {
		// The label is created only to obtain FontMetrics for the given font; it is never shown.
		JLabel jLabel = new JLabel();// 标签

		FontMetrics fm = jLabel.getFontMetrics(font);
		return fm.stringWidth(str);
	}

	/**
	 * 获取文件类型
	 * @param fileItem
	 * @return
	 */
	public static String getFileItemCategory(FileItem fileItem) {
		String category = "";
		// Only items whose type equals "file", ignoring case, are classified; any other type,
		// including null, yields "".
		if ("file".equalsIgnoreCase(fileItem.getType())) {
			category = getCategoryByName(fileItem.getName());
		}

		return category;
	}

	/**
	 * 根据文件名称获取文件类型
	 * @param name
	 * @return
	 */
	public static String getCategoryByName(String name) {
		String category = "";
		if (isNotEmpty(name) && name.indexOf(".") != -1) {
			// The extension runs from the last dot to the end, lower-cased, with a trailing dot
			// added, so "Movie.MP4" gives ".mp4."; because every list begins with ";", a hit is at
			// index 1 or later, hence the > 0 tests, and the dots on both sides stop partial
			// matches such as ".mp." or ".p4.".
			String ext = name.substring(name.lastIndexOf(".")).toLowerCase()+".";
			//文档(包含wps和et)
			if(";.xls.xlsx.et.xlsm.xlt.xltm.xltx.csv.txt.pdf.rtf.doc.docm.docx.dot.dotm.dotx.wps.wpt.ppt.pptx.pptm.ppsx.pps.potx.potm.dpt.dps.".indexOf(ext) > 0){
				category = "doc";
			}
			//压缩包
			if(";.rar.zip.".indexOf(ext) > 0){
				category = "zip";
			}
			//字幕
			if(";.ass.srt.ssa.vtt.ttml.sub.sup.".indexOf(ext) > 0){
				category = "srt";
			}
			//视频
			if (";.ts.3iv.iso.cpk.divx.hdv.dat.fli.f4v.swf.f4p.m2t.m2ts.mts.trp.mkv.mp4.mpg4.nsv.nut.nuv.rm.rmvb.dv.vob.wmv.wm.mk3d.hevc.yuv.y4m.mov.avi.flv.mpg.3gp.m4v.mpeg.asf.wmz.webm.pmp.mpga.".indexOf(ext) > 0){
				category = "video";
			}
			//图像
			if(";.apng.avif.ico.livp.webp.j2k.jp2.jpg.jfif.jxl.mj2.svg.tga.jpeg.tif.tiff.png.bmp.gif.heic.".indexOf(ext) > 0){
				category = "image";
			}
			//音频
			if(";.ape.mp3.flac.aac.cda.dsf.dff.dtshd.amr.eac3.m1a.aif.m2a.mid.ogg.mp2.m4a.ram.3gpp.ac3.mka.mpa.mpc.opus.ra.tak.tta.wma.wv.wav.".indexOf(ext) > 0){
				category = "audio";
			}
			//安卓应用
			if(";.apk.".indexOf(ext) > 0){
				category = "apk";
			}

		}
		return category;
	}

	/**
	 * 			走HEAD获取下载文件长度
	 *
	 * @param downloadUrl
	 * @return
	 */
	public static long getUrlFileLength(String downloadUrl) {
		// A null or empty URL returns 0 without any network access.
		if (downloadUrl == null || "".equals(downloadUrl)) {
			return 0;
		}

		try {
			// A malformed URL throws here and is absorbed by the outer catch, which leads to a
			// return of 0.
			URL url = new URL(downloadUrl);
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("HEAD");
				conn.setRequestProperty("User-Agent", BaseViewModel.UserAgent);
				// The finally block still disconnects after this value is computed. Per
				// HttpURLConnection, getContentLength returns -1 when the length is unknown or
				// exceeds Integer.MAX_VALUE, so callers can receive -1 as well as 0.
				return conn.getContentLength();
			} catch (IOException e) {

			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {

		}
		return 0;
	}

	/**
	 * 获取文件类型
	 * @param file
	 * @return
	 */
	public static String getFileCategory(File file) {
		String category = "";
		// Directories, missing paths and names without a dot all return "".
		if (file.isFile() && file.getName().indexOf(".") != -1) {
			category = getCategoryByName(file.getName());
		}

		return category;
	}

	public static long strToLong(String str, long defaultVal) {
		try {
			// Any failure, including null or surrounding spaces such as " 12", returns defaultVal
			// rather than throwing.
			return Long.parseLong(str);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	public static int strToInt(String str, int defaultVal) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	/**
	 * 将文件大小转换成文本显示
	 * @param fileSize
	 * @return
	 */
	public static String formatFileSize(long fileSize) {
		// Negative sizes produce an empty string.
		if(fileSize < 0){
			return "";
		}

		if(fileSize == 0){
			// Zero is special-cased because log10(0) is negative infinity; note that this result
			// has no space before the unit, unlike the others.
			return "0.00B";
		}

		String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB"};
		// digitGroups is the integer part of log base 1024 of the size: 1536 gives about 1.058, so
		// 1, and 1536 / 1024 = 1.5 prints as "1.5 KB". The largest long reaches only group 6
		// ("EB"), so the index stays within units.
		int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
		// "#.##" keeps at most two decimals and drops trailing zeros, so exactly 1024 prints as "1
		// KB".
		return new DecimalFormat("#.##").format(fileSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * 去掉规则中最后一个.之后的后缀，用剩余部分在text中做不区分大小写的匹配，匹配到则返回true
	 * @param text
	 * @param rule
	 * @return
	 */
	public static boolean isInclude(String text, String rule) {
		try {
			String[] infos = rule.split("\\."); // 根据.分隔出筛选规则
			// "abc.mp4" splits into ["abc", "mp4"] and keeps ["abc"]; a rule without a dot yields
			// an empty copy and is used whole.
			String[] checkInfos = Arrays.copyOf(infos, infos.length - 1); // 去掉用于筛选的后缀
			String regStr = "";
			if (checkInfos.length == 0) {
				// 说明规则字符串里，不含 . 分隔符，直接用来判断即可
				regStr = rule;
			} else {
				// Segments are rejoined with ".", which in a regex matches any character, so
				// "a.b.mkv" searches for "a" then any character then "b".
				regStr = String.join(".", checkInfos); // 组合出用于匹配的规则
			}
			// Only parentheses are escaped; every other regex character in the rule keeps its
			// special meaning. An empty rule compiles to an empty pattern that matches any text,
			// while an invalid pattern or a null argument falls into the catch and returns false.
			Pattern resPattern = Pattern.compile(regStr.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)"),
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = resPattern.matcher(text);
			return matcher.find();
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isEmpty(String str) {
		// Whitespace-only strings count as empty, as does null.
		if (null == str || str.trim().length() == 0) {
			return true;
		}
		return false;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static String getUrlParamWithKey(String url, String key) {
		try {
			// Without "?", indexOf gives -1 and the whole URL is parsed as the query. HTML-escaped
			// "&amp;" is turned back into "&" first.
			String query = url.substring(url.indexOf("?") + 1, url.length()).replaceAll("&amp;", "&");
			// Both "?" and "&" separate parameters, so a second "?" in the query also starts a new
			// pair.
			String[] params = query.split("[\\?\\&]");
			// Sized to the number of pieces with load factor 1, so the map is not expected to
			// rehash while filling.
			Map<String, String> pMap = new HashMap<String, String>(params.length, 1);
			for (String s : params) {
				if (s.trim().length() > 0) {
					String[] keyvalue = s.split("=");
					// Only pieces with exactly one "=" are kept: "flag", "a=" and "a=b=c" are
					// skipped. A repeated key keeps its last value, and values are returned as
					// they appear, without percent-decoding.
					if (keyvalue.length == 2) {
						pMap.put(keyvalue[0], keyvalue[1]);
					}
				}
			}
			String value = pMap.get(key);
			// A missing or blank value becomes ""; any exception, such as a null URL, also returns
			// "".
			if (isEmpty(value)) {
				value = "";
			}
			return value;

		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 将字符串中连续的中文数字转为"|"加阿拉伯数字，
	 * 非中文数字字符保持原本的相对位置，
	 * 例如 第一百零七集 转为 第|107集
	 * @param s
	 * @return
	 */
    public static String toArabNumberStr(String s) {
        try {
            StringBuffer result = new StringBuffer();
            //当前的值
            int sum = 0;
            //表示当前字符不是中文数字
            boolean cnInterupt = false;
            //亿、万、十/百/千的单位乘数
            int i_ = 1;
            int w_ = 1;
            int s_ = 1;
            //暂存尚未与数字结合的单位字符
            StringBuffer tmpBuffer = new StringBuffer();
            // Scans from right to left, so unit characters (十, 百, 千, 万, 亿) set their multipliers
            // before the digit on their left arrives. For "三万五千", 千 sets s_ to 1000, 五 adds 5000,
            // 万 sets w_ to 10000 and resets s_, and 三 adds 30000, giving "|35000".
            for (int i = s.length() - 1; i >= 0; i--) {
                char c = s.charAt(i);
                int temp = 0;
                switch (c) {
                    case '零':
                    case '〇':
                        temp = 0;
                        break;
                    case '一':
                        temp = 1 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '二':
                        temp = 2 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '三':
                        temp = 3 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '四':
                        temp = 4 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '五':
                        temp = 5 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '六':
                        temp = 6 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '七':
                        temp = 7 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '八':
                        temp = 8 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '九':
                        temp = 9 * s_ * w_ * i_;
                        s_ = 1;
                        break;
                    case '十':
                        s_ = 10;
                        break;
                    case '百':
                        s_ = 100;
                        // 百, 千, 万 and 亿 are held in tmpBuffer until a digit consumes them; if none
                        // does, they are put back as literal text, so "百科" comes back as "百科".
                        tmpBuffer.insert(0, c);
                        break;
                    case '千':
                        s_ = 1000;
                        tmpBuffer.insert(0, c);
                        break;
                    case '万':
                        w_ = 10000;
                        tmpBuffer.insert(0, c);
                        s_ = 1;
                        break;
                    case '亿':
                        i_ = 100000000;
                        w_ = 1;
                        s_ = 1;
                        tmpBuffer.insert(0, c);
                        break;
                    default:
                        cnInterupt = true;
                }
                // A non-numeral character flushes the pending number as "|" plus sum, then any
                // unconsumed unit characters, then the character itself; each is inserted at the
                // front, which keeps the original left-to-right order, e.g. "百五" gives "百|5". All
                // multipliers are then reset for the next run of numerals.
                if (cnInterupt) {
                    // 单独的‘十’记为10
                    if (s_ == 10 && sum == 0) { sum = 10; }
                    //中文字符串中断, 添加阿拉伯字符串
                    if (sum != 0) { result.insert(0, "|" + sum); }
                    //前驱有缓存的单位字符
                    if (tmpBuffer.length() > 0) {
                        result.insert(0, tmpBuffer.toString());

                        tmpBuffer.delete(0, tmpBuffer.length());
                    }
                    //添加当前的非中文数字字符
                    result.insert(0, c);
                    //中断解除
                    cnInterupt = false; temp = 0; sum = 0;
                    i_ = 1; w_ = 1; s_ = 1;
                }
                // Example "十五集": 集 is copied, 五 adds 5, then 十 is at index 0, so it counts as 10
                // and the result is "|15集"; in "二十" the 二 on the left matches numPattern, so 十
                // only sets s_ and 二 adds 20.
                try {
                	//‘十’字之前没有中文数字字符时按10计
                    if (s_ == 10 && (i == 0 || !numPattern.matcher(s.substring(i - 1, i)).find())) {
                        temp = 10 * w_ * i_;
                    }
                } catch (Exception e) {}
                // Characters such as 零 and the bare units add 0.
                sum += temp;
                if (temp != 0 && tmpBuffer.length() > 0) {
                    //有进制数字，清空前驱缓冲区
                    tmpBuffer.delete(0, tmpBuffer.length());
                }
            }
            // After the loop, any number and unit characters still pending at the start of the
            // string are flushed the same way.
            if (sum != 0) { result.insert(0, "|" + sum); }
            if (tmpBuffer.length() > 0) { result.insert(0, tmpBuffer.toString()); tmpBuffer.delete(0, tmpBuffer.length());}
            return result.toString();
        } catch (Exception e) {e.printStackTrace();}

        // Reached only on an exception, e.g. a null argument, after the stack trace is printed;
        // the input is returned unchanged.
        return s;
    }

	/**
	 * 将UTC时间转为本地时区时间
	 * @param time
	 * @return
	 */
	public static Date changeUtcTimeToDate(String time) {
		try {
			// Expects changeUtcTimeToLocale to have produced "yyyy-MM-dd HH:mm:ss" text; any
			// exception yields null.
			return DateUtils.parseDate(changeUtcTimeToLocale(time), "yyyy-MM-dd HH:mm:ss");

		} catch (Exception e) {
			return null;
		}
	}

	public static long convertSizeToLong(String size) {
		try {
			size = size.trim().toUpperCase();
			// After upper-casing, the unit is every letter run joined, e.g. "6.1 TB" gives "TB"
			// and the number text "6.1".
			String unit = size.replaceAll("[^A-Za-z]+", "");
			double value = Double.parseDouble(size.replaceAll("[^0-9.]+", "").replace(unit, ""));
			// A missing unit or "B" makes convertToBytes throw, which is caught here, so plain
			// byte counts such as "512B" return 0; a minus sign is stripped along with other
			// non-digit characters, so "-1KB" gives 1024.
			return convertToBytes(value, unit).longValue();
		} catch (Exception e) {
			return 0l;
		}
	}

	public static BigDecimal convertToBytes(double value, String unit) {
		BigDecimal multiplier;

		switch (unit.toUpperCase()) {
		case "KB":
			multiplier = new BigDecimal(1024);
			break;
		case "MB":
			multiplier = new BigDecimal(1024 * 1024);
			break;
		case "GB":
			multiplier = new BigDecimal(1024 * 1024 * 1024);
			break;
		case "TB":
			multiplier = new BigDecimal(1024L * 1024 * 1024 * 1024);
			break;
		case "PB":
			multiplier = new BigDecimal(1024L * 1024 * 1024 * 1024 * 1024);
			break;
		case "EB":
			multiplier = new BigDecimal(1024L * 1024 * 1024 * 1024 * 1024 * 1024);
			break;
		case "ZB":
			// 1024 to the seventh power is 2^70, beyond the long range used for the smaller units,
			// so it is computed with BigDecimal.
			multiplier = new BigDecimal(1024).pow(7);
			break;
		default:
			throw new IllegalArgumentException("不支持的单位: " + unit);
		}

		// new BigDecimal(double) takes the exact binary value, so 6.1 is not exactly 6.1;
		// longValue in convertSizeToLong then truncates the fraction.
		return new BigDecimal(value).multiply(multiplier);
	}

	/**
	 * Prints the byte count for "6.1TB" and formats it back for a quick round-trip check.
	 */
	public static void main(String[] args) {
		long size = convertSizeToLong("6.1TB");
		System.out.println(size);
		System.out.println(formatFileSize(size));
	}

	/**
	 * 将UTC时间转为本地时区时间
	 * @param time
	 * @return
	 */
	public static String changeUtcTimeToLocale(String time) {
		try {
			// Replacing "Z" with "UTC" lets the Z pattern letter accept it as a general time zone
			// when parsing; input must include milliseconds, otherwise parsing fails and the text
			// comes back unchanged.
			String tempTime = time.replace("Z", "UTC");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Date d = sdf.parse(tempTime);

			// The output is formatted in the JVM's default time zone.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf2.format(d);

		} catch (Exception e) {
			return time;
		}
	}

	public static String getJarParentPath() {
		// Returns the path of the jar file or class directory that AppUI was loaded from, as given
		// by URL.getPath.
		return AppUI.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	}
    public static long timeStrToSecond(String period) {
        Matcher matcher = pattern.matcher(period);
        if (matcher.matches()) {
            // "01:02:03" gives 3600 + 120 + 3 = 3723; minutes and seconds are not range-checked,
            // so "00:75:00" gives 4500.
            return Long.parseLong(matcher.group(1)) * 3600 +
            		Long.parseLong(matcher.group(2)) * 60 +
            		Long.parseLong(matcher.group(3));
        } else {
            throw new IllegalArgumentException("Invalid format " + period);
        }
    }
    
    public static String toISO8601UTC(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The output has minute precision only, with a literal Z, and is formatted in UTC whatever
        // the default zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        return df.format(date);
    }
    
    public static String timeStampToRfc3339(Date date){  
        // XXX prints the default zone's offset as "+08:00" style, or "Z" when the offset is zero.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");  
        return simpleDateFormat.format(date);
    }
    
    public static String formateTime(Date time, String pattern) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.format(time);
		} catch (Exception e) {
			// An invalid pattern makes SimpleDateFormat throw, and the fallback is Date.toString.
			return time.toString();
		}
	}
    
    public static String formatMillis(long time) {
        // Truncates to whole seconds and drops the sign, so -65000 and 65000 both give "01:05".
        int totalSeconds = Math.abs((int) (time / 1000));
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds % 3600) / 60;
        int hours = totalSeconds / 3600;

        // Hours appear only when non-zero: 3725000 ms gives 3725 s, shown as "01:02:05".
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) :
            String.format("%02d:%02d", minutes, seconds);
    }
}
