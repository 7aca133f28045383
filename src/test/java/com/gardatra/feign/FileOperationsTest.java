/*
 * Runs the disk screens' file operations against the server by calling AliWebApiUtils,
 * AliOpenApiUtils, CountFolderSizeUtils and DiskTable directly: batch rename, copy, move, trash,
 * delete and restore, starring, and folder size counting. The helpers drive, folder and file sign
 * in, make a uniquely named folder under root and store files of a given byte size, so each test
 * works in its own folder. names lists a folder the way the table orders it, and most checks
 * compare against that list. listedIn instead opens the special recycle-bin and recovery folders
 * in a real DiskTable and waits for the file to show up in its rows.
 */
package com.gardatra.feign;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.gardatra.TestServer;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.DataCenter;
import com.gardatra.view.disk.DiskTable;
import com.gardatra.view.disk.FolderInfoCache;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.stage.Stage;

import localserver.Store;

import org.junit.jupiter.api.Test;

/**
 * File work through the calls the disk screens make (DiskTable, FolderTree, RenameDialog,
 * CountFolderSizeUtils) against the local server.
 */
class FileOperationsTest {

    private static String drive() throws Exception {
        TestServer.signIn();
        return BaseViewModel.userRecord.getDrive_id();
    }

    private static Store.Node folder(String drive, String name) throws Exception {
        // The nanoTime suffix keeps each call's folder distinct, so earlier runs' contents never
        // mix into the listings.
        return TestServer.get().store().addFolder(drive, "root", name + "-" + System.nanoTime(), "auto_rename");
    }

    private static FileItem file(String drive, Store.Node parent, String name, int size) throws Exception {
        // The file holds size zero bytes. Only its length counts, and the size test adds those
        // lengths up.
        Store.Node n = TestServer.get().store().addFile(drive, parent.file_id, name, new byte[size]);
        return new FileItem(drive, n.file_id, n.name, parent.file_id, "file");
    }

    /** Names in a folder, as the table lists them (name ascending). */
    private static List<String> names(String drive, String folderId) throws Exception {
        // Asks for the first page of up to 100 items, sorted by name ascending, so the returned
        // order is the order the assertions expect.
        JSONArray items = AliOpenApiUtils.listFile(drive, folderId, "first", "", "", 480, 100, "name", "asc").getJSONArray("items");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    void batchRenameAsRenameDialogSendsIt() throws Exception {
        String drive = drive();
        Store.Node parent = folder(drive, "rename");
        FileItem a = file(drive, parent, "a.txt", 1);
        FileItem b = file(drive, parent, "b.txt", 1);
        a.setName("第1集.txt");
        b.setName("第2集.txt");
        // The new names are set on the items first, and updateItems sends both renames in one
        // batch.
        AliWebApiUtils.updateItems(List.of(a, b), "ignore", null);
        assertEquals(List.of("第1集.txt", "第2集.txt"), names(drive, parent.file_id));
    }

    @Test
    void copyMoveAndTrashInABatch() throws Exception {
        String drive = drive();
        Store.Node from = folder(drive, "from");
        Store.Node copies = folder(drive, "copies");
        Store.Node moved = folder(drive, "moved");
        FileItem a = file(drive, from, "a.txt", 1);
        FileItem b = file(drive, from, "b.txt", 2);
        FileItem c = file(drive, from, "c.txt", 3);
        AliWebApiUtils.copyItems(List.of(a, b), drive, copies.file_id, true);
        // a.txt is copied into copies a second time, and auto-rename gives the copy a(1).txt. '('
        // sorts before '.', so a(1).txt lists ahead of a.txt.
        AliWebApiUtils.copyItems(List.of(a), drive, copies.file_id, true);
        // The originals a and b move out of from. After c is trashed on the next line, from lists
        // nothing.
        AliWebApiUtils.moveItems(List.of(a, b), drive, moved.file_id, "auto_rename");
        AliWebApiUtils.trashItems(List.of(c));
        assertEquals(List.of("a(1).txt", "a.txt", "b.txt"), names(drive, copies.file_id));
        assertEquals(List.of("a.txt", "b.txt"), names(drive, moved.file_id));
        assertEquals(List.of(), names(drive, from.file_id));
    }

    @Test
    void recycleBinAndFileRecoveryListWhatWasRemovedAndRestoreBringsItBack() throws Exception {
        String drive = drive();
        Store.Node parent = folder(drive, "restore");
        FileItem trashed = file(drive, parent, "trashed.txt", 4);
        FileItem deleted = file(drive, parent, "deleted.txt", 5);
        // Trashing and deleting land in different lists: the recycle bin for trashed.txt, file
        // recovery for deleted.txt.
        AliWebApiUtils.trashItems(List.of(trashed));
        AliWebApiUtils.deleteItems(List.of(deleted));
        // the 回收站 and 文件恢复 screens list them
        listedIn(new FileItem(drive, "remote_recyclebin_resources", "资源库", "", "folder"), trashed.getFile_id());
        // The remote_… file ids make the table load the recovery list instead of a real folder.
        listedIn(new FileItem(drive, "remote_restore_resources", "资源库", "", "folder"), deleted.getFile_id());
        // restore, as the recycle bin's menu sends it
        BaseViewModel.aliWebApi.recyclebinRestore(drive, trashed.getFile_id());
        // Only the restored file comes back; the deleted one stays out of the folder.
        assertEquals(List.of("trashed.txt"), names(drive, parent.file_id));
    }

    /** Opens the folder in a file table, as the side menu's screens do, and waits for the file among its rows. */
    private static void listedIn(FileItem folder, String fileId) throws Exception {
        // The Stage is created on the FX thread because JavaFX requires stages to be built there.
        Stage stage = onFx(Stage::new);
        DiskTable table = onFx(() -> {
            DiskTable t = new DiskTable();
            // The init key comes from the folder id, so each listing gets its own key.
            t.init("test_" + folder.getFile_id());
            stage.setScene(new Scene(t, 800, 600));
            stage.show();
            // The folder is set after the stage is shown, and the table loads its rows from the
            // server in the background.
            t.setCurrentFolder(folder);
            return t;
        });
        try {
            TestServer.waitFor(() -> onFx(() -> table.getDynamicTableView().getItems().stream().anyMatch(i -> fileId.equals(i.getFile_id()))) ? true : null);
        } finally {
            // Hides the stage in finally so a failed wait does not leave the window open.
            onFx(() -> {
                stage.hide();
                return null;
            });
        }
    }

    @Test
    void starAndListFavorites() throws Exception {
        String drive = drive();
        Store.Node parent = folder(drive, "star");
        // The unique file name keeps the favorites check from matching a file starred by an
        // earlier run.
        FileItem f = file(drive, parent, "star-" + System.nanoTime() + ".txt", 1);
        FileItem favorites = new FileItem(drive, "remote_starred_resources", "资源库", "", "folder");
        // The last argument true stars the file, and the false below removes the star.
        AliWebApiUtils.updateItems(List.of(f), "auto_rename", true);
        // Checks the name against the text of the items array, which is enough given the name is
        // unique.
        assertTrue(AliWebApiUtils.starredList(favorites, "", 100, "name", "ASC", 480).getJSONArray("items").toString().contains(f.getName()));
        AliWebApiUtils.updateItems(List.of(f), "auto_rename", false);
        assertTrue(!AliWebApiUtils.starredList(favorites, "", 100, "name", "ASC", 480).getJSONArray("items").toString().contains(f.getName()));
    }

    @Test
    void folderSizeIsCountedAndCached() throws Exception {
        String drive = drive();
        Store.Node parent = folder(drive, "size");
        file(drive, parent, "a.bin", 100);
        Store.Node sub = TestServer.get().store().addFolder(drive, parent.file_id, "sub", "auto_rename");
        file(drive, sub, "b.bin", 23);
        // Loads the cache from ehcache.xml only if no earlier test has already done so.
        if (DataCenter.folderSizeCache == null) {
            DataCenter.initCache(getClass().getResourceAsStream("/xml/ehcache.xml"));
        }
        CountFolderSizeUtils.startCounting();
        FileItem item = new FileItem(drive, parent.file_id, parent.name, "root", "folder");
        CountFolderSizeUtils.addTask(item);
        // 100 bytes in the folder plus 23 in sub gives 123, which shows nested folders are
        // counted.
        TestServer.waitFor(() -> item.getSize() == 123 ? true : null);
        // a second count of the same folder is answered from the cache
        file(drive, parent, "c.bin", 7);
        // c.bin was just added, yet the answer is still 123, so this value comes from the cache.
        FolderInfoCache cached = AliWebApiUtils.countFolderSize(item);
        assertNotNull(cached);
        assertEquals(123, cached.getSize());
        // the menu's recount drops the cached size first
        DataCenter.folderSizeCache.remove(drive + "_" + parent.file_id);
        item.setSize(-1L);
        CountFolderSizeUtils.addTask(item);
        // With the cached entry removed, the new count sees 100 + 23 + 7 = 130.
        TestServer.waitFor(() -> item.getSize() == 130 ? true : null);
    }
}
