/*
 * Holds the folder and file query strings of an advanced search.
 */
package com.gardatra.vo;

import com.gardatra.utils.StringUtils;

public class AdvanceSearchVo {
    private String folder_query;
    private String file_query;

    public AdvanceSearchVo() {

    }

    public AdvanceSearchVo(String folder_query, String file_query) {
        this.folder_query = folder_query;
        this.file_query = file_query;
    }

    public String getFolder_query() {
        return folder_query;
    }

    public void setFolder_query(String folder_query) {
        this.folder_query = folder_query;
    }

    /**
     * The search counts as empty only when both queries are empty by StringUtils.isEmpty; one
     * non-empty query makes it non-empty.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(file_query) && StringUtils.isEmpty(folder_query);
    }

    public String getFile_query() {
        return file_query;
    }

    public void setFile_query(String file_query) {
        this.file_query = file_query;
    }
}
