/*
 * Orders FileItem objects for a file list. Nulls come first, items of different type are ordered
 * by their type text, and items of the same type are ordered by their name entries pairwise, with
 * the direction flag applied only to that name order.
 */
package com.gardatra.entity;

import java.util.Comparator;
import java.util.List;

public class FileNameComparator implements Comparator {
    private boolean isAsc = true;

    public FileNameComparator(boolean isAsc) {
        this.isAsc = isAsc;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null && o2 == null) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int ascFlag = isAsc ? 1 : -1;

        int rs = 0;
        try {
            FileItem fileItem1 = (FileItem) o1;
            FileItem fileItem2 = (FileItem) o2;
            if (null != fileItem2) {
                // The type order ignores isAsc: the result reverses String.compareTo, so "folder"
                // against "file" gives -6 and folders come first in both directions.
                if (!fileItem1.getType().equalsIgnoreCase(fileItem2.getType())) {
                    return -1 * fileItem1.getType().compareTo(fileItem2.getType());
                }
                List<FileNameEntry> entries = fileItem2.getEntries();
                int size = Math.min(fileItem1.getEntries().size(), entries.size());
                for (int i = 0; i < size; i++) {
                    rs = fileItem1.getEntries().get(i).compareTo(entries.get(i));
                    if (0 != rs) {
                        break;
                    }
                }
                // All shared entries tie, so the item with fewer entries comes first.
                if (0 == rs) {
                    rs = fileItem1.getEntries().size() - entries.size();
                }
            }
        } catch (Exception e) {
            // Any failure, such as an object that is not a FileItem, counts as equal.
            return 0;
        }
        // Collapses rs to -1, 0 or 1 before applying the direction, so descending order only flips
        // the sign.
        return ascFlag * (rs > 0 ? 1 : (rs < 0 ? -1 : 0));
    }
}
