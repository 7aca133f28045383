/*
 * ORMLite maps each favorite_record row to this class by filling the annotated fields; callers
 * only read them through the getters. The drive, file and parent ids locate the item, while name,
 * type, category, size and updated_at describe it.
 */
package com.gardatra.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A folder or file the user marked as favorite, persisted into the table favorite_record and
 * listed per user_id and type. updated_at is epoch milliseconds.
 */
@DatabaseTable(tableName = "favorite_record")
public class FavoriteRecord {
    /**
     * The database assigns the id on insert; being an Integer, it stays null on an unsaved record.
     */
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private Integer id;
    @DatabaseField(columnName = "user_id")
    private String user_id;
    @DatabaseField(columnName = "drive_id")
    private String drive_id;
    @DatabaseField(columnName = "file_id")
    private String file_id;
    @DatabaseField(columnName = "parent_file_id")
    private String parent_file_id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "type")
    private String type;
    @DatabaseField(columnName = "category")
    private String category;
    /**
     * Size and updated_at are primitive longs, so a record whose values were never set holds 0
     * rather than null.
     */
    @DatabaseField(columnName = "size")
    private long size;
    @DatabaseField(columnName = "updated_at")
    private long updated_at;

    public String getDrive_id() {
        return drive_id;
    }

    public String getFile_id() {
        return file_id;
    }

    public String getParent_file_id() {
        return parent_file_id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public long getSize() {
        return size;
    }

    public long getUpdated_at() {
        return updated_at;
    }
}
