/*
 * Shared static state and helpers for the desktop client's views. It holds the JavaFX stage, modal
 * panes, notification center, ORMLite DAOs and the Feign HTTP clients for the remote APIs; the
 * clients are built once, at class load, through connector and createOkHttpClient. Settings are
 * read and written by getSetting and putSetting against the SystemSet table. Each row's key is an
 * MD5 of the key, with the user id appended when one is given, and its value is SM4-encrypted. The
 * download rate limiter is derived from one of these settings. The init*FileItem methods map JSON
 * entries from the different drive APIs onto the common FileItem model. The DAO fields and
 * userRecord are public and assigned from outside this class; until they are set, the lookup
 * helpers fall back to defaults or fresh, unsaved records.
 */
package com.gardatra.view;

import atlantafx.base.controls.ModalPane;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.RateLimiter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ruoyi.common.utils.sm.SM4Util;
import com.gardatra.AppStore;
import com.gardatra.AppUI;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.DragVo;
import com.gardatra.entity.FavoriteRecord;
import com.gardatra.entity.FileConfigRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileJumpRecord;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.entity.ShareRecord;
import com.gardatra.entity.SystemSet;
import com.gardatra.entity.UploadRecord;
import com.gardatra.entity.UserRecord;
import com.gardatra.feign.AliOpenApi;
import com.gardatra.feign.AliWebApi;
import com.gardatra.feign.AliWebLoginApi;
import com.gardatra.feign.Pan115Api;
import com.gardatra.feign.GardatraApi;
import com.gardatra.request.ApiRedirect;
import com.gardatra.request.feign.decoder.FastjsonDecoder;
import com.gardatra.request.feign.decoder.FeignErrorDecoder;
import com.gardatra.request.feign.interceptor.AliOpenApiHttpInterceptor;
import com.gardatra.request.feign.interceptor.AliWebForwardedForInterceptor;
import com.gardatra.request.feign.interceptor.AliWebHttpInterceptor;
import com.gardatra.request.feign.interceptor.AliopenForwardedForInterceptor;
import com.gardatra.request.feign.interceptor.Pan115HttpInterceptor;
import com.gardatra.request.feign.interceptor.GardatraForwardedForInterceptor;
import com.gardatra.request.feign.interceptor.GardatraHttpInterceptor;
import com.gardatra.utils.AliHttpServer;
import com.gardatra.utils.DateUtils;
import com.gardatra.utils.DefaultNotificationCenter;
import com.gardatra.utils.Md5Utils;
import com.gardatra.utils.Pinyin4j;

import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SuccessCallback;
import com.gardatra.view.extend.CopyMoveDialog;

import feign.Feign;
import feign.RequestInterceptor;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.form.FormEncoder;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;
import feign.okhttp.OkHttpClient;
import feign.querymap.BeanQueryMapEncoder;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.image.Image;
import javafx.scene.input.DataFormat;
import javafx.stage.Stage;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;

public class BaseViewModel {
	
	public static Image GARDATRA_APP_ICON;
	
	public static String DOC_PREVIEW="";
	
	public static String UPDATE_TXT_FILE_ID;
	
	/**
	 * Single notification hub shared by all views; openFolder below polls it for a subscriber
	 * before publishing.
	 */
	public static DefaultNotificationCenter MsgCenter = new DefaultNotificationCenter();
	
	public static boolean needCheckToken = true;
	
	public static Stage appStage;
	
	public static AppUI app;
	
	public static ModalPane modalPane;
	
	public static ModalPane modalPaneTop;
	
	public static ModalPane modalPaneTopmost;
	
	public static CopyMoveDialog copyMoveDialog;
	
	public static Application application;
	
	public static AliHttpServer aliHttpServer = new AliHttpServer();
	
	/**
	 * Holds the items of the last keyboard copy or cut so a later paste can read them; it starts
	 * as an empty DragVo rather than null.
	 */
	public static DragVo keyCopyCutData=new DragVo();
	
	/**
	 * Null means downloads are not throttled; when set, its rate is in bytes per second.
	 */
	public static RateLimiter downloadSpeedLimiter;
	
	/**
	 * The setting is stored in MB/s and converted to bytes per second. For example, "2" gives 2 *
	 * 1024 * 1024 = 2097152 permits per second. The default "0", or any negative value, clears the
	 * limiter. A non-numeric stored value makes parseDouble throw out of this method.
	 */
	public static void initDownloadSpeedLimiter() {
		double rate = Double.parseDouble(BaseViewModel.getSetting("default_speed_limit", "0")) * 1024 * 1024;
		if(rate > 0) {
			downloadSpeedLimiter = RateLimiter.create(rate);
		}else {
			downloadSpeedLimiter = null;
		}
	}
	
	/**
	 * Backup stays enabled unless a user is logged in, that user has a backup drive id, and their
	 * per-user "hide_backup" setting equals "true" ignoring case. With no logged-in user it
	 * returns true.
	 */
	public static boolean checkBackUpEnable() {
		boolean enableFlag = true;
		if(null!=userRecord && StringUtils.isNotEmpty(userRecord.getBackup_drive_id())) {
			String hide_backup = BaseViewModel.getSetting(userRecord.getUser_id(),"hide_backup", "false");
			if("true".equalsIgnoreCase(hide_backup)) {
				enableFlag=false;
			}
		}
		return enableFlag;
	}
	
	/**
	 * Same rule as checkBackUpEnable, applied to the album drive id and the per-user "hide_album"
	 * setting.
	 */
	public static boolean checkAlbumEnable() {
		boolean enableFlag = true;
		if(null!=userRecord && StringUtils.isNotEmpty(userRecord.getAlbum_drive_id())) {
			String hide_album = BaseViewModel.getSetting(userRecord.getUser_id(),"hide_album", "false");
			if("true".equalsIgnoreCase(hide_album)) {
				enableFlag=false;
			}
		}
		return enableFlag;
	}
	
	/**
	 * Takes the rate already in permits per second; a zero or negative rate disables throttling.
	 * Rates are compared by bit pattern, so an unchanged rate leaves the limiter alone. A changed
	 * positive rate is applied with setRate, so threads already waiting on the existing instance
	 * keep using it rather than a new one.
	 */
	public static void changeDownloadSpeedLimiter(double rate) {
		if(downloadSpeedLimiter==null) {
			if(Double.doubleToLongBits(rate)>0) {
				downloadSpeedLimiter = RateLimiter.create(rate);
			}
		}else {
			if(Double.doubleToLongBits(downloadSpeedLimiter.getRate())!=Double.doubleToLongBits(rate)) {
				if(Double.doubleToLongBits(rate)>0) {
					downloadSpeedLimiter.setRate(rate);
				}else {
					downloadSpeedLimiter = null;
				}
			}
		}
	}
	
	/**
	 * Publishes on a background thread so the caller never blocks. The thread polls every 500 ms
	 * until a handler for key is registered. If it had to wait at all, it sleeps one more second
	 * before publishing, giving the freshly registered view time to finish setting up. If no
	 * handler ever registers, the thread keeps polling.
	 */
	public static void openFolder(String key,String drive_id,String file_id,SuccessCallback successCallback) {
		new Thread(()->{
			boolean inited = true;
			while(!BaseViewModel.MsgCenter.hasMessage(key)) {
				inited = false;
				try {Thread.sleep(500);}catch (Exception e) {}
			}
			if(inited == false) {
				try{Thread.sleep(1000);}catch (Exception e) {}
			}
			MsgCenter.publish(key, drive_id, file_id, successCallback);
		}).start();
	}
	
	public static RateLimiter getDownloadSpeedLimiter() {
		return downloadSpeedLimiter;
	}

	/**
	 * Custom clipboard and drag format for Java-serialized objects; it is created once because
	 * JavaFX rejects a second DataFormat with the same identifier.
	 */
	public final static DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");

	public static UserRecord userRecord = null;
	

	public static String playMode ="顺序播放";
    
    /**
     * Builds a Feign client for connectorClass rooted at host, over an OkHttp client that carries
     * okHttpInterceptor. A null decoder, encoder or requestInterceptor leaves Feign's own default
     * in place. Error responses always go through FeignErrorDecoder backed by Gson, whatever
     * decoder the caller passes. Failed calls use Feign's default retryer, and the log level comes
     * from AppStore.HTTP_LOG_LEV.
     */
    public static <T> T connector(Class<T> connectorClass,  String host, Decoder decoder, Encoder encoder, Interceptor okHttpInterceptor,RequestInterceptor requestInterceptor) {
    	Feign.Builder builder =Feign.builder()
        		.queryMapEncoder(new BeanQueryMapEncoder())
        		.client(new OkHttpClient(createOkHttpClient(okHttpInterceptor)));
        if(null!=decoder) {
        	builder.decoder(decoder);
        }
        if(null!=encoder) {
        	builder.encoder(encoder);
        }
        if(null!=requestInterceptor) {
        	builder.requestInterceptor(requestInterceptor);
        }
        return builder.errorDecoder(new FeignErrorDecoder(new GsonDecoder()))
                .retryer(new Retryer.Default())
                .logLevel(AppStore.HTTP_LOG_LEV)
                .target(connectorClass, host);
    }

    /**
     * Connect timeout of 2 s and read timeout of 5 s, applied to every client built by
     * createOkHttpClient.
     */
    private static final int CONNECT_TIME_OUT_MILLIS=2000;
	private static final int READ_TIME_OUT_MILLIS=1000*5;

	/**
	 * These shared codec instances must stay declared above the API client fields. Static fields
	 * initialize in source order, so if they were moved below, connector would receive null and
	 * silently fall back to Feign's default codecs.
	 */
	private static final FastjsonDecoder fastjsonDecoder = new FastjsonDecoder();
	
	private static final GsonEncoder gsonEncoder = new GsonEncoder();
	
	private static final FormEncoder formEncoder = new FormEncoder();

    /**
     * Each client gets its own ConnectionPool, so connections are not shared between the API
     * clients.
     */
    private static okhttp3.OkHttpClient createOkHttpClient(Interceptor interceptor) {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
        	     .connectionPool(new ConnectionPool());
        builder
        .connectTimeout(CONNECT_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        // OkHttp runs application interceptors in the order they are added. The caller's
        // interceptor therefore always sees a request before ApiRedirect.OKHTTP does.
        if(null!=interceptor) {
        	builder.addInterceptor(interceptor);
        }
        builder.addInterceptor(ApiRedirect.OKHTTP);
        return builder.build();
    }
    
    public static Dao<UserRecord, Integer> userRecordDao;
    
    public static Dao<SystemSet, Integer> systemSetDao;
    
    public static Dao<HistoryRecord, Integer> historyRecordDao;
    
    public static Dao<FavoriteRecord, Integer> favoriteRecordDao;
    
    public static Dao<FileJumpRecord, Integer> fileJumpRecordDao;
    
    public static Dao<DownloadRecord, Integer> downloadRecordDao;
    
    public static Dao<UploadRecord, Integer> uploadRecordDao;
    
    public static Dao<FileConfigRecord, Integer> fileConfigRecordDao;
    
    public static Dao<ShareRecord, Integer> shareRecordDao;
    
	/**
	 * The two login clients target the same host. This one sends JSON bodies through Gson and adds
	 * the web HTTP interceptor.
	 */
	public static AliWebLoginApi aliWebLoginApi = connector(AliWebLoginApi.class,"https://passport.aliyundrive.com", fastjsonDecoder,gsonEncoder, new AliWebHttpInterceptor(),null);
	
	/**
	 * This login client sends form-encoded bodies and has neither an OkHttp nor a request
	 * interceptor.
	 */
	public static AliWebLoginApi aliWebLoginFormApi = connector(AliWebLoginApi.class,"https://passport.aliyundrive.com", fastjsonDecoder,formEncoder, null,null);
	
	public static AliWebApi aliWebApi = connector(AliWebApi.class,"https://api.aliyundrive.com", fastjsonDecoder,gsonEncoder, new AliWebHttpInterceptor(),new AliWebForwardedForInterceptor());
	
	public static AliOpenApi aliOpenApi = connector(AliOpenApi.class,"https://openapi.alipan.com", fastjsonDecoder,gsonEncoder, new AliOpenApiHttpInterceptor(),new AliopenForwardedForInterceptor());
	
	public static GardatraApi gardatraApi = connector(GardatraApi.class,"https://app-backend.example/", fastjsonDecoder,formEncoder, new GardatraHttpInterceptor(),new GardatraForwardedForInterceptor());
	
	public static Pan115Api pan115Api = connector(Pan115Api.class,"https://proapi.115.com/", fastjsonDecoder,formEncoder, new Pan115HttpInterceptor(),null);
	
	public static String webSignature = "";
	
	public static String webDeviceId = "";

	/**
	 * Resolves the stored key first: with user "u1", key "hide_backup" becomes "hide_backup_u1".
	 * It then matches rows stored under that plain key or under its MD5 hex. Any exception,
	 * including a null systemSetDao, yields defaultVal, as does finding no row.
	 */
	public static String getSetting(String user_id,String key,String defaultVal) {
		try {
			if(StringUtils.isNotEmpty(user_id)) {
				key = key+"_"+user_id;
			}
			String md5Key = Md5Utils.md5Hex(key, "UTF-8");
			QueryBuilder<SystemSet, Integer> statementBuilder = BaseViewModel.systemSetDao.queryBuilder();
			statementBuilder.where().eq("key", key).or().eq("key", md5Key);
			// Rows come newest first by id, so the loop below picks the newest hashed row when
			// several exist.
			statementBuilder.orderBy("id", false);
			List<SystemSet> systemSets = BaseViewModel.systemSetDao.query(statementBuilder.prepare());
			if(!systemSets.isEmpty()) {
				SystemSet newSet = null;
				for(SystemSet systemSet:systemSets) {
					if(systemSet.getKey().equalsIgnoreCase(md5Key)) {
						newSet = systemSet;
						break;
					}
				}
				if(null!=newSet) {
					// With two or more matches, rows still stored under the plain key, other than
					// the chosen id, are deleted. Extra hashed duplicates are left for putSetting
					// to remove. A failed delete is ignored so the read still succeeds.
					if(systemSets.size()>=2) {
						try {
							DeleteBuilder<SystemSet, Integer> deleteBuilder =BaseViewModel.systemSetDao.deleteBuilder();
							deleteBuilder.where().eq("key", key).and().not().eq("id", newSet.getId());
							BaseViewModel.systemSetDao.delete(deleteBuilder.prepare());	
						}catch (Exception e) {
						}
					}
					return SM4Util.decrypt(AppStore.SM4Key, AppStore.SM4Iv, newSet.getValue());
				}else {
					// legacy plain entry: move it to the hashed key and store the value encrypted
					SystemSet systemSet  = systemSets.get(0);
					systemSet.setKey(md5Key);
					String val = systemSet.getValue();
					systemSet.setValue(SM4Util.encrypt(AppStore.SM4Key, AppStore.SM4Iv,val));
					BaseViewModel.systemSetDao.update(systemSet);
					return val;
				}
			}else {
				return defaultVal;
			}
		}catch (Exception e) {
			return defaultVal;
		}
	}
	
	/**
	 * Global setting, with no user suffix on the key.
	 */
	public static String getSetting(String key,String defaultVal) {
		return getSetting("",key,defaultVal);
	}

	
	/**
	 * Writes only under the hashed key, always encrypting val. Any failure is swallowed, so a
	 * failed write leaves the previous value in place without the caller knowing.
	 */
	public static void putSetting(String user_id,String key,String val) {
		try {
			// Each nonempty player path is also recorded in the global "playerHistory" JSON array.
			// LinkedHashSet keeps insertion order and drops duplicates, so saving an existing path
			// again neither repeats it nor moves it. Errors here are ignored and do not stop the
			// main write.
			if("default_mpv_path".equalsIgnoreCase(key) && StringUtils.isNotEmpty(val)) {
				try {
					String playerHistory = BaseViewModel.getSetting("playerHistory", "");
					LinkedHashSet<String> playerSet = new LinkedHashSet<>();
					if(StringUtils.isNotEmpty(playerHistory)) {
						playerSet = JSON.parseObject(playerHistory, LinkedHashSet.class);
					}
					if(null!=playerSet) {
						playerSet.add(val);
					}
					putSetting("playerHistory", JSON.toJSONString(playerSet));
				}catch (Exception e) {
				}
			}
			if(StringUtils.isNotEmpty(user_id)) {
				key = key+"_"+user_id;
			}
			String md5Key = Md5Utils.md5Hex(key, "UTF-8");
			QueryBuilder<SystemSet, Integer> statementBuilder = BaseViewModel.systemSetDao.queryBuilder();
			statementBuilder.where().eq("key", md5Key);
			statementBuilder.orderBy("id", false);
			List<SystemSet> systemSets = BaseViewModel.systemSetDao.query(statementBuilder.prepare());
			SystemSet systemSet = null;
			// The newest row is reused and every older hashed duplicate is deleted, leaving one
			// row per key. Plain-key legacy rows are not touched here; getSetting prefers the
			// hashed row anyway.
			if(!systemSets.isEmpty()) {
				systemSet = systemSets.get(0);
				if(systemSets.size()>=2) {
					for(int i=1;i<systemSets.size();i++) {
						BaseViewModel.systemSetDao.delete(systemSets.get(i));
					}
				}
			}else {
				systemSet = new SystemSet();
			}
			systemSet.setKey(md5Key);
			systemSet.setValue(SM4Util.encrypt(AppStore.SM4Key, AppStore.SM4Iv,val));
			// createOrUpdate inserts the new SystemSet when no row was found and updates the
			// reused row otherwise.
			BaseViewModel.systemSetDao.createOrUpdate(systemSet);
		}catch (Exception e) {
			
		}
	}
	/**
	 * Global counterpart of the user-scoped putSetting, which already swallows its own exceptions.
	 */
	public static void putSetting(String key,String val) {
		try {
			
			putSetting("",key,val);
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Looks up the record for the current user and share_id and returns the first match. With no
	 * match, or on any error such as a null userRecord, it returns a new unsaved record holding
	 * only share_id and a null import time. Callers must persist it themselves.
	 */
	public static ShareRecord getShareRecord(String share_id) {
		try {
			QueryBuilder<ShareRecord, Integer> statementBuilder = BaseViewModel.shareRecordDao.queryBuilder();
			statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id()).and().eq("share_id", share_id);
			List<ShareRecord> oldList = BaseViewModel.shareRecordDao.query(statementBuilder.prepare());
			ShareRecord shareRecord = null;
			if(null!=oldList && !oldList.isEmpty()) {
				shareRecord = oldList.get(0);
			}else {
				shareRecord = new ShareRecord();
				shareRecord.setImport_time(null);
				shareRecord.setShare_id(share_id);
			}
			return shareRecord;
		}catch (Exception e1) {
			ShareRecord shareRecord = new ShareRecord();
			shareRecord.setShare_id(share_id);
			shareRecord.setImport_time(null);
			return shareRecord;
		}
	}
	
	/**
	 * Returns the first stored config for file_id, or a new unsaved record carrying only file_id
	 * when none exists or the query fails.
	 */
	public static FileConfigRecord getFileConfigRecord(String file_id) {
		try {
			QueryBuilder<FileConfigRecord, Integer> statementBuilder = BaseViewModel.fileConfigRecordDao.queryBuilder();
			statementBuilder.where().eq("file_id", file_id);
			List<FileConfigRecord> oldList = BaseViewModel.fileConfigRecordDao.query(statementBuilder.prepare());
			FileConfigRecord fileJumpRecord = null;
			if(null!=oldList && !oldList.isEmpty()) {
				fileJumpRecord = oldList.get(0);
			}else {
				fileJumpRecord = new FileConfigRecord();
				fileJumpRecord.setFile_id(file_id);
			}
			return fileJumpRecord;
		}catch (Exception e1) {
			FileConfigRecord fileConfigRecord = new FileConfigRecord();
			fileConfigRecord.setFile_id(file_id);
			return fileConfigRecord;
		}
	}
	
	/**
	 * Returns the stored record for file_id when one exists. Otherwise, including on a query
	 * error, it returns an unsaved record with start and end seconds both 0.
	 */
	public static FileJumpRecord getFileJumpRecord(String file_id) {
		try {
			QueryBuilder<FileJumpRecord, Integer> statementBuilder = BaseViewModel.fileJumpRecordDao.queryBuilder();
			statementBuilder.where().eq("file_id", file_id);
			List<FileJumpRecord> oldList = BaseViewModel.fileJumpRecordDao.query(statementBuilder.prepare());
			FileJumpRecord fileJumpRecord = null;
			if(null!=oldList && !oldList.isEmpty()) {
				fileJumpRecord = oldList.get(0);
			}else {
				fileJumpRecord = new FileJumpRecord();
				fileJumpRecord.setFile_id(file_id);
				fileJumpRecord.setStartSeconds(0L);
				fileJumpRecord.setEndSeconds(0L);
			}
			return fileJumpRecord;
		}catch (Exception e1) {
			FileJumpRecord fileJumpRecord = new FileJumpRecord();
			fileJumpRecord.setFile_id(file_id);
			fileJumpRecord.setStartSeconds(0L);
			fileJumpRecord.setEndSeconds(0L);
			return fileJumpRecord;
		}
	}
	
	
	public static String UserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4577.63 Safari/537.36";

	/**
	 * Maps one file entry from the JSON APIs onto FileItem. It returns null for the entry whose
	 * file_id matches UPDATE_TXT_FILE_ID ignoring case, so callers must skip null results.
	 */
	public static FileItem initFileItem(JSONObject obj) {
		FileItem item = new FileItem();
		if(obj.containsKey("file_id")) {
			item.setFile_id(obj.getString("file_id"));
		}
		if(StringUtils.isNotEmpty(item.getFile_id()) && item.getFile_id().equalsIgnoreCase(UPDATE_TXT_FILE_ID)) {
			return null;
		}
		if(obj.containsKey("drive_id")) {
			item.setDrive_id(obj.getString("drive_id"));
		}
		// Size -1 marks an unknown size; folders are forced to -1 further down even when a size is
		// present.
		if(obj.containsKey("size") && null!=obj.getLong("size")) {
			item.setSize(obj.getLong("size"));
		}else {
			item.setSize(-1L);
		}
		item.setParent_file_id(obj.getString("parent_file_id"));
		// share_name is used only when the "name" key is absent altogether; a present but null
		// name stays null.
		if(!obj.containsKey("name") && obj.containsKey("share_name")) {
			item.setName(obj.getString("share_name"));
		}else {
			item.setName(obj.getString("name"));
		}
		item.setType(obj.getString("type"));
		if(StringUtils.isEmpty(item.getType())) {
			item.setType("file");
		}
		if(obj.containsKey("starred") && null!=obj.getBoolean("starred")) {
			item.setStarred(obj.getBoolean("starred"));
		}
		if(obj.containsKey("trashed") && null!=obj.getBoolean("trashed")) {
			item.setTrashed(obj.getBoolean("trashed"));
		}
		// The pinyin form of the name is stored for sorting and search; conversion failures are
		// ignored and leave the field unset.
		try {
			if(StringUtils.isNotEmpty(item.getName())) {
				item.setPinyin(Pinyin4j.getPinyinForDb(item.getName(), true));
			}
		}catch (Exception e) {
		}
		if(obj.containsKey("content_hash")) {
			item.setContent_hash(obj.getString("content_hash"));
		}
		if(obj.containsKey("gmt_deleted")) {
			item.setGmt_deleted(obj.getString("gmt_deleted"));
		}
		if(obj.containsKey("gmt_cleaned")) {
			item.setGmt_cleaned(obj.getString("gmt_cleaned"));
		}
		if(obj.containsKey("category")) {
			item.setCategory(obj.getString("category"));
		}
		if(obj.containsKey("description")) {
			item.setDescription(obj.getString("description"));
		}
		// Timestamps arrive in UTC and are stored converted to local time.
		if(obj.containsKey("updated_at")) {
			item.setUpdated_at(StringUtils.changeUtcTimeToLocale(obj.getString("updated_at")));
		}
		if("folder".equalsIgnoreCase(item.getType())) {
			item.setSize(-1L);
		}
		if(obj.containsKey("file_extension")) {
			item.setFile_ext(obj.getString("file_extension"));
		}
		item.setReal_parent_file_id(obj.getString("parent_file_id"));
		String punish_flag="0";
		if(obj.containsKey("punish_flag")) {
			punish_flag = obj.getString("punish_flag");
		}
		item.setPunish_flag(punish_flag);
		if(obj.containsKey("url")) {
			item.setDownload_url(obj.getString("url"));
		}
		if(obj.containsKey("thumbnail")) {
			item.setThumbnail(obj.getString("thumbnail"));
		}
		
		// Any category read from the JSON above is replaced here. Files get one computed from the
		// item by StringUtils.getFileItemCategory, and everything else gets "folder".
		if("file".equalsIgnoreCase(item.getType()) || StringUtils.isEmpty(item.getType())) {
			String category = StringUtils.getFileItemCategory(item);
			item.setCategory(category);
		}else {
			item.setCategory("folder");
		}
		// Fractional values are truncated, so "12.7" becomes 12. A non-numeric duration or
		// play_cursor throws out of the method, unlike the metadata block below, whose failures
		// are swallowed.
		if(obj.containsKey("duration")) {
			String duration = obj.getString("duration");
			if(StringUtils.isNotEmpty(duration)) {
				Double durationVal = Double.parseDouble(duration);
				item.setDuration(durationVal.longValue());
			}
		}
		if(obj.containsKey("play_cursor")) {
			String play_cursor = obj.getString("play_cursor");
			if(StringUtils.isNotEmpty(play_cursor)) {
				Double dStr = Double.parseDouble(play_cursor);
				item.setPlay_cursor(dStr.longValue());
			}
		}
		// A duration inside video_media_metadata overrides the top-level one read above. The
		// resolution is written as width "x" height, for example "1920x1080", and is set only when
		// a width is present.
		if(obj.containsKey("video_media_metadata")) {
			try {
				JSONObject metaObj = obj.getJSONObject("video_media_metadata");
				if(null!=metaObj) {
					String duration = metaObj.getString("duration");
					String width = metaObj.getString("width");
					String height = metaObj.getString("height");
					if(StringUtils.isNotEmpty(duration)) {
						Double durationVal = Double.parseDouble(duration);
						item.setDuration(durationVal.longValue());
					}
					if(StringUtils.isNotEmpty(width)) {
						item.setResolution(width+"x"+height);
					}
				}
			}catch (Exception e) {
				
			}
		}
		return item;
	}
	
	/**
	 * Maps one listing entry from the fixed-drive-id API onto FileItem, reading its short JSON
	 * keys as they stand.
	 */
	public static FileItem initPan115FileItem(JSONObject obj) {
		FileItem item = new FileItem();
		String fid = obj.getString("fid");
		String aid = obj.getString("aid");
		String pid = obj.getString("pid");
		String fc = obj.getString("fc");
		String fn = obj.getString("fn");
		String fco = obj.getString("fco");
		String ism = obj.getString("ism");
		String isp = obj.getString("isp");
		String pc = obj.getString("pc");
		Long upt = obj.getLong("upt");
		Long uet = obj.getLong("uet");
		Long uppt = obj.getLong("uppt");
		String cm = obj.getString("cm");
		String fdesc = obj.getString("fdesc");
		String ispl = obj.getString("ispl");
		String sha1 = obj.getString("sha1");
		Long fs = obj.getLong("fs");
		String fta = obj.getString("fta");
		String ico = obj.getString("ico");
		String fatr = obj.getString("fatr");
		// getIntValue yields 0 for missing keys, so an absent play_long still sets a duration of 0
		// below.
		Integer isv = obj.getIntValue("isv");
		Integer def = obj.getIntValue("def");
		Integer def2 = obj.getIntValue("def2");
		Integer play_long = obj.getIntValue("play_long");

		String v_img = obj.getString("v_img");
		String thumb = obj.getString("thumb");
		String uo = obj.getString("uo");
		item.setFile_id(fid);
		item.setPickCode(pc);
		item.setParent_file_id(pid);
		item.setDrive_id("115");
		if(null!=fs) {
			item.setSize(fs);
		}else {
			item.setSize(-1L);
		}
		item.setName(fn);
		// fc equal to "0" marks a folder, which takes fco as its thumbnail and size -1. Files take
		// the first nonempty of uo, thumb and v_img.
		if("0".equals(fc)) {
			item.setType("folder");
			item.setThumbnail(fco);
			item.setSize(-1L);
		}else {
			item.setType("file");
			if(StringUtils.isNotEmpty(uo)) {
				item.setThumbnail(uo);
			}else if(StringUtils.isNotEmpty(thumb)) {
				item.setThumbnail(thumb);
			}else if(StringUtils.isNotEmpty(v_img)) {
				item.setThumbnail(v_img);
			}
		}
		
		if(null!=play_long) {
			item.setDuration(play_long);
		}
		item.setStarred("1".equalsIgnoreCase(ism));
		// The item counts as trashed when aid equals either of the two literal values; starred
		// requires ism to equal "1".
		item.setTrashed("7".equalsIgnoreCase(aid)||"120".equalsIgnoreCase(aid));
		try {
			if(StringUtils.isNotEmpty(item.getName())) {
				item.setPinyin(Pinyin4j.getPinyinForDb(item.getName(), true));
			}
		}catch (Exception e) {
		}
		item.setContent_hash(sha1);
		item.setDescription(fdesc);
		if(null!=upt) {
			// upt is in epoch seconds and is multiplied by 1000 to get the milliseconds Date
			// expects before formatting.
			item.setUpdated_at(DateUtils.formatDate(new Date(upt*1000), "yyyy-MM-dd HH:mm:ss"));
		}
		if(obj.containsKey("category")) {
			item.setCategory(obj.getString("category"));
		}
		item.setFile_ext(ico);
		item.setReal_parent_file_id(pid);
		// As in initFileItem, the category is recomputed for files and forced to "folder"
		// otherwise, replacing any JSON category.
		if("file".equalsIgnoreCase(item.getType()) || StringUtils.isEmpty(item.getType())) {
			String category = StringUtils.getFileItemCategory(item);
			item.setCategory(category);
		}else {
			item.setCategory("folder");
		}
		return item;
	}
	
	/**
	 * Maps a recycle-bin entry: a type of 2 means folder, and the deletion time dtime, in epoch
	 * seconds, fills updated_at.
	 */
	public static FileItem initPan115RecycleFileItem(JSONObject obj){
		FileItem item = new FileItem();
		item.setFile_id(obj.getString("id"));
		item.setPickCode(obj.getString("pick_code"));
		item.setParent_file_id(obj.getString("cid"));
		item.setDrive_id("115");
		if(obj.containsKey("file_size")) {
			item.setSize(obj.getLong("file_size"));
		}else {
			item.setSize(-1L);
		}
		item.setName(obj.getString("file_name"));
		Integer type = obj.getInteger("type");
		// A null or any other type is treated as a file.
		if(null!=type && type.intValue() == 2) {
			item.setType("folder");
			item.setSize(-1L);
		}else {
			item.setType("file");
		}
		item.setThumbnail(obj.getString("thumb_url"));
		Long play_long = obj.getLong("play_long");
		if(null!=play_long) {
			item.setDuration(play_long);
		}
		try {
			if(StringUtils.isNotEmpty(item.getName())) {
				item.setPinyin(Pinyin4j.getPinyinForDb(item.getName(), true));
			}
		}catch (Exception e) {
		}
		item.setContent_hash(obj.getString("sha1"));
		Long upt = obj.getLong("dtime");
		if(null!=upt) {
			item.setUpdated_at(DateUtils.formatDate(new Date(upt*1000), "yyyy-MM-dd HH:mm:ss"));
		}
		if(obj.containsKey("category")) {
			item.setCategory(obj.getString("category"));
		}
		item.setFile_ext(obj.getString("ico"));
		item.setReal_parent_file_id(obj.getString("cid"));
		if("file".equalsIgnoreCase(item.getType()) || StringUtils.isEmpty(item.getType())) {
			String category = StringUtils.getFileItemCategory(item);
			item.setCategory(category);
		}else {
			item.setCategory("folder");
		}
		return item;
	}
	
	/**
	 * Maps a search-result entry: file_category 0 means folder, and user_utime, in epoch seconds,
	 * fills updated_at.
	 */
	public static FileItem initPan115SearchFileItem(JSONObject obj){
		FileItem item = new FileItem();
		item.setFile_id(obj.getString("file_id"));
		item.setPickCode(obj.getString("pick_code"));
		item.setParent_file_id(obj.getString("parent_id"));
		item.setDrive_id("115");
		if(obj.containsKey("file_size")) {
			item.setSize(obj.getLong("file_size"));
		}else {
			item.setSize(-1L);
		}
		item.setName(obj.getString("file_name"));
		Integer type = obj.getInteger("file_category");
		if(null!=type && type.intValue() == 0) {
			item.setType("folder");
			item.setSize(-1L);
		}else {
			item.setType("file");
		}
		item.setThumbnail(obj.getString("thumb_url"));
		Long play_long = obj.getLong("play_long");
		if(null!=play_long) {
			item.setDuration(play_long);
		}
		try {
			if(StringUtils.isNotEmpty(item.getName())) {
				item.setPinyin(Pinyin4j.getPinyinForDb(item.getName(), true));
			}
		}catch (Exception e) {
		}
		item.setContent_hash(obj.getString("sha1"));
		Long upt = obj.getLong("user_utime");
		if(null!=upt) {
			item.setUpdated_at(DateUtils.formatDate(new Date(upt*1000), "yyyy-MM-dd HH:mm:ss"));
		}
		if(obj.containsKey("category")) {
			item.setCategory(obj.getString("category"));
		}
		item.setFile_ext(obj.getString("ico"));
		// The real parent comes from "cid", while parent_file_id above comes from "parent_id", so
		// the two can differ.
		item.setReal_parent_file_id(obj.getString("cid"));
		if("file".equalsIgnoreCase(item.getType()) || StringUtils.isEmpty(item.getType())) {
			String category = StringUtils.getFileItemCategory(item);
			item.setCategory(category);
		}else {
			item.setCategory("folder");
		}
		return item;
	}

}
