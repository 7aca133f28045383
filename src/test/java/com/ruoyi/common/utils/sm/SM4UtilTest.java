package com.ruoyi.common.utils.sm;

import com.gardatra.AppStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class SM4UtilTest {

    @Test
    void decryptGivesBackTheText() {
        for (String text : new String[]{"", "true", "D:\\下载\\视频", "a setting value longer than one 16-byte block"}) {
            String encrypted = SM4Util.encrypt(AppStore.SM4Key, AppStore.SM4Iv, text);
            assertNotEquals(text, encrypted);
            assertEquals(text, SM4Util.decrypt(AppStore.SM4Key, AppStore.SM4Iv, encrypted));
        }
    }
}
