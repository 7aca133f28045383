package com.gardatra.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Items being dragged, or held by copy/cut for a later paste. type is "copy" or "move". It goes
 * on the Dragboard as JSON under BaseViewModel.SERIALIZED_MIME_TYPE.
 */
public class DragVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private ArrayList<DragItem> fileItems = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<DragItem> getFileItems() {
        return fileItems;
    }

    public void setFileItems(List<DragItem> fileItems) {
        this.fileItems = new ArrayList<>(fileItems);
    }
}
