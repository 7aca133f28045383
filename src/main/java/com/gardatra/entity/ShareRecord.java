/*
 * ORMLite-mapped row of the share_record table, holding share identifiers, password, name, status,
 * expiration and save folder plus two Date timestamps. Every column is exposed through plain
 * getters and setters. toString renders the whole record as JSON.
 */
package com.gardatra.entity;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "share_record")
public class ShareRecord {
    /**
     * A boxed Integer, so a record not yet inserted holds null rather than 0. The database
     * generates the value on insert.
     */
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private Integer id;
    @DatabaseField(columnName = "user_id")
    private String user_id;
    @DatabaseField(columnName = "share_id")
    private String share_id;
    @DatabaseField(columnName = "share_pwd")
    private String share_pwd;
    @DatabaseField(columnName = "save_folder")
    private String save_folder;
    @DatabaseField(columnName = "share_name")
    private String share_name;
    @DatabaseField(columnName = "share_status")
    private String share_status;
    /**
     * Expiration is kept as a String column, unlike the two Date columns below, so no date parsing
     * happens in this class.
     */
    @DatabaseField(columnName = "share_expiration")
    private String share_expiration;
    /**
     * ORMLite converts the Date columns with its built-in Date handling.
     */
    @DatabaseField(columnName = "add_time")
    private Date add_time;
    @DatabaseField(columnName = "import_time")
    private Date import_time;

    public Date getAdd_time() {
        return add_time;
    }

    public void setAdd_time(Date add_time) {
        this.add_time = add_time;
    }

    public String getShare_expiration() {
        return share_expiration;
    }

    public void setShare_expiration(String share_expiration) {
        this.share_expiration = share_expiration;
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

    public String getSave_folder() {
        return save_folder;
    }

    public void setSave_folder(String save_folder) {
        this.save_folder = save_folder;
    }

    public String getShare_name() {
        return share_name;
    }

    public void setShare_name(String share_name) {
        this.share_name = share_name;
    }

    public String getShare_status() {
        return share_status;
    }

    public void setShare_status(String share_status) {
        this.share_status = share_status;
    }

    public Date getImport_time() {
        return import_time;
    }

    public void setImport_time(Date import_time) {
        this.import_time = import_time;
    }

    /**
     * fastjson serializes through the public getters, so all ten fields appear, share_pwd
     * included. Null fields are left out under fastjson's default settings.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
