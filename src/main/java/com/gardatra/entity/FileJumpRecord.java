package com.gardatra.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Intro and outro skip for playback, in the table file_jump_record, looked up by file_id (the
 * player asks with the parent folder's id). Both are seconds; 0 means no skip.
 */
@DatabaseTable(tableName = "file_jump_record")
public class FileJumpRecord {
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private Integer id;
    @DatabaseField(columnName = "file_id")
    private String file_id;
    @DatabaseField(columnName = "start_seconds")
    private long startSeconds;
    @DatabaseField(columnName = "end_seconds")
    private long endSeconds;

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public long getStartSeconds() {
        return startSeconds;
    }

    public void setStartSeconds(long startSeconds) {
        this.startSeconds = startSeconds;
    }

    public long getEndSeconds() {
        return endSeconds;
    }

    public void setEndSeconds(long endSeconds) {
        this.endSeconds = endSeconds;
    }
}
