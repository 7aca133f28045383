/*
 * Stores the same 300,000 random bytes twice, each time in one of two encoded forms the program
 * tells apart by the file's description. It then reads the byte range 100000–104999 of each
 * through the program's local HTTP server, once by the play URL and once by the download URL.
 * Every answer must be 206 Partial Content and hold exactly those original bytes, so the server
 * decodes the requested range itself.
 */
package com.gardatra.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardatra.AppStore;
import com.gardatra.TestServer;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.UserRecord;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.view.BaseViewModel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import localserver.Store;

import org.junit.jupiter.api.Test;

class AliHttpServerTest {

    /** An encrypted video (both encryption modes) read through /play and /download: a byte range comes back decoded. */
    @Test
    void encryptedFileIsServedDecodedForARange() throws Exception {
        UserRecord user = TestServer.signIn();
        Store store = TestServer.get().store();
        byte[] original = new byte[300_000];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(original);
        String[] descriptions = {"woniuEncrypt1", "woniuEncrypt2_" + user.getUser_id()};
        // The keys pair with the descriptions by index: entry 0 with the first form, entry 1 with
        // the user-bound form.
        int[] keys = {AppStore.gardatraEncBytes, user.getUser_id().hashCode()};
        for (int i = 0; i < 2; i++) {
            Store.Node n;
            // The node is changed and saved while the store's monitor is held, so the description
            // is set in the same locked step that adds the file.
            synchronized (store) {
                n = store.addFile(store.account().resource_drive_id, "root", "clip" + i + ".mp4", FileUtil.xorBytes(original, keys[i]));
                n.description = descriptions[i];
                store.save();
            }
            FileItem item = BaseViewModel.initFileItem(AliOpenApiUtils.getFileInfo(n.drive_id, n.file_id));
            for (String url : List.of(BaseViewModel.aliHttpServer.proxy(item, "原画"), BaseViewModel.aliHttpServer.proxyDownload(item))) {
                // The quality label 原画 in the play URL is percent-encoded as UTF-8 before the
                // request is built.
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.replace("原画", "%E5%8E%9F%E7%94%BB")))
                        .header("Range", "bytes=100000-104999").build(), HttpResponse.BodyHandlers.ofByteArray());
                assertEquals(206, r.statusCode(), url);
                // The Range header's bounds are inclusive, so 100000–104999 is 5,000 bytes, the
                // same as copyOfRange(100000, 105000).
                assertArrayEquals(Arrays.copyOfRange(original, 100000, 105000), r.body(), url);
            }
        }
    }
}
