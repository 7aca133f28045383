/*
 * Checks how FileUtil cuts a byte length into numbered parts and that reading each part back
 * rebuilds the file. splitPage returns a SlicePageInfo holding the part count and the SliceInfo
 * list. The second test passes each part's start, and its length taken from the inclusive end, to
 * getBytes.
 */
package com.gardatra.utils;

import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.SlicePageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FileUtilTest {

    @Test
    void splitsIntoPartsWithShorterLastPart() {
        SlicePageInfo info = FileUtil.splitPage(10, 4);
        List<SliceInfo> parts = info.getSliceInfoList();
        assertEquals(3L, info.getPage());
        assertEquals(3, parts.size());
        // Each row is page, start, end, size. Ten bytes in parts of 4 give 0–3, 4–7 and 8–9, so
        // the last part holds only 2 bytes and the page count is 3.
        long[][] expected = {{1, 0, 3, 4}, {2, 4, 7, 4}, {3, 8, 9, 2}};
        for (int i = 0; i < expected.length; i++) {
            SliceInfo part = parts.get(i);
            assertEquals(expected[i][0], part.getPage());
            assertEquals(expected[i][1], part.getStart());
            assertEquals(expected[i][2], part.getEnd());
            assertEquals(expected[i][3], part.getSize());
        }
    }

    @Test
    void partsReadBackGiveTheWholeFile(@TempDir Path dir) throws Exception {
        byte[] content = new byte[1000];
        for (int i = 0; i < content.length; i++) {
            // Multiplying by 31 varies the bytes, so a part read from the wrong offset would
            // change the joined array.
            content[i] = (byte) (i * 31);
        }
        File file = dir.resolve("data.bin").toFile();
        Files.write(file.toPath(), content);

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (SliceInfo part : FileUtil.splitPage(file.length(), 300).getSliceInfoList()) {
            // The length adds one because end is inclusive. For example, 1000 bytes in parts of
            // 300 read 300, 300, 300 and then 100.
            joined.write(FileUtil.getBytes(file, part.getStart(), part.getEnd() - part.getStart() + 1));
        }
        assertArrayEquals(content, joined.toByteArray());
    }
}
