package com.gardatra.entity;

import java.util.List;

/**
 * A file split into parts: page is the number of parts, sliceInfoList the parts in order.
 */
public class SlicePageInfo {
    private final Long page;
    private final List<SliceInfo> sliceInfoList;

    public SlicePageInfo(Long page, List<SliceInfo> sliceInfoList) {
        this.page = page;
        this.sliceInfoList = sliceInfoList;
    }

    public Long getPage() {
        return page;
    }

    public List<SliceInfo> getSliceInfoList() {
        return sliceInfoList;
    }
}
