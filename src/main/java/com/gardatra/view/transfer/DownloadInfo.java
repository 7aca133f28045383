package com.gardatra.view.transfer;

/**
 * What a folder download submitted: the number of files and their total size in bytes.
 */
public class DownloadInfo {
    private final long num;
    private final long size;

    public DownloadInfo(long num, long size) {
        this.num = num;
        this.size = size;
    }

    public long getNum() {
        return num;
    }

    public long getSize() {
        return size;
    }
}
