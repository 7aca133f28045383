package com.gardatra.view.disk;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gardatra.TestServer;
import com.gardatra.entity.FileItem;
import com.gardatra.view.BaseViewModel;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.ScrollBar;
import javafx.stage.Stage;

import localserver.Store;

import org.junit.jupiter.api.Test;

class DiskTableTest {

    @Test
    void opensAFolderPagesOnScrollAndReloads() throws Exception {
        TestServer.signIn();
        Store store = TestServer.get().store();
        String drive = BaseViewModel.userRecord.getDrive_id();
        Store.Node folder = store.addFolder(drive, "root", "paging-" + System.nanoTime(), "auto_rename");
        for (int i = 0; i < 450; i++) {
            store.addFile(drive, folder.file_id, String.format("f%03d.txt", i), new byte[]{(byte) i});
        }
        Stage stage = onFx(Stage::new);
        DiskTable table = onFx(() -> {
            DiskTable t = new DiskTable();
            t.init("test_paging");
            stage.setScene(new Scene(t, 800, 600));
            stage.show();
            t.setCurrentFolder(new FileItem(drive, folder.file_id, folder.name, "root", "folder"));
            return t;
        });
        try {
            ObservableList<FileItem> items = table.getDynamicTableView().getItems();
            // one load stops after the page that passes 300 rows
            TestServer.waitFor(() -> onFx(items::size) == 400 ? true : null);
            assertFalse(table.getCurrentFolder().getNext_marker().isEmpty());
            // scrolling to the end asks for the next page
            onFx(() -> {
                ScrollBar bar = (ScrollBar) table.getDynamicTableView().lookup(".scroll-bar:vertical");
                bar.setValue(bar.getMax());
                return null;
            });
            TestServer.waitFor(() -> onFx(items::size) == 450 ? true : null);
            assertEquals("", table.getCurrentFolder().getNext_marker());
            // reload starts again from the first page, with nothing of the old rows left over
            onFx(() -> {
                table.reload();
                return null;
            });
            // the window is busy for a moment (a menu closing), so the loader's pages come back
            // before the cleared table is
            Platform.runLater(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            });
            TestServer.waitFor(() -> onFx(items::size) == 400 ? true : null);
            assertFalse(table.getCurrentFolder().getNext_marker().isEmpty());
        } finally {
            onFx(() -> {
                stage.hide();
                return null;
            });
        }
    }
}
