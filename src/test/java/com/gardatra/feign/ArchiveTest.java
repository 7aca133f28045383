/*
 * Drives the archive dialogs the way a user does. A zip of three entries is built in memory,
 * stored in a fresh folder on the server and listed into a FileItem, which opens
 * ArchiveFileListDialog. Two entries are unchecked, 解压选中 opens UncompressFileDialog, the archive's
 * own folder is picked as the target, and 确定 starts the extraction. All UI work runs on the FX
 * thread through onFx, and every wait polls TestServer.waitFor until its lambda gives a non-null
 * value. The result is read straight from the Store.
 */
package com.gardatra.feign;

import static com.gardatra.ModalPanes.button;
import static com.gardatra.ModalPanes.click;
import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardatra.ModalPanes;
import com.gardatra.TestServer;
import com.gardatra.entity.FileItem;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.ArchiveFileListDialog;
import com.gardatra.view.extend.UncompressFileDialog;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import localserver.Store;

import org.junit.jupiter.api.Test;

/** The archive job as a user does it: the archive's dialog, a chosen entry, 解压选中, the folder the archive is in. */
class ArchiveTest {

    @Test
    void theChosenEntryOfAnArchiveIsUncompressedBesideIt() throws Exception {
        TestServer.signIn();
        ModalPanes.showing();
        Store store = TestServer.get().store();
        String drive = BaseViewModel.userRecord.getDrive_id();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Slashes in the entry names give the zip an implicit tree, 文档 holding 子目录, so
            // extraction has to create folders.
            for (String name : List.of("文档/a.txt", "文档/子目录/b.txt", "top.txt")) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content names the entry, so the final read shows which entry's
                // bytes arrived.
                zip.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The nanoTime suffix gives every run its own parent folder, so earlier runs' files never
        // show up in the listings.
        Store.Node parent = store.addFolder(drive, "root", "archive-" + System.nanoTime(), "auto_rename");
        store.addFile(drive, parent.file_id, "pack.zip", bytes.toByteArray());
        // the archive as the file table holds it
        FileItem archive = BaseViewModel.initFileItem(AliOpenApiUtils.listFile(drive, parent.file_id, "first", "", "", 480, 100, "name", "asc")
                .getJSONArray("items").getJSONObject(0));

        // The dialog is built and shown on the FX thread and returned so later lookups can reach
        // its nodes.
        ArchiveFileListDialog dialog = onFx(() -> {
            ArchiveFileListDialog d = new ArchiveFileListDialog(BaseViewModel.modalPane, archive);
            d.show();
            return d;
        });
        // the buttons come with the dialog's skin and are enabled once the archive is listed
        TestServer.waitFor(() -> onFx(() -> {
            // button throws NoSuchElementException until the skin exists. Returning null treats
            // that as "not yet" and keeps the poll going.
            try {
                return button(dialog, "解压选中").isDisabled() ? null : true;
            } catch (NoSuchElementException notYet) {
                return null;
            }
        }));
        onFx(() -> {
            // The tree is found by its id, and its root is the starting point for find.
            TreeItem<FileItem> root = ((TreeView<FileItem>) dialog.lookup("#folder-tree")).getRoot();
            // every entry starts chosen: the other two are unchecked
            find(root, "a.txt").setSelected(false);
            // With a.txt and top.txt unchecked, only 文档/子目录/b.txt stays chosen.
            find(root, "top.txt").setSelected(false);
            return null;
        });
        click(button(dialog, "解压选中"));
        // The pattern match returns the new dialog once it is the topmost modal content, and null
        // until then.
        UncompressFileDialog target = TestServer.waitFor(() -> onFx(() ->
                BaseViewModel.modalPaneTopmost.getContent() instanceof UncompressFileDialog u ? u : null));
        // its buttons, too, come with its skin
        click(TestServer.waitFor(() -> onFx(() -> {
            try {
                return button(target, "文件所在目录");
            } catch (NoSuchElementException notYet) {
                return null;
            }
        })));
        // Waits until one of the dialog's tree views has the archive's parent folder selected, so
        // 确定 is pressed only after that folder is chosen.
        TestServer.waitFor(() -> onFx(() -> target.lookupAll(".tree-view").stream().anyMatch(n -> {
            TreeItem<?> chosen = ((TreeView<?>) n).getSelectionModel().getSelectedItem();
            return chosen != null && parent.file_id.equals(((FileItem) chosen.getValue()).getFile_id());
        }) ? true : null));
        click(button(target, "确定"));

        // Extraction runs in the background, so the test polls until 文档 appears under the parent.
        Store.Node folder = TestServer.waitFor(() -> store.children(drive, parent.file_id).stream().filter(n -> n.name.equals("文档")).findFirst().orElse(null));
        Store.Node sub = store.children(drive, folder.file_id).get(0);
        // 文档 holds only 子目录, which shows the unchecked a.txt was left out.
        assertEquals(List.of("子目录"), store.children(drive, folder.file_id).stream().map(n -> n.name).toList());
        Store.Node file = store.children(drive, sub.file_id).get(0);
        assertEquals("b.txt", file.name);
        // The blob is looked up by content hash, which proves the extracted bytes match the entry
        // written into the zip.
        assertEquals("content of 文档/子目录/b.txt", Files.readString(store.blob(file.content_hash)));
    }

    /**
     * Depth-first search by name over getInternalChildren. A child is checked before its own
     * subtree, and the subtree before the next sibling. Every item is cast to MyCheckBoxTreeItem.
     * Returns null when the name is absent, so a missing entry makes the caller fail with a
     * NullPointerException.
     */
    private static MyCheckBoxTreeItem<FileItem> find(TreeItem<FileItem> item, String name) {
        for (TreeItem<FileItem> child : ((MyCheckBoxTreeItem<FileItem>) item).getInternalChildren()) {
            if (name.equals(child.getValue().getName())) {
                return (MyCheckBoxTreeItem<FileItem>) child;
            }
            MyCheckBoxTreeItem<FileItem> found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
