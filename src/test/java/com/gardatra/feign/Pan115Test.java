/*
 * Checks the 115 drive through the program's own calls: folder listing and paging through
 * pan115Api and Pan115Utils, an upload and download through UploadThread and DownloadThread, and
 * delete and restore through the recycle bin. The class signs in to 115 once before all its tests
 * and leaves after them, so every call takes its token from BaseViewModel.userRecord. Each test
 * makes its own folder under the root "0", with nanoTime in the name. Bulk content is written
 * straight into the server's Pan115Store while the main store's monitor is held, then saved.
 */
package com.gardatra.feign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.TestServer;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.TaskStatus;
import com.gardatra.entity.UploadRecord;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.transfer.DownloadThread;
import com.gardatra.view.transfer.UploadThread;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import localserver.Pan115Store;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 115 drive through the program's own calls, signed in to the local server's 115 account. */
class Pan115Test {

    @BeforeAll
    static void signIn() throws Exception {
        TestServer.signIn115();
    }

    @AfterAll
    static void leave() {
        TestServer.leave115();
    }

    private static String token() {
        // The open access token of the signed-in 115 account; every pan115Api call here passes it.
        return BaseViewModel.userRecord.getOpen_access_token();
    }

    private static FileItem newFolder(String name) {
        JSONObject r = BaseViewModel.pan115Api.createFolder(token(), "0", name);
        // Builds the folder's FileItem from the new folder's data.file_id, on drive "115" with
        // parent "0".
        return new FileItem("115", r.getJSONObject("data").getString("file_id"), name, "0", "folder");
    }

    /** One page of a folder, as the table loads it: offset = page * limit, folders shown, by name. */
    private static List<FileItem> page(String cid, int page) {
        Pan115GetFilesParam param = new Pan115GetFilesParam();
        param.setCid(cid);
        // The offset is counted in rows. The paging test expects the default limit to give 1150
        // rows per page, so page 1 starts at row 1150.
        param.setOffset(page * param.getLimit());
        param.setShow_dir(1);
        param.setCur(1);
        param.setO("file_name");
        param.setAsc(1);
        JSONArray data = BaseViewModel.pan115Api.getFiles(token(), param).getJSONArray("data");
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            items.add(BaseViewModel.initPan115FileItem(data.getJSONObject(i)));
        }
        return items;
    }

    @Test
    void listsAndPagesAFolder() throws Exception {
        FileItem folder = newFolder("分页" + System.nanoTime());
        Pan115Store db = TestServer.get().pan115().db();
        // The writes and the save happen while the main store's monitor is held.
        synchronized (TestServer.get().store()) {
            for (int i = 0; i < 1200; i++) {
                db.addFolder(folder.getFile_id(), String.format("子目录%04d", i));
            }
            db.addFile(folder.getFile_id(), "a.txt", "a".getBytes());
            // saveIfDirty writes the added nodes out so the server's listings include them.
            db.saveIfDirty();
        }
        // getAllSubfolder must page through all 1200 folders and stop; the timeout turns a paging
        // loop that never ends into a failure.
        List<FileItem> folders = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Pan115Utils.getAllSubfolder(folder));
        assertEquals(1200, folders.size());
        // %04d zero-pads the names, so name order matches creation order from 0000 to 1199.
        assertEquals("子目录0000", folders.get(0).getName());
        assertEquals("子目录1199", folders.get(1199).getName());

        List<FileItem> first = page(folder.getFile_id(), 0), second = page(folder.getFile_id(), 1);
        // 1200 folders plus a.txt make 1201 rows. Page 0 holds rows 0–1149, and page 1 holds the
        // 50 remaining folders 1150–1199 plus a.txt as row 51.
        assertEquals(1150, first.size());
        assertEquals(51, second.size());
        assertEquals("子目录1150", second.get(0).getName());
        assertEquals("a.txt", second.get(50).getName());
        assertEquals("file", second.get(50).getType());
        // The size 1 comes from a.txt's single byte, "a".
        assertEquals(1, second.get(50).getSize());
    }

    @Test
    void listingAFolderThatIsGoneEnds() {
        FileItem gone = new FileItem("115", "9999999999", "gone", "0", "folder");
        // The folder id does not exist, and the listing must return an empty list within 20
        // seconds instead of retrying without end.
        List<FileItem> folders = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Pan115Utils.getAllSubfolder(gone));
        assertTrue(folders.isEmpty());
    }

    private static UploadRecord upload(FileItem folder, Path file) throws Exception {
        UploadRecord record = new UploadRecord();
        record.setUser_id(BaseViewModel.userRecord.getUser_id());
        record.setDriver_id("115");
        record.setParent_file_id(folder.getFile_id());
        record.setName(file.getFileName().toString());
        record.setSize(Files.size(file));
        record.setFile_path(file.toString());
        record.setStatus(TaskStatus.NEW.getStatus());
        // The record is saved as a NEW task before the thread runs. call() then runs the upload on
        // this thread and returns the record with its final status.
        BaseViewModel.uploadRecordDao.create(record);
        return new UploadThread(record).call();
    }

    @Test
    void uploadsThroughOssThenDownloadsTheSameBytes(@TempDir Path dir) throws Exception {
        FileItem folder = newFolder("上传" + System.nanoTime());
        byte[] data = new byte[700_000];
        new Random().nextBytes(data);
        Path file = Files.write(dir.resolve("random.bin"), data);
        Pan115Store db = TestServer.get().pan115().db();
        // The count of stored OSS objects before the upload, used to measure what the uploads add.
        int objects = db.state().objects.size();

        assertEquals(TaskStatus.FINISHED.getStatus(), upload(folder, file).getStatus());
        // The first upload stores exactly one new object.
        assertEquals(objects + 1, db.state().objects.size());
        // The same content again is a rapid upload (after the sign check): nothing goes to OSS.
        Path again = Files.write(dir.resolve("again.bin"), data);
        assertEquals(TaskStatus.FINISHED.getStatus(), upload(folder, again).getStatus());
        // The count is still objects + 1 after the second upload, which shows the same bytes were
        // accepted without another OSS write.
        assertEquals(objects + 1, db.state().objects.size());

        List<FileItem> items = page(folder.getFile_id(), 0);
        // Name order puts again.bin before random.bin, so index 1 below is the first upload.
        assertEquals(List.of("again.bin", "random.bin"), items.stream().map(FileItem::getName).toList());
        FileItem uploaded = items.get(1);
        assertEquals(data.length, uploaded.getSize());

        DownloadRecord record = new DownloadRecord();
        record.setUser_id(BaseViewModel.userRecord.getUser_id());
        record.setDriver_id("115");
        record.setFile_id(uploaded.getFile_id());
        record.setName(uploaded.getName());
        record.setSize(uploaded.getSize());
        // file_path names a folder; the downloaded file lands inside it under the record's name,
        // as the read below shows.
        record.setFile_path(dir.resolve("down").toString());
        record.setStatus(TaskStatus.NEW.getStatus());
        BaseViewModel.downloadRecordDao.create(record);
        new DownloadThread(record).call();
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("down").resolve("random.bin")));
    }

    @Test
    void deletedFileComesBackFromTheRecycleBin() throws Exception {
        FileItem folder = newFolder("回收" + System.nanoTime());
        Pan115Store.Node node;
        synchronized (TestServer.get().store()) {
            node = TestServer.get().pan115().db().addFile(folder.getFile_id(), "gone.txt", "bye".getBytes());
            TestServer.get().pan115().db().saveIfDirty();
        }
        assertEquals(1, page(folder.getFile_id(), 0).size());

        // The node's fid, as the file id the delete takes.
        BaseViewModel.pan115Api.deleteFiles(token(), node.fid, "");
        assertTrue(page(folder.getFile_id(), 0).isEmpty());
        JSONObject bin = BaseViewModel.pan115Api.recyclebinList(token(), 200, 0).getJSONObject("data");
        // The recycle-bin data is keyed by fid, so the deleted entry is looked up directly.
        FileItem trashed = BaseViewModel.initPan115RecycleFileItem(bin.getJSONObject(node.fid));
        assertEquals("gone.txt", trashed.getName());
        // The entry keeps its original parent, the folder it was deleted from.
        assertEquals(folder.getFile_id(), trashed.getParent_file_id());

        BaseViewModel.pan115Api.recyclebinRevert(token(), trashed.getFile_id());
        assertEquals(List.of("gone.txt"), page(folder.getFile_id(), 0).stream().map(FileItem::getName).toList());
        // After the revert the entry is gone from the recycle bin as well.
        assertTrue(!BaseViewModel.pan115Api.recyclebinList(token(), 200, 0).getJSONObject("data").containsKey(node.fid));
    }
}
