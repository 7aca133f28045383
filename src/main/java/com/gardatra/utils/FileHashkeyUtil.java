package com.gardatra.utils;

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
     * 整个文件的SHA1，大写十六进制。加密上传时按加密方式先对每个字节异或（1用固定值，2用user_id的hashCode），
     * 与实际上传的内容一致。
     */
    public static String Getsha1HashCode(UploadRecord uploadRecord) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        int mode = uploadRecord.getEncryption_mode();
        try (InputStream in = new FileInputStream(uploadRecord.getFile_path())) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (mode == 1) {
                    digest.update(FileUtil.xorBytes(buffer, 93820200), 0, len);
                } else if (mode == 2) {
                    digest.update(FileUtil.xorBytes(buffer, uploadRecord.getUser_id().hashCode()), 0, len);
                } else {
                    digest.update(buffer, 0, len);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
