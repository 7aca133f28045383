/*
 * Static helpers for transfers: splitting a file length into numbered slices, random-access reads
 * and writes, SHA-1 and XOR transforms, a proof code built from a token hash and file bytes,
 * folder walking, and file-name splitting. The upload request body and the content hash both use
 * xorBytes, so the hashed bytes match the bytes sent.
 */
package com.gardatra.utils;

import cn.hutool.crypto.digest.DigestUtil;

import com.gardatra.AppStore;
import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.SlicePageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 文件工具：分片、读写指定位置、哈希、加密异或等
 */
public class FileUtil {

    /**
     * 按分片大小把文件切分为若干片，页码从1开始，起止位置为闭区间，最后一片可能较短。
     * 例：fileSize=10，partSize=4 得到 [0,3] [4,7] [8,9]。
     */
    public static SlicePageInfo splitPage(long fileSize, long partSize) {
        // Ceiling division: sizes 10 and 4 give (10+3)/4 = 3 pages, and a file size of 0 gives 0
        // pages and an empty list; partSize must be positive.
        long pages = (fileSize + partSize - 1) / partSize;
        List<SliceInfo> list = new ArrayList<>();
        for (long i = 0; i < pages; i++) {
            long start = i * partSize;
            // end is inclusive: the last slice runs from 8 to min(12,10)-1 = 9.
            long end = Math.min(start + partSize, fileSize) - 1;
            list.add(new SliceInfo(i + 1, start, end));
        }
        return new SlicePageInfo(pages, list);
    }

    /**
     * 创建（或重设）指定长度的文件，新增部分以0填充
     */
    public static void createFile(File file, long length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength also truncates a longer existing file.
            raf.setLength(length);
        }
    }

    /**
     * 从start处读取len个字节，文件不足时只返回到文件末尾的部分
     */
    public static byte[] getBytes(File file, long start, long len) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Clamped to the bytes past start, and to 0 when start is beyond the end; with length
            // 10, start 7 and len 8, 3 bytes are read.
            int size = (int) Math.max(0, Math.min(len, raf.length() - start));
            byte[] bytes = new byte[size];
            raf.seek(start);
            // readFully can rely on size bytes being present after the clamp.
            raf.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 在pos处写入bytes
     */
    public static void writeIntoFile(File file, int pos, byte[] bytes) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // A pos beyond the current end extends the file when written.
            raf.seek(pos);
            raf.write(bytes);
        }
    }

    /**
     * 立即释放内存映射，使文件可被改名或删除
     */
    public static void unmap(MappedByteBuffer buffer) {
        try {
            // Unsafe.invokeCleaner is reached by reflection to release the mapping at once instead
            // of waiting for garbage collection.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
            invokeCleaner.invoke(field.get(null), buffer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 小写十六进制SHA1
     */
    public static String sha1(byte[] bytes) {
        // Lowercase hex, unlike the uppercase whole-file hash in FileHashkeyUtil.
        return DigestUtil.sha1Hex(bytes);
    }

    public static String sha1(File file) {
        return DigestUtil.sha1Hex(file);
    }

    /**
     * 每个字节与key的低8位异或，返回新数组；再做一次即还原
     */
    public static byte[] xorBytes(byte[] bytes, int key) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The byte is widened before the XOR and narrowed after, so only the key's low 8 bits
            // matter: keys 0x1FF and 0xFF act alike.
            result[i] = (byte) (bytes[i] ^ key);
        }
        return result;
    }

    /**
     * 按加密方式异或：0原样返回，1用固定值，2用user_id的hashCode
     */
    public static byte[] xorBytes(byte[] bytes, int encryptionMode, String userId) {
        // Mode 1 keys on AppStore.gardatraEncBytes and mode 2 on userId.hashCode(), so mode 2
        // needs a non-null userId; any other mode returns the same array, not a copy.
        if (encryptionMode == 1) {
            return xorBytes(bytes, AppStore.gardatraEncBytes);
        } else if (encryptionMode == 2) {
            return xorBytes(bytes, userId.hashCode());
        }
        return bytes;
    }

    /**
     * 秒传校验码：取access_token的MD5前16位十六进制数对文件大小取模作为起点，读取其后最多8个字节
     * （按加密方式先异或），Base64编码。加密方式1用固定值，2用user_id的hashCode。
     */
    public static String getProof_code(File file, String accessToken, int encryptionMode, String userId) {
        long fileSize = file.length();
        String md5 = Md5Utils.md5Hex(accessToken);
        // The first 16 hex digits form a 64-bit unsigned value, and taking it mod the file size
        // keeps start inside the file; a zero-length file makes mod throw ArithmeticException.
        long start = new BigInteger(md5.substring(0, 16), 16).mod(BigInteger.valueOf(fileSize)).longValue();
        // Near the end fewer than 8 bytes are read: start 95 in a 100-byte file reads 5.
        byte[] bytes = xorBytes(getBytes(file, start, 8), encryptionMode, userId);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 文件夹本身及其下所有文件和文件夹，父目录总在其内容之前
     */
    public static List<Path> getAllFilesInFolder(String folder) {
        // Files.walk yields the root first and then its contents depth-first; the list is
        // collected before the stream closes.
        try (Stream<Path> stream = Files.walk(Paths.get(folder))) {
            return stream.collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 最后一个"."之后的扩展名（不含"."），没有则为""
     */
    public static String getExtension(String name) {
        int index = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz", and ".bashrc" gives "bashrc".
        return index == -1 ? "" : name.substring(index + 1);
    }

    /**
     * 去掉扩展名后的文件名
     */
    public static String getBaseName(String name) {
        int index = name.lastIndexOf('.');
        // "a.tar.gz" gives "a.tar", and ".bashrc" gives "".
        return index == -1 ? name : name.substring(0, index);
    }

    /**
     * 读取文件最后lines行（按系统默认编码）
     */
    public static List<String> readLastLines(File file, int lines) throws IOException {
        // The deque is a sliding window of at most lines entries, so the file is read once; lines
        // must be at least 1, since with 0 removeFirst runs on an empty deque and throws.
        Deque<String> deque = new ArrayDeque<>(lines);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (deque.size() == lines) {
                    deque.removeFirst();
                }
                deque.addLast(line);
            }
        }
        return new ArrayList<>(deque);
    }
}
