/*
 * Plain holder for one duplicate group: the scalar fields describe the shared file, and fileItems
 * collects its copies. The list is final and getFileItems hands it out directly, so callers add to
 * and remove from this same instance.
 */
package com.gardatra.view.tools;

import com.gardatra.entity.FileItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of files sharing one content hash. The list is copy-on-write because the delete action
 * removes items from it while iterating it.
 */
public class DuplicateItem {
    private String hash;
    private String name;
    private long size;
    private String type;
    private String category;
    private String file_ext;
    /**
     * Each add or remove copies the backing array, and an iteration walks the snapshot taken when
     * it began, so removing during a for-each throws no ConcurrentModificationException.
     */
    private final List<FileItem> fileItems = new CopyOnWriteArrayList<>();

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFile_ext() {
        return file_ext;
    }

    public void setFile_ext(String file_ext) {
        this.file_ext = file_ext;
    }

    public List<FileItem> getFileItems() {
        return fileItems;
    }
}
