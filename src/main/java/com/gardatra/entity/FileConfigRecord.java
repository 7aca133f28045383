/*
 * ORMLite entity pairing a folder's file_id with a remembered sort field and direction, both plain
 * strings. file_id can be set but has no getter, while the sort fields have both.
 */
package com.gardatra.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Per-folder view settings in the table file_config_record, looked up by file_id: the sort
 * remembered for that folder.
 */
@DatabaseTable(tableName = "file_config_record")
public class FileConfigRecord {
    /**
     * Generated by the database on insert and never set in code.
     */
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private Integer id;
    @DatabaseField(columnName = "file_id")
    private String file_id;
    /**
     * The Java field is orderBy but the column is order_by; column-based queries must use the
     * column name.
     */
    @DatabaseField(columnName = "order_by")
    private String orderBy;
    @DatabaseField(columnName = "order_direction")
    private String orderDirection;

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderDirection() {
        return orderDirection;
    }

    public void setOrderDirection(String orderDirection) {
        this.orderDirection = orderDirection;
    }
}
