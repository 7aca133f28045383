/*
 * Runs UploadThread and DownloadThread synchronously on records stored through the DAOs and checks
 * the results against the blobs in the test server's store. The first test uploads a plain file
 * and a private one, checks the stored bytes and description, and downloads each file back. The
 * second stops a download after a part has finished, changes those parts on the server, and
 * resumes with a new thread on the same record. It checks that finished parts come from the .tmp
 * file and the rest from the server.
 */
package com.gardatra.view.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardatra.TestServer;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.TaskStatus;
import com.gardatra.entity.UploadRecord;
import com.gardatra.entity.UserRecord;
import com.gardatra.utils.FileUtil;
import com.gardatra.view.BaseViewModel;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import localserver.Store;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferTest {

    /**
     * A plain and a private file go up in 1 MB parts and come back down (ranged parts, the private
     * one decoded): the bytes are the original's; the server stores the plain bytes, or the XOR
     * encoding with the owner's marker.
     */
    @Test
    void uploadInPartsThenDownloadGivesTheSameBytes(@TempDir Path dir) throws Exception {
        UserRecord user = TestServer.signIn();
        Store store = TestServer.get().store();
        // A part size setting of 1 gives 1 MB parts, so the 25 MB plain file goes up in many
        // parts. The finally block restores the value to 20.
        BaseViewModel.putSetting("default_upload_part_size", "1");
        try {
            for (int mode : new int[]{0, 2}) {
                // The seed is the mode, so each run builds the same bytes. The private file is
                // smaller and is named .mp4.
                byte[] original = random(mode == 0 ? 25_000_000 : 3_500_000, mode);
                File local = dir.resolve("up" + mode + (mode == 0 ? ".bin" : ".mp4")).toFile();
                Files.write(local.toPath(), original);
                UploadRecord up = upload(user, local, mode);
                new UploadThread(up).call();
                assertEquals(TaskStatus.FINISHED.getStatus(), up.getStatus());
                // A non-empty upload id shows the file went up in parts rather than by a rapid
                // upload.
                assertFalse(up.getUpload_id().isEmpty(), "uploaded in parts, not rapid");

                Store.Node n = store.get(up.getDriver_id(), up.getFile_id());
                byte[] stored = Files.readAllBytes(store.blob(n.content_hash));
                // For mode 2 the stored blob equals the original XORed with the hashCode of the
                // user id, which is what FileUtil.xorBytes builds here.
                assertArrayEquals(mode == 0 ? original : FileUtil.xorBytes(original, user.getUser_id().hashCode()), stored);
                assertEquals(mode == 0 ? null : "woniuEncrypt2_" + user.getUser_id(), n.description);

                DownloadRecord down = download(user, n, dir.resolve("down" + mode).toFile());
                new DownloadThread(down).call();
                assertEquals(TaskStatus.FINISHED.getStatus(), down.getStatus());
                assertArrayEquals(original, Files.readAllBytes(new File(down.getFile_path(), n.name).toPath()));
            }
        } finally {
            BaseViewModel.putSetting("default_upload_part_size", "20");
        }
    }

    /**
     * A download stopped after its first part is taken up again by a new thread for the same
     * record: the finished part is kept from the .tmp (the server's copy of that range is changed
     * in between, so fetching it again would show), the rest is fetched; the result is the original.
     */
    @Test
    void stoppedDownloadResumesFromItsFinishedParts(@TempDir Path dir) throws Exception {
        UserRecord user = TestServer.signIn();
        Store store = TestServer.get().store();
        byte[] original = random(25_000_000, 3);
        Store.Node n;
        // The add and the save run under the store's monitor, so other code that locks the store
        // does not see one without the other.
        synchronized (store) {
            n = store.addFile(store.account().resource_drive_id, "root", "resume.bin", original);
            store.save();
        }
        DownloadRecord record = download(user, n, dir.toFile());

        DownloadThread first = new DownloadThread(record);
        // The speed limit slows the first thread enough for it to be stopped after one part, and
        // the finally block sets the limit back to 0.
        BaseViewModel.changeDownloadSpeedLimiter(20 * 1024 * 1024);
        try {
            // The download runs on another thread so this thread can watch the index file and stop
            // it.
            CompletableFuture<DownloadRecord> running = CompletableFuture.supplyAsync(first::call);
            // The index holds one byte per part. Polling waits until a part is marked finished.
            TestServer.waitFor(() -> first.indexFile != null && first.indexFile.exists() && done(first.indexFile) > 0 ? true : null);
            first.stop();
            // Waiting for call to return makes sure the thread has stopped before its files are
            // inspected.
            running.get();
        } finally {
            BaseViewModel.changeDownloadSpeedLimiter(0);
        }
        byte[] index = Files.readAllBytes(first.indexFile.toPath());
        int finished = done(first.indexFile);
        // For 25,000,000 bytes in 10,485,760-byte parts the index has 3 entries, so at least one
        // but not all must be finished.
        assertTrue(finished > 0 && finished < index.length, "stopped part way");
        // A stopped download leaves no final file, only the .tmp named from the record id and file
        // id.
        assertFalse(new File(dir.toFile(), n.name).exists());
        assertTrue(new File(dir.toFile(), record.getId() + "_" + n.file_id + ".tmp").exists());

        // The parts already finished now read differently on the server (a 25 MB file goes in
        // DownloadThread's smallest parts, 10 MB).
        long partSize = 10 * 1024 * 1024;
        try (RandomAccessFile blob = new RandomAccessFile(store.blob(n.content_hash).toFile(), "rw")) {
            for (int i = 0; i < index.length; i++) {
                if (index[i] == 1) {
                    // Part i starts at i times partSize. partSize is a long, so the product is
                    // computed in long. The last part is shorter, for example 25,000,000 −
                    // 20,971,520 = 4,028,480 bytes for part 2.
                    blob.seek(i * partSize);
                    blob.write(new byte[(int) Math.min(partSize, original.length - i * partSize)]);
                }
            }
        }
        // The comparison confirms the zeroed ranges really changed the server's blob.
        assertNotEquals(Arrays.hashCode(original), Arrays.hashCode(Files.readAllBytes(store.blob(n.content_hash))));

        // The new thread reuses the record, so it finds the earlier index and .tmp file.
        new DownloadThread(record).call();
        assertEquals(TaskStatus.FINISHED.getStatus(), record.getStatus());
        assertArrayEquals(original, Files.readAllBytes(new File(dir.toFile(), n.name).toPath()));
        // The index file is gone once the download completes.
        assertFalse(first.indexFile.exists());
    }

    private static byte[] random(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Adds up the index bytes. When each byte is 0 or 1, as the resume test's check on index[i]
     * expects, the sum is the number of finished parts.
     */
    private static int done(File index) throws Exception {
        int k = 0;
        for (byte b : Files.readAllBytes(index.toPath())) {
            k += b;
        }
        return k;
    }

    /**
     * Builds a NEW upload into the account's resource drive root and stores it through the DAO
     * before UploadThread runs on it.
     */
    private static UploadRecord upload(UserRecord user, File local, int mode) throws Exception {
        UploadRecord r = new UploadRecord();
        r.setUser_id(user.getUser_id());
        r.setDriver_id(TestServer.get().store().account().resource_drive_id);
        r.setParent_file_id("root");
        r.setName(local.getName());
        r.setSize(local.length());
        r.setFile_path(local.getAbsolutePath());
        r.setEncryption_mode(mode);
        r.setStatus(TaskStatus.NEW.getStatus());
        BaseViewModel.uploadRecordDao.create(r);
        return r;
    }

    /**
     * Builds a NEW download of the node into saveDir and stores it through the DAO. The same
     * record can then be handed to a second DownloadThread to resume.
     */
    private static DownloadRecord download(UserRecord user, Store.Node n, File saveDir) throws Exception {
        DownloadRecord r = new DownloadRecord();
        r.setUser_id(user.getUser_id());
        r.setDriver_id(n.drive_id);
        r.setFile_id(n.file_id);
        r.setName(n.name);
        r.setSize(n.size);
        r.setFile_path(saveDir.getAbsolutePath());
        r.setStatus(TaskStatus.NEW.getStatus());
        BaseViewModel.downloadRecordDao.create(r);
        return r;
    }
}
