/*
 * Orders TreeItem nodes holding FileItem values, first by type and then by comparing their
 * FileNameEntry lists pairwise, so that names with embedded numbers sort by numeric value.
 */
package com.gardatra.entity;

import java.util.Comparator;
import java.util.List;

import javafx.scene.control.TreeItem;

public class FolderTreeNameComparator implements Comparator {

    private boolean isAsc = true;

    public FolderTreeNameComparator(boolean isAsc) {
        this.isAsc = isAsc;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        } else {
            int ascFlag = isAsc ? 1 : -1;
            int rs = 0;
            // Any exception, including a failed cast of either argument or a null value in the
            // first item, makes the pair compare as equal.
            try {
                TreeItem<FileItem> treeItem1 = (TreeItem<FileItem>) o1;
                TreeItem<FileItem> treeItem2 = (TreeItem<FileItem>) o2;

                FileItem fileItem1 = treeItem1.getValue();
                FileItem fileItem2 = treeItem2.getValue();
                if (null != fileItem2) {
                    // When types differ, the reversed type order is returned directly, bypassing
                    // isAsc, so type groups keep the same position in both directions. The
                    // equality test ignores case, but the ordering does not.
                    if (!fileItem1.getType().equalsIgnoreCase(fileItem2.getType())) {
                        return -1 * fileItem1.getType().compareTo(fileItem2.getType());
                    }
                    List<FileNameEntry> entries = fileItem2.getEntries();
                    int size = Math.min(fileItem1.getEntries().size(), entries.size());
                    // The first unequal entry decides. If all shared entries match, the shorter
                    // list comes first. Example: lists [ep][2] and [ep][10] tie on ep, then 2
                    // against 10 gives -1.
                    for (int i = 0; i < size; i++) {
                        rs = fileItem1.getEntries().get(i).compareTo(entries.get(i));
                        if (0 != rs) break;
                    }
                    if (0 == rs) {
                        rs = fileItem1.getEntries().size() - entries.size();
                    }
                }
            } catch (Exception e) {
                return 0;
            }

            // Reduces rs to its sign before applying the direction. A null value in the second
            // item leaves rs at 0.
            return ascFlag * Integer.compare(rs, 0);
        }
    }
}
