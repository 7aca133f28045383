/*
 * Fixed file change kinds, each carrying an integer code from 1 to 3 through getStatus.
 */
package com.gardatra.entity;

public enum FileStatus {
    ADD(1),
    UPDATE(2),
    DELETE(3);
    int status;

    FileStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
