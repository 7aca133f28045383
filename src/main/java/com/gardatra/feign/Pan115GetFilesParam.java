package com.gardatra.feign;

/**
 * Query of the 115 file list (/open/ufile/files). BeanQueryMapEncoder sends every non-null
 * property under its own name, so the names are the API's query names: cid folder id, type
 * category filter, limit and offset paging, suffix extension filter, asc 1 ascending, o sort
 * field, stdir, star 1 starred only, cur 1 current folder only, show_dir 1 with folders.
 */
public class Pan115GetFilesParam {
    private String cid;
    private Integer type;
    private Integer limit = 1150;
    private Integer offset;
    private String suffix;
    private Integer asc;
    private String o;
    private Integer stdir;
    private Integer star;
    private Integer cur;
    private Integer show_dir;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Integer getAsc() {
        return asc;
    }

    public void setAsc(Integer asc) {
        this.asc = asc;
    }

    public String getO() {
        return o;
    }

    public void setO(String o) {
        this.o = o;
    }

    public Integer getStdir() {
        return stdir;
    }

    public void setStdir(Integer stdir) {
        this.stdir = stdir;
    }

    public Integer getStar() {
        return star;
    }

    public void setStar(Integer star) {
        this.star = star;
    }

    public Integer getCur() {
        return cur;
    }

    public void setCur(Integer cur) {
        this.cur = cur;
    }

    public Integer getShow_dir() {
        return show_dir;
    }

    public void setShow_dir(Integer show_dir) {
        this.show_dir = show_dir;
    }
}
