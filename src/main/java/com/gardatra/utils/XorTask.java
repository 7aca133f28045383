/*
 * Reads one slice of a file, starting at its offset and running for its size in bytes. Every byte
 * is XORed with AppStore.gardatraEncBytes, and the result is stored on the same SliceInfo that
 * call returns, so slices can be run as separate Callables.
 */
package com.gardatra.utils;

import com.gardatra.AppStore;
import com.gardatra.entity.SliceInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

public class XorTask implements Callable<SliceInfo> {
    private final SliceInfo sliceInfo;
    private final File srcFile;

    public XorTask(File srcFile, SliceInfo sliceInfo) {
        this.srcFile=srcFile;
        this.sliceInfo=sliceInfo;
    }

    @Override
    public SliceInfo call() throws Exception {
        byte[] rBytes=new byte[(int)sliceInfo.getSize()];
        long total = 0L;
        int index=0;
        try(RandomAccessFile file=new RandomAccessFile(srcFile,"r")){
            file.seek(sliceInfo.getStart());
            int read;
            byte[] bytes=new byte[8192];
            while ((read=file.read(bytes))!=-1){
                total += read;
                int endRead = read;
                // The last read may pass the slice end. With size 10000, two reads of 8192 reach
                // 16384, so only 8192 - 6384 = 1808 bytes are kept.
                if(total > sliceInfo.getSize()) {
                    endRead = (int) (read - (total-sliceInfo.getSize()));
                }
                for (int k=0;k < endRead; k++) {
                    byte xor=(byte) (bytes[k] ^ AppStore.gardatraEncBytes);
                    rBytes[index]=xor;
                    index++;
                }
                if(total>=sliceInfo.getSize()){
                    break;
                }
            }
        }
        sliceInfo.setBytes(rBytes);
        return sliceInfo;
    }
}
