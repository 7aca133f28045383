/*
 * Holds one drive entry, a file or a folder, as listed by the service. Most data sits in plain
 * fields named like the service's snake_case keys, and JavaFX properties hold the new name, size
 * and selection so views can bind to them. Some setters derive extra fields: setPath fills
 * path_len and path_lev, setName fills name_len, and setSize fills size_info. Play history, the
 * jump record and the name-sort entries are fetched or built on first use and cached in fields.
 * Equality and hashing rest on file_id, or on drive_id when file_id is empty.
 */
package com.gardatra.entity;

import com.gardatra.feign.HistoryService;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

public class FileItem  {

    /**
     * Observable for UI binding. It is a separate value from name, and setting one never changes
     * the other.
     */
    private final StringProperty new_name = new SimpleStringProperty();
    private String album_id;
    private String drive_id;
    private String file_id;
    private String name;
    /**
     * Defaults to "file"; getEntries and FileNameComparator compare this text to tell folders from
     * other entries.
     */
    private String type = "file";
    private String parent_file_id;
    private String real_parent_file_id;
    private String download_url;
    private String description;
    private String thumbnail;
    private String category;
    private String punish_flag;
    /**
     * Starts at -1, which leaves size_info empty, because setSize formats only non-negative sizes.
     */
    private LongProperty size = new SimpleLongProperty(-1);
    private String size_info = "";
    private long folder_count = 0;
    private long file_count = 0;
    private long total_count = 0;
    private String updated_at;
    private String local_data_type = "";
    /**
     * Sort-key parts that getEntries builds lazily from type and name.
     */
    private List<FileNameEntry> entries;
    /**
     * Both paging markers start as the literal "first" until a setter replaces them.
     */
    private String next_marker = "first";
    private String folder_next_marker = "first";
    private String pinyin;
    private String file_ext;
    private long duration;
    private long play_cursor;
    private String resolution;
    private String icon_code;
    /**
     * Filled lazily by getHistoryRecord; a null result is not cached, so the lookup repeats on the
     * next call.
     */
    private HistoryRecord historyRecord;
    private FileJumpRecord fileJumpRecord;
    private String path;
    /**
     * path_len, name_len and path_lev are derived by setPath and setName but also have their own
     * setters, so a direct set overrides the derived values.
     */
    private int path_len;
    private int name_len;
    private int path_lev;
    private String content_hash;
    /**
     * Observable selection flag, false by default; isSelected and setSelected read and write
     * through it.
     */
    private BooleanProperty selected = new SimpleBooleanProperty(false);
    private Image image;
    private Image encImage;
    private String pickCode;
    private Image originalImage;
    private boolean starred;
    private boolean trashed;
    private String gmt_deleted;
    private String gmt_cleaned;

    public String getPickCode() {
        return pickCode;
    }

    public void setPickCode(String pickCode) {
        this.pickCode = pickCode;
    }

    public Image getEncImage() {
        return encImage;
    }

    public void setEncImage(Image encImage) {
        this.encImage = encImage;
    }

    public FileItem() {
    }
    /**
     * The constructors set only the identity fields. name is assigned directly here, so name_len
     * stays 0, unlike when setName is used.
     */
    public FileItem(String drive_id, String file_id, String name, String parent_file_id, String type) {
        this.drive_id = drive_id;
        this.file_id = file_id;
        this.name = name;
        this.type = type;
        this.parent_file_id = parent_file_id;
    }
    public FileItem(String drive_id, String file_id, String name, String parent_file_id, String type,String icon_code) {
        this.drive_id = drive_id;
        this.file_id = file_id;
        this.name = name;
        this.type = type;
        this.parent_file_id = parent_file_id;
        this.icon_code = icon_code;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getGmt_deleted() {
        return gmt_deleted;
    }

    public void setGmt_deleted(String gmt_deleted) {
        this.gmt_deleted = gmt_deleted;
    }

    public String getGmt_cleaned() {
        return gmt_cleaned;
    }

    public void setGmt_cleaned(String gmt_cleaned) {
        this.gmt_cleaned = gmt_cleaned;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPath_len() {
        return path_len;
    }

    public void setPath_len(int path_len) {
        this.path_len = path_len;
    }

    public int getName_len() {
        return name_len;
    }

    public void setName_len(int name_len) {
        this.name_len = name_len;
    }

    public int getPath_lev() {
        return path_lev;
    }

    public void setPath_lev(int path_lev) {
        this.path_lev = path_lev;
    }

    public boolean isSelected() {
        return selected.get();
    }
    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }
    public BooleanProperty selectedProperty() {
        return selected;
    }

    public String getContent_hash() {
        return content_hash;
    }

    public void setContent_hash(String content_hash) {
        this.content_hash = content_hash;
    }

    public String getPath() {
        return path;
    }

    /**
     * Stores any path, but recomputes length and depth only for a non-empty one, so an empty path
     * keeps the old values. Example: "/a/b/c.txt" gives path_len 10 and path_lev 4, because
     * splitting on "/" keeps the leading empty segment: "", "a", "b", "c.txt".
     */
    public void setPath(String path) {
        this.path = path;
        if (StringUtils.isNotEmpty(path)) {
            this.path_len = path.trim().length();
            this.path_lev = path.trim().split("/").length;
        }
    }

    /**
     * Asks HistoryService on every call, with false as the second argument, and does not store the
     * result, unlike getHistoryRecord.
     */
    public HistoryRecord checkHistoryRecord() {
        return HistoryService.checkPlayHistory(this, false);
    }

    /**
     * Queries HistoryService with true only while the cached record is null. Once it is non-null,
     * the cached value is returned until setHistoryRecord replaces it.
     */
    public HistoryRecord getHistoryRecord() {
        if (null == historyRecord) {
            historyRecord = HistoryService.checkPlayHistory(this, true);
        }
        return historyRecord;
    }

    public void setHistoryRecord(HistoryRecord historyRecord) {
        this.historyRecord = historyRecord;
    }

    /**
     * Looks up the jump record by this item's parent_file_id, not its own id, and caches a
     * non-null result, so changing parent_file_id later does not refresh it.
     */
    public FileJumpRecord getFileJumpRecord() {
        if (null == fileJumpRecord) {
            fileJumpRecord = BaseViewModel.getFileJumpRecord(parent_file_id);
        }
        return fileJumpRecord;
    }

    public void setFileJumpRecord(FileJumpRecord fileJumpRecord) {
        this.fileJumpRecord = fileJumpRecord;
    }

    public void setIcon_code(String icon_code) {
        this.icon_code = icon_code;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public void setTrashed(boolean trashed) {
        this.trashed = trashed;
    }

    public void setOriginalImage(Image originalImage) {
        this.originalImage = originalImage;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public long getPlay_cursor() {
        return play_cursor;
    }

    public void setPlay_cursor(long play_cursor) {
        this.play_cursor = play_cursor;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getNew_name() {
        return new_name.get();
    }

    public void setNew_name(String new_name) {
        this.new_name.set(new_name);
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getSize_info() {
        return size_info;
    }

    public void setSize_info(String size_info) {
        this.size_info = size_info;
    }

    public String getFolder_next_marker() {
        return folder_next_marker;
    }

    public void setFolder_next_marker(String folder_next_marker) {
        this.folder_next_marker = folder_next_marker;
    }

    public String getFile_ext() {
        return file_ext;
    }

    public void setFile_ext(String file_ext) {
        this.file_ext = file_ext;
    }


    public String getNext_marker() {
        return next_marker;
    }

    public void setNext_marker(String next_marker) {
        this.next_marker = next_marker;
    }

    public String getLocal_data_type() {
        return local_data_type;
    }

    public void setLocal_data_type(String local_data_type) {
        this.local_data_type = local_data_type;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public long getTotal_count() {
        return total_count;
    }

    public void setTotal_count(long total_count) {
        this.total_count = total_count;
    }


    public long getSize() {
        return size.get();
    }

    /**
     * The property takes any value, but size_info is reformatted only for a size of 0 or more, so
     * a negative size leaves the previous text.
     */
    public void setSize(long size) {
        try {
            this.size.set(size);
            if (this.size.get() >= 0) {
                this.size_info = StringUtils.formatFileSize(this.size.get());
            }
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }

    }
    public LongProperty sizeProperty() {
        return size;
    }

    public long getFolder_count() {
        return folder_count;
    }

    public void setFolder_count(long folder_count) {
        this.folder_count = folder_count;
    }

    public long getFile_count() {
        return file_count;
    }

    public void setFile_count(long file_count) {
        this.file_count = file_count;
    }

    public String getPunish_flag() {
        return punish_flag;
    }

    public void setPunish_flag(String punish_flag) {
        this.punish_flag = punish_flag;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getReal_parent_file_id() {
        return real_parent_file_id;
    }

    public void setReal_parent_file_id(String real_parent_file_id) {
        this.real_parent_file_id = real_parent_file_id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    /**
     * An empty name is ignored, keeping the old name and name_len. name_len is the trimmed length,
     * so " a.mp4 " gives 5, while the stored name keeps its spaces. The cached entries are not
     * rebuilt here.
     */
    public void setName(String name) {
        if (StringUtils.isNotEmpty(name)) {
            this.name = name;
            this.name_len = name.trim().length();
        }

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

    /**
     * Builds the list from a key that prefixes the name with one of two fixed numbers, chosen by
     * whether type is "folder" (case ignored). A folder "docs" gives "1111111_docs" and a file
     * "a.mp4" gives "9999999_a.mp4". The list is rebuilt only while it is null or empty, so it
     * does not follow later name or type changes.
     */
    public List<FileNameEntry> getEntries() {
        if (null == entries || entries.isEmpty()) {
            entries = FileNameEntry.createFileNameEntries(("folder".equalsIgnoreCase(type) ? 1111111 : 9999999) + "_" + name);
        }
        return entries;
    }

    /**
     * Hashes file_id when it is non-empty and drive_id otherwise, choosing the same key that
     * equals uses.
     */
    @Override
    public int hashCode() {
        if (StringUtils.isNotEmpty(file_id)) {
            return Objects.hash(file_id);
        } else {
            return Objects.hash(drive_id);
        }
    }

    /**
     * The key is chosen by this object's file_id. When it is non-empty, only file_id is compared,
     * so items on different drives with the same file_id are equal; when it is empty, drive_id is
     * compared instead.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof FileItem) {
            FileItem old = (FileItem) o;
            if (StringUtils.isEmpty(file_id)) {
                return Objects.equals(drive_id, old.drive_id);
            } else {
                return Objects.equals(file_id, old.file_id);
            }
        }
        return false;
    }

    /**
     * Lists identity, metadata and paging fields for logging. Images, path, history, jump records,
     * entries, the new name and the selection flag are left out.
     */
    @Override
    public String toString() {
        return "FileItem{" +
                "drive_id='" + drive_id + '\'' +
                ", file_id='" + file_id + '\'' +
                ", name='" + name + '\'' +
                ", content_hash='" + content_hash + '\'' +
                ", starred='" + starred + '\'' +

                ", duration='" + duration + '\'' +
                ", play_cursor='" + play_cursor + '\'' +
                ", type='" + type + '\'' +
                ", parent_file_id='" + parent_file_id + '\'' +
                ", real_parent_file_id='" + real_parent_file_id + '\'' +
                ", download_url='" + download_url + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", category='" + category + '\'' +
                ", punish_flag='" + punish_flag + '\'' +
                ", size=" + size +
                ", size_info='" + size_info + '\'' +
                ", folder_count=" + folder_count +
                ", file_count=" + file_count +
                ", total_count=" + total_count +
                ", updated_at='" + updated_at + '\'' +
                ", local_data_type='" + local_data_type + '\'' +

                ", next_marker='" + next_marker + '\'' +
                ", folder_next_marker='" + folder_next_marker + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", file_ext='" + file_ext + '\'' +
                ", duration=" + duration +
                ", resolution='" + resolution + '\'' +
                '}';
    }

    public String getIcon_code() {
        return icon_code;
    }

    public Image getOriginalImage() {
        return originalImage;
    }
}
