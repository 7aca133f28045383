/*
 * Holds one share link's data in snake_case fields, plus two fields the UI uses for display and
 * sorting that are not part of the API. Apart from setShare_name, every method only reads or
 * writes its own field. setShare_name also fills pinyin from the name through Pinyin4j, so the two
 * stay in step as long as the name is set last.
 */
package com.gardatra.view.share;

import com.gardatra.utils.Pinyin4j;

public class ShareLink {
	private String share_id;
	private String share_pwd;
	private String drive_id;
	/**
	 * Array set and returned as the same reference; a caller that changes the returned array
	 * changes this object's list.
	 */
	private String[] file_id_list;
	/**
	 * Kept as the raw string given; nothing here parses it or updates expired from it.
	 */
	private String expiration;       //过期时间
	/**
	 * Set on its own; this class never derives it from expiration.
	 */
	private boolean expired;
	private String gmt_created;
	private String gmt_modified;
	private String created_at;
	private String updated_at;
	private String description;
	private String share_name;
	private String share_url;
	private String creator;
	private String status;
	private long preview_count;
	/**
	 * The count fields are primitive longs, so they read 0 until set rather than null.
	 */
	private long save_count;
	private long download_count;
	private long report_count;
	private long video_preview_count;
	private long access_count;

	//非API字段
	private String display_label = "\u672a\u4fdd\u5b58";     //界面显示的标签
	/**
	 * Null until setShare_name or setPinyin runs.
	 */
	private String pinyin;                     //中文转换为拼音

	/**
	 * Returns the default label set at the field until setDisplay_label replaces it.
	 */
	public String getDisplay_label() {
		return display_label;
	}

	public void setDisplay_label(String display_label) {
		this.display_label = display_label;
	}

	public String getPinyin() {
		return pinyin;
	}

	/**
	 * A later setShare_name overwrites this value with pinyin recomputed from the name.
	 */
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getGmt_modified() {
		return gmt_modified;
	}

	public void setGmt_modified(String gmt_modified) {
		this.gmt_modified = gmt_modified;
	}

	public String getGmt_created() {
		return gmt_created;
	}

	public void setGmt_created(String gmt_created) {
		this.gmt_created = gmt_created;
	}

	public String getShare_url() {
		return share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	public String getShare_id() {
		return share_id;
	}

	public void setShare_id(String share_id) {
		this.share_id = share_id;
	}

	public String getShare_pwd() {
		return share_pwd;
	}

	public void setShare_pwd(String share_pwd) {
		this.share_pwd = share_pwd;
	}

	public String getDrive_id() {
		return drive_id;
	}

	public void setDrive_id(String drive_id) {
		this.drive_id = drive_id;
	}

	public String[] getFile_id_list() {
		return file_id_list;
	}

	public void setFile_id_list(String[] file_id_list) {
		this.file_id_list = file_id_list;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShare_name() {
		return share_name;
	}

	public void setShare_name(String share_name) {
		this.share_name = share_name;
		// Recomputed on every name change, so a call order of setPinyin then setShare_name keeps
		// the derived value, not the one passed in.
		this.pinyin=Pinyin4j.getPinyinForDb(share_name, true);
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getPreview_count() {
		return preview_count;
	}

	public void setPreview_count(long preview_count) {
		this.preview_count = preview_count;
	}

	public long getSave_count() {
		return save_count;
	}

	public void setSave_count(long save_count) {
		this.save_count = save_count;
	}

	public long getDownload_count() {
		return download_count;
	}

	public void setDownload_count(long download_count) {
		this.download_count = download_count;
	}

	public long getReport_count() {
		return report_count;
	}

	public void setReport_count(long report_count) {
		this.report_count = report_count;
	}

	public long getVideo_preview_count() {
		return video_preview_count;
	}

	public void setVideo_preview_count(long video_preview_count) {
		this.video_preview_count = video_preview_count;
	}

	public long getAccess_count() {
		return access_count;
	}

	public void setAccess_count(long access_count) {
		this.access_count = access_count;
	}
}
