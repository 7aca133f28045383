/*
 * Raw Comparator that orders FileItem or DuplicateItem objects by getSize, ascending or descending
 * according to the constructor flag.
 */
package com.gardatra.entity;

import com.gardatra.view.tools.DuplicateItem;

import java.util.Comparator;

public class FileSizeComparator implements Comparator {

    /**
     * True keeps the Long.compare order; false multiplies each size result by -1.
     */
    private boolean isAsc = true;

    public FileSizeComparator(boolean isAsc) {
        this.isAsc = isAsc;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // These null checks run before the direction flag is applied, so null elements come first
        // in both directions.
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        } else {
            int ascFlag = isAsc ? 1 : -1;
            int rs = 0;
            // Both arguments are cast to o1's type. A mismatched pair throws ClassCastException
            // here, which is reported as equal.
            try {
                if (o1 instanceof FileItem) {
                    FileItem fileItem1 = (FileItem) o1;
                    FileItem fileItem2 = (FileItem) o2;
                    if (null != fileItem2) {
                        return ascFlag * Long.compare(fileItem1.getSize(), fileItem2.getSize());
                    }
                } else if (o1 instanceof DuplicateItem) {
                    DuplicateItem fileItem1 = (DuplicateItem) o1;
                    DuplicateItem fileItem2 = (DuplicateItem) o2;
                    if (null != fileItem2) {
                        return ascFlag * Long.compare(fileItem1.getSize(), fileItem2.getSize());
                    }
                }
            } catch (Exception e) {
                return 0;
            }

            return ascFlag * (rs > 0 ? 1 : -1);
        }
    }
}
