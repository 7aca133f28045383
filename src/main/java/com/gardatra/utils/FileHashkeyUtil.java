/*
 * Computes a whole-file SHA-1 over the same XOR-transformed bytes the upload sends, reading in 64
 * KB chunks and returning uppercase hex.
 */
package com.gardatra.utils;

import cn.hutool.core.util.HexUtil;

import com.gardatra.entity.UploadRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 上传文件的内容哈希（content_hash）
 */
public class FileHashkeyUtil {

    /**
     * 整个文件的SHA1，大写十六进制。加密上传时按加密方式先对每个字节异或，与实际上传的内容一致。
     */
    public static String Getsha1HashCode(UploadRecord uploadRecord) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(uploadRecord.getFile_path())) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the first len transformed bytes enter the digest, so a short final read is
                // hashed correctly.
                digest.update(FileUtil.xorBytes(buffer, uploadRecord.getEncryption_mode(), uploadRecord.getUser_id()), 0, len);
            }
        }
        // false selects uppercase hex letters.
        return HexUtil.encodeHexStr(digest.digest(), false);
    }
}
