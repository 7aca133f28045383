package com.gardatra.feign;

/**
 * Query of the 115 search (/open/ufile/search). BeanQueryMapEncoder sends every non-null
 * property under its own name: search_value the text, type category filter, fc "1" folders or
 * "2" files only, limit and offset paging.
 */
public class Pan115SearchFilesParam {
    private String search_value;
    private String type;
    private String fc;
    private Integer limit;
    private Integer offset;

    public String getSearch_value() {
        return search_value;
    }

    public void setSearch_value(String search_value) {
        this.search_value = search_value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFc() {
        return fc;
    }

    public void setFc(String fc) {
        this.fc = fc;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
