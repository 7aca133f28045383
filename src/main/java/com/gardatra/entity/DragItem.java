/*
 * A serializable holder for one item's drive id, parent folder id, type, file id and name. It is
 * filled either through the five-argument constructor or through the no-arg constructor and
 * setters.
 */
package com.gardatra.entity;

import java.io.Serializable;

/**
 * One dragged or copied/cut item: enough to address it in the drive. Also read back from JSON by
 * fastjson, hence the no-arg constructor and setters.
 */
public class DragItem implements Serializable {
    /**
     * Kept fixed so Java-serialized instances stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String driver_id;
    private String parent_file_id;
    private String type;
    private String file_id;
    private String name;

    public DragItem() {
    }

    /**
     * All five arguments are strings, so passing them out of order still compiles; the order is
     * drive, parent, type, file id, name.
     */
    public DragItem(String driver_id, String parent_file_id, String type, String file_id, String name) {
        this.driver_id = driver_id;
        this.parent_file_id = parent_file_id;
        this.type = type;
        this.file_id = file_id;
        this.name = name;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getParent_file_id() {
        return parent_file_id;
    }

    public void setParent_file_id(String parent_file_id) {
        this.parent_file_id = parent_file_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public void setName(String name) {
        this.name = name;
    }
}
