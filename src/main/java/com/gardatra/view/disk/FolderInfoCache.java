package com.gardatra.view.disk;

import java.io.Serializable;

/**
 * A folder's counted size, kept in the folder-size cache (so Serializable). size stays -1 until
 * one is set.
 */
public class FolderInfoCache implements Serializable {
    private static final long serialVersionUID = 1L;

    private long size = -1;

    public boolean hasSize() {
        return size >= 0;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
