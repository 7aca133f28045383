package com.gardatra.entity;

/**
 * One part of a file split for ranged transfer: page is the 1-based part number, start and end
 * are inclusive byte offsets (as in an HTTP Range), size is end - start + 1. bytes holds the
 * part's content once it has been read.
 */
public class SliceInfo {
    private final long page;
    private final long start;
    private final long end;
    private final long size;
    private byte[] bytes;

    public SliceInfo(long page, long start, long end) {
        this.page = page;
        this.start = start;
        this.end = end;
        this.size = end - start + 1;
    }

    public long getPage() {
        return page;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getSize() {
        return size;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
