package com.gardatra.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stored setting in the table system_set. BaseViewModel keeps the key as the MD5 hex of the
 * setting name and the value SM4-encrypted.
 */
@DatabaseTable(tableName = "system_set")
public class SystemSet {
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private Integer id;
    @DatabaseField(columnName = "key")
    private String key;
    @DatabaseField(columnName = "value")
    private String value;

    public Integer getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
