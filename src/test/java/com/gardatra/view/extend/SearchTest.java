/*
 * Adds uniquely named files and a folder to the test server's store and searches for them in two
 * ways. The first is AliWebApiUtils.search, with and without a type and category filter. The
 * second is the pair of queries built by AdvanceSearchDialog, where the file query is run and so
 * is the folder query. Results are compared by name in ascending name order.
 */
package com.gardatra.view.extend;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.controls.ModalPane;

import com.alibaba.fastjson.JSONArray;
import com.gardatra.TestServer;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.vo.AdvanceSearchVo;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import localserver.Store;

import org.junit.jupiter.api.Test;

class SearchTest {

    /**
     * Takes the name field of each item in the order the server returned it.
     */
    private static List<String> names(JSONArray items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    void keywordAndAdvancedSearchFindTheFiles() throws Exception {
        TestServer.signIn();
        Store store = TestServer.get().store();
        String drive = BaseViewModel.userRecord.getDrive_id();
        // The nanoTime suffix keeps files from earlier runs on the shared server out of the
        // results.
        String key = "rpt" + System.nanoTime();
        Store.Node folder = store.addFolder(drive, "root", key + "-dir", "auto_rename");
        store.addFile(drive, folder.file_id, key + ".txt", new byte[10]);
        store.addFile(drive, folder.file_id, key + ".mp4", new byte[10]);
        // The description marks this file as encrypted, which is what the dialog's encrypted box
        // later selects on.
        store.addFile(drive, folder.file_id, key + "-enc.txt", new byte[10]).description = "woniuEncrypt1";

        // the search box: name match, with and without the type and category the table adds
        assertEquals(List.of(key + "-dir", key + "-enc.txt", key + ".mp4", key + ".txt"),
                names(AliWebApiUtils.search(drive, "", "", key, 100, "first", "name", "ASC", 480).getJSONArray("items")));
        // Restricting to files of the video category leaves only the .mp4.
        assertEquals(List.of(key + ".mp4"),
                names(AliWebApiUtils.search(drive, "file", "video", key, 100, "first", "name", "ASC", 480).getJSONArray("items")));

        // the advanced search dialog: name, document type, encrypted, size and suffix
        AdvanceSearchVo vo = onFx(() -> {
            AdvanceSearchDialog dialog = new AdvanceSearchDialog(new ModalPane(), "高级搜索", null, null);
            AdvanceSearchVo[] out = new AdvanceSearchVo[1];
            dialog.setDialogCallback(result -> out[0] = (AdvanceSearchVo) result);
            dialog.nameTextField.setText(key);
            // Besides the name, the dialog gets the fourth type box, the encrypted box, a maximum
            // size of 1 and a suffix.
            dialog.typeCheckBoxList.get(3).setSelected(true);
            dialog.jiamiCheckBox.setSelected(true);
            dialog.maxsizeSpinner.getValueFactory().setValue(1);
            // The suffix is given in capitals, and the expected result still contains the
            // lowercase .txt file.
            dialog.extField.setText(".TXT");
            // Firing the 搜索 button runs the callback during the fire, so out[0] is filled by the
            // time it is returned.
            for (Node n : ((HBox) dialog.content.getFooter()).getChildren()) {
                if (n instanceof Button b && "搜索".equals(b.getText())) {
                    b.fire();
                }
            }
            return out[0];
        });
        // Of the three files only the encrypted .txt passes every condition. The folder query
        // finds nothing, so the folder is not returned either.
        assertEquals(List.of(key + "-enc.txt"),
                names(AliWebApiUtils.searchByQuery(drive, vo.getFile_query(), 100, "first", "name", "ASC", 480).getJSONArray("items")));
        assertTrue(names(AliWebApiUtils.searchByQuery(drive, vo.getFolder_query(), 100, "first", "name", "ASC", 480).getJSONArray("items")).isEmpty());
    }
}
