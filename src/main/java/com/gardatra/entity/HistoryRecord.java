/*
 * ORMLite-mapped row of the history_record table, where each persisted field maps to a column of
 * the same name. The class is a plain holder with getters and setters that perform no checks. It
 * has only the implicit no-argument constructor, which ORMLite uses when reading rows before
 * setting each column's field. Field initializers therefore give defaults only to records built in
 * code; loaded records carry the stored values.
 */
package com.gardatra.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "history_record")
public class HistoryRecord {
    /**
     * generatedId lets the database assign the key on insert. A new object's id stays 0 until
     * ORMLite creates the row and writes the key back.
     */
    @DatabaseField(generatedId = true, columnName = "id", unique = true)
    private int id;
    /**
     * The identifier columns are free strings; this class applies no length or format checks.
     */
    @DatabaseField(columnName = "user_id")
    private String user_id;
    @DatabaseField(columnName = "drive_id")
    private String drive_id;
    @DatabaseField(columnName = "file_id")
    private String file_id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "type")
    private String type;
    @DatabaseField(columnName = "parent_file_id")
    private String parent_file_id;
    @DatabaseField(columnName = "category")
    private String category;
    /**
     * elapsed, duration and updated_at are primitive longs with no unit fixed by this class, so an
     * unset value is 0 rather than null.
     */
    @DatabaseField(columnName = "elapsed")
    private long elapsed;
    @DatabaseField(columnName = "duration")
    private long duration;
    @DatabaseField(columnName = "updated_at")
    private long updated_at;
    @DatabaseField(columnName = "size")
    private long size = 0;
    @DatabaseField(columnName = "definition")
    private String definition;
    /**
     * Speed defaults to 1 rather than the primitive 0 for records built in code.
     */
    @DatabaseField(columnName = "speed")
    private float speed = 1;
    /**
     * The track columns default to empty strings rather than null, so a new record returns ""
     * until a value is set.
     */
    @DatabaseField(columnName = "audio_track")
    private String audio_track = "";
    @DatabaseField(columnName = "spu_track")
    private String spu_track = "";
    /**
     * Defaults to "mpv" for records built in code.
     */
    @DatabaseField(columnName = "player_type")
    private String player_type = "mpv";
    @DatabaseField(columnName = "subtitle_info")
    private String subtitle_info;
    /**
     * The delays default to 0 and are signed longs, so negative values can be stored.
     */
    @DatabaseField(columnName = "spu_delay")
    private long spu_delay = 0;
    @DatabaseField(columnName = "audio_delay")
    private long audio_delay = 0;
    @DatabaseField(columnName = "description")
    private String description;
    @DatabaseField(columnName = "pick_code")
    private String pick_code;

    public String getPick_code() {
        return pick_code;
    }

    public void setPick_code(String pick_code) {
        this.pick_code = pick_code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Omits id, size, player_type, description and pick_code. The two track fields are printed
     * without quotes, unlike the other strings.
     */
    @Override
    public String toString() {
        return "HistoryRecord{" +
                "user_id='" + user_id + '\'' +
                ", drive_id='" + drive_id + '\'' +
                ", file_id='" + file_id + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", parent_file_id='" + parent_file_id + '\'' +
                ", category='" + category + '\'' +
                ", elapsed=" + elapsed +
                ", duration=" + duration +
                ", updated_at=" + updated_at +
                ", definition='" + definition + '\'' +
                ", speed=" + speed +
                ", audio_track=" + audio_track +
                ", spu_track=" + spu_track +
                ", subtitle_info='" + subtitle_info + '\'' +
                ", spu_delay=" + spu_delay +
                ", audio_delay=" + audio_delay +
                '}';
    }

    public String getPlayer_type() {
        return player_type;
    }

    public void setPlayer_type(String player_type) {
        this.player_type = player_type;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getAudio_track() {
        return audio_track;
    }

    public void setAudio_track(String audio_track) {
        this.audio_track = audio_track;
    }

    public String getSpu_track() {
        return spu_track;
    }

    public void setSpu_track(String spu_track) {
        this.spu_track = spu_track;
    }

    public String getSubtitle_info() {
        return subtitle_info;
    }

    public void setSubtitle_info(String subtitle_info) {
        this.subtitle_info = subtitle_info;
    }

    public long getSpu_delay() {
        return spu_delay;
    }

    public void setSpu_delay(long spu_delay) {
        this.spu_delay = spu_delay;
    }

    public long getAudio_delay() {
        return audio_delay;
    }

    public void setAudio_delay(long audio_delay) {
        this.audio_delay = audio_delay;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParent_file_id() {
        return parent_file_id;
    }

    public void setParent_file_id(String parent_file_id) {
        this.parent_file_id = parent_file_id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    /**
     * The parameter has a different name, but the value lands in the updated_at field and column.
     */
    public void setUpdated_at(long updated_time) {
        this.updated_at = updated_time;
    }

    public int getId() {
        return id;
    }

    /**
     * The key is normally generated by ORMLite. Setting it by hand changes which row a later
     * update or delete by id addresses.
     */
    public void setId(int id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDrive_id() {
        return drive_id;
    }

    public void setDrive_id(String drive_id) {
        this.drive_id = drive_id;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }
}
