/*
 * Streams one slice of a local file as an OkHttp request body. It reads from the slice's start
 * offset in 8 KB chunks, XOR-transforms each chunk by the record's encryption mode, and reports
 * each written chunk to the listener, which receives this body so it can tell slices apart.
 * contentLength is the slice size, so the bytes written must add up to it.
 */
package com.gardatra.utils;

import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.UploadRecord;

import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * 上传一个分片的请求体：从本地文件读取分片内容（加密上传时按加密方式异或），每写出一块就回报字节数
 */
public class CountingFileRequestBody extends RequestBody {
    private static final int BUFFER_SIZE = 8192;

    @FunctionalInterface
    public interface ProgressListener {
        void transferred(long byteCount, CountingFileRequestBody requestBody);
    }

    private final UploadRecord uploadRecord;
    private final SliceInfo sliceInfo;
    private final ProgressListener listener;

    public CountingFileRequestBody(UploadRecord uploadRecord, SliceInfo sliceInfo, ProgressListener listener) {
        this.uploadRecord = uploadRecord;
        this.sliceInfo = sliceInfo;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        // No Content-Type is declared for the slice.
        return null;
    }

    @Override
    public long contentLength() {
        return sliceInfo.getSize();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        int mode = uploadRecord.getEncryption_mode();
        try (RandomAccessFile file = new RandomAccessFile(uploadRecord.getFile_path(), "r")) {
            file.seek(sliceInfo.getStart());
            byte[] buffer = new byte[BUFFER_SIZE];
            long remaining = sliceInfo.getSize();
            while (remaining > 0) {
                // Never reads past the slice: a 20000-byte slice is read as 8192, 8192 and 3616
                // bytes.
                int len = file.read(buffer, 0, (int) Math.min(BUFFER_SIZE, remaining));
                // An early end of file stops the loop, leaving fewer bytes written than
                // contentLength.
                if (len == -1) {
                    break;
                }
                // The whole buffer is transformed, but only the first len bytes are written, so
                // stale bytes from a longer earlier read are never sent.
                sink.write(FileUtil.xorBytes(buffer, mode, uploadRecord.getUser_id()), 0, len);
                remaining -= len;
                listener.transferred(len, this);
            }
        }
    }
}
