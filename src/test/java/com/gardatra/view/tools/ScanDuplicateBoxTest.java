/*
 * Drives ScanDuplicateBox against folders in the test server's store. Each test puts a folder into
 * the private scanFolders collection, runs the box's command and waits until it stops running. It
 * then reads the duplicate groups from the private tableView. The second test also uses the 选择助手
 * popover to append a selection by path key to a group in which one copy is already selected.
 */
package com.gardatra.view.tools;

import static com.gardatra.ModalPanes.button;
import static com.gardatra.ModalPanes.click;
import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.controls.CustomTextField;

import com.gardatra.TestServer;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import localserver.Store;

import org.junit.jupiter.api.Test;

class ScanDuplicateBoxTest {

    /**
     * Reads a field declared on the object's own runtime class, private ones included. A field
     * inherited from a superclass is not found and throws.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    @SuppressWarnings("unchecked")
    void scanningAChosenFolderGroupsItsTwoEqualFiles() throws Exception {
        TestServer.signIn();
        Store store = TestServer.get().store();
        String drive = BaseViewModel.userRecord.getDrive_id();
        // The nanoTime in the content keeps files from other runs out of this group.
        byte[] same = ("same content " + System.nanoTime()).getBytes();
        Store.Node folder = store.addFolder(drive, "root", "dup-" + System.nanoTime(), "auto_rename");
        store.addFile(drive, folder.file_id, "a.txt", same);
        store.addFile(drive, folder.file_id, "b.txt", same);
        // c differs from a and b, so the folder should yield exactly one group of two.
        store.addFile(drive, folder.file_id, "c.txt", ("other " + System.nanoTime()).getBytes());

        ScanDuplicateBox box = onFx(() -> {
            ScanDuplicateBox b = new ScanDuplicateBox();
            Stage stage = new Stage();
            stage.setScene(new Scene(b, 1000, 600));
            stage.show();
            return b;
        });
        // what the folder dialog's confirmation hands over
        ((Collection<MyCheckBoxTreeItem<FileItem>>) field(box, "scanFolders"))
                .add(new MyCheckBoxTreeItem<>(new FileItem(drive, folder.file_id, folder.name, "root", "folder")));
        onFx(() -> {
            box.getCommand().execute();
            // the UI stays busy a moment, as when the folder dialog closes after its confirmation
            Thread.sleep(1000);
            return null;
        });
        // The ternary gives null while the command is running, so waitFor keeps polling until it
        // has finished.
        TestServer.waitFor(() -> onFx(() -> box.getCommand().isRunning()) ? null : true);
        // The pause lets table updates that arrive after the command finishes reach the items.
        Thread.sleep(300);

        DynamicTableView<DuplicateItem> table = (DynamicTableView<DuplicateItem>) field(box, "tableView");
        List<DuplicateItem> groups = onFx(() -> new ArrayList<>(table.getItems()));
        assertEquals(1, groups.size());
        assertEquals(Set.of("a.txt", "b.txt"), groups.get(0).getFileItems().stream().map(FileItem::getName).collect(Collectors.toSet()));
        onFx(() -> {
            box.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void appendingByPathKeepsOneCopyOfAGroupWithOneAlreadySelected() throws Exception {
        TestServer.signIn();
        Store store = TestServer.get().store();
        String drive = BaseViewModel.userRecord.getDrive_id();
        byte[] same = ("three copies " + System.nanoTime()).getBytes();
        Store.Node folder = store.addFolder(drive, "root", "dup-" + System.nanoTime(), "auto_rename");
        // a.txt sits directly in the scanned folder while b.txt and c.txt sit in the nested copies
        // folder, so only a's path lacks "copies".
        Store.Node copies = store.addFolder(drive, folder.file_id, "copies", "auto_rename");
        store.addFile(drive, folder.file_id, "a.txt", same);
        store.addFile(drive, copies.file_id, "b.txt", same);
        store.addFile(drive, copies.file_id, "c.txt", same);

        ScanDuplicateBox box = onFx(() -> {
            ScanDuplicateBox b = new ScanDuplicateBox();
            StackPane root = new StackPane(b);
            // The box is given the StackPane that holds it as its root pane.
            b.setRootPane(root);
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1000, 600));
            stage.show();
            return b;
        });
        ((Collection<MyCheckBoxTreeItem<FileItem>>) field(box, "scanFolders"))
                .add(new MyCheckBoxTreeItem<>(new FileItem(drive, folder.file_id, folder.name, "root", "folder")));
        onFx(() -> {
            box.getCommand().execute();
            return null;
        });
        TestServer.waitFor(() -> onFx(() -> box.getCommand().isRunning()) ? null : true);
        Thread.sleep(300);

        DynamicTableView<DuplicateItem> table = (DynamicTableView<DuplicateItem>) field(box, "tableView");
        List<FileItem> group = onFx(() -> table.getItems().get(0).getFileItems());
        // The subfolder is scanned too, so all three equal files fall into one group.
        assertEquals(3, group.size());
        // a.txt, the copy outside "copies", is already selected; the key matches the other two
        onFx(() -> {
            // Only a.txt is selected before the helper is used.
            group.stream().filter(f -> !f.getPath().contains("copies")).forEach(f -> f.setSelected(true));
            return null;
        });
        click(onFx(() -> button(box, "选择助手")));
        // The helper popover comes from a private field, and its first CustomTextField is the key
        // box.
        Parent helper = (Parent) field(box, "selectHelpPopover");
        CustomTextField key = onFx(() -> (CustomTextField) helper.lookupAll(".text-field").stream()
                .filter(n -> n instanceof CustomTextField).findFirst().orElseThrow());
        onFx(() -> {
            key.setText("copies");
            return null;
        });
        // The key copies would select b and c, and a is already selected, so the whole group would
        // end up selected.
        click(onFx(() -> button(key.getParent(), "追加选择")));

        // At least one copy must stay unselected after the append.
        assertTrue(onFx(() -> group.stream().anyMatch(f -> !f.isSelected())), "every copy of the group got selected");
        onFx(() -> {
            box.getScene().getWindow().hide();
            return null;
        });
    }
}
