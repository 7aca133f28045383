/*
 * Holds one account as a row of user_record: profile data, the ids of its drives, two sets of
 * tokens with their expiry times, storage and membership figures, and a flag for the active
 * account. ORMLite maps each annotated field to its column. The getters and setters pass values
 * through unchanged, except getShowName, which picks a display name from three fields. Several
 * fields have a setter but no getter, so their values are written here and read back only through
 * the database.
 */
package com.gardatra.entity;

import com.gardatra.utils.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One signed-in account, persisted into the table user_record. disk_type 1 is an Aliyun drive
 * account (web and open-platform tokens), 2 a 115 account (open tokens only). Expiry times are
 * epoch milliseconds.
 */
@DatabaseTable(tableName = "user_record")
public class UserRecord {
    /**
     * Integer, so setId(null) makes createOrUpdate insert a new row.
     */
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private Integer id;
    /**
     * A string id kept apart from the generated row id above; getShowName falls back to it.
     */
    @DatabaseField(columnName = "user_id")
    private String user_id;
    @DatabaseField(columnName = "user_name")
    private String user_name;
    @DatabaseField(columnName = "nick_name")
    private String nick_name;
    @DatabaseField(columnName = "avatar")
    private String avatar;
    @DatabaseField(columnName = "phone")
    private String phone;
    /**
     * Boxed, so a row without a value reads as null; unboxing that into an int throws a
     * NullPointerException.
     */
    @DatabaseField(columnName = "disk_type")
    private Integer disk_type;
    @DatabaseField(columnName = "app_ver")
    private String app_ver;
    @DatabaseField(columnName = "device_id")
    private String device_id;
    /**
     * drive_id and the three drive ids after it are separate columns of one account, each read and
     * written on its own.
     */
    @DatabaseField(columnName = "drive_id")
    private String drive_id;
    @DatabaseField(columnName = "backup_drive_id")
    private String backup_drive_id;
    @DatabaseField(columnName = "album_drive_id")
    private String album_drive_id;
    @DatabaseField(columnName = "sbox_drive_id")
    private String sbox_drive_id;
    /**
     * The web pair here and the open pair below are separate token sets, each with its own expiry
     * column, so setting one pair leaves the other as it was.
     */
    @DatabaseField(columnName = "web_access_token")
    private String web_access_token;
    @DatabaseField(columnName = "web_refresh_token")
    private String web_refresh_token;
    /**
     * A primitive long: an expiry that was never set reads as 0, which lies before any real epoch
     * time.
     */
    @DatabaseField(columnName = "web_token_expired")
    private long web_token_expired;
    @DatabaseField(columnName = "open_access_token")
    private String open_access_token;
    @DatabaseField(columnName = "open_refresh_token")
    private String open_refresh_token;
    /**
     * Unlike web_token_expired, this field has a getter, so outside code can read the open expiry
     * from the object.
     */
    @DatabaseField(columnName = "open_token_expired")
    private long open_token_expired;
    /**
     * Both sizes are longs, so totals beyond the int range fit.
     */
    @DatabaseField(columnName = "space_size")
    private long space_size;
    @DatabaseField(columnName = "used_size")
    private long used_size;
    @DatabaseField(columnName = "vip_level")
    private String vip_level;
    @DatabaseField(columnName = "vip_expired")
    private long vip_expired;
    /**
     * A boxed Boolean, so it has three states and is null when never set, unlike the primitive
     * expiry after it, which defaults to 0.
     */
    @DatabaseField(columnName = "third_party_vip")
    private Boolean third_party_vip;
    @DatabaseField(columnName = "third_party_vip_expire")
    private long third_party_vip_expire;
    /**
     * Bit flags of features the account has used (see IntSwitchUtils).
     */
    @DatabaseField(columnName = "used_function")
    private int used_function;
    /**
     * 1 marks the account currently logged in, 0 the others.
     */
    @DatabaseField(columnName = "status")
    private int status;
    /**
     * A Date column; it is set through setTime and, having no getter here, is read back only
     * through the table.
     */
    @DatabaseField(columnName = "time")
    private Date time;

    /**
     * The name shown for the account: nick name, else user name, else the user id.
     */
    public String getShowName() {
        // Each check uses StringUtils.isNotEmpty, so a name it treats as empty falls through to
        // the next candidate.
        if (StringUtils.isNotEmpty(nick_name)) {
            return nick_name;
        }
        if (StringUtils.isNotEmpty(user_name)) {
            return user_name;
        }
        // Reached only when both names fail; the result is null if user_id was never set.
        return user_id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getDisk_type() {
        return disk_type;
    }

    public void setDisk_type(Integer disk_type) {
        this.disk_type = disk_type;
    }

    public void setApp_ver(String app_ver) {
        this.app_ver = app_ver;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDrive_id() {
        return drive_id;
    }

    public void setDrive_id(String drive_id) {
        this.drive_id = drive_id;
    }

    public String getBackup_drive_id() {
        return backup_drive_id;
    }

    public void setBackup_drive_id(String backup_drive_id) {
        this.backup_drive_id = backup_drive_id;
    }

    public String getAlbum_drive_id() {
        return album_drive_id;
    }

    public void setAlbum_drive_id(String album_drive_id) {
        this.album_drive_id = album_drive_id;
    }

    public void setSbox_drive_id(String sbox_drive_id) {
        this.sbox_drive_id = sbox_drive_id;
    }

    public String getWeb_access_token() {
        return web_access_token;
    }

    public void setWeb_access_token(String web_access_token) {
        this.web_access_token = web_access_token;
    }

    public String getWeb_refresh_token() {
        return web_refresh_token;
    }

    public void setWeb_refresh_token(String web_refresh_token) {
        this.web_refresh_token = web_refresh_token;
    }

    public void setWeb_token_expired(long web_token_expired) {
        this.web_token_expired = web_token_expired;
    }

    public String getOpen_access_token() {
        return open_access_token;
    }

    public void setOpen_access_token(String open_access_token) {
        this.open_access_token = open_access_token;
    }

    public String getOpen_refresh_token() {
        return open_refresh_token;
    }

    public void setOpen_refresh_token(String open_refresh_token) {
        this.open_refresh_token = open_refresh_token;
    }

    public long getOpen_token_expired() {
        return open_token_expired;
    }

    public void setOpen_token_expired(long open_token_expired) {
        this.open_token_expired = open_token_expired;
    }

    public long getSpace_size() {
        return space_size;
    }

    public void setSpace_size(long space_size) {
        this.space_size = space_size;
    }

    public long getUsed_size() {
        return used_size;
    }

    public void setUsed_size(long used_size) {
        this.used_size = used_size;
    }

    public String getVip_level() {
        return vip_level;
    }

    public void setVip_level(String vip_level) {
        this.vip_level = vip_level;
    }

    public long getVip_expired() {
        return vip_expired;
    }

    public void setVip_expired(long vip_expired) {
        this.vip_expired = vip_expired;
    }

    public void setThird_party_vip(Boolean third_party_vip) {
        this.third_party_vip = third_party_vip;
    }

    public void setThird_party_vip_expire(long third_party_vip_expire) {
        this.third_party_vip_expire = third_party_vip_expire;
    }

    public int getUsed_function() {
        return used_function;
    }

    public void setUsed_function(int used_function) {
        this.used_function = used_function;
    }

    /**
     * Changes only this object; whoever marks an account as active must reset the status of the
     * other rows.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
