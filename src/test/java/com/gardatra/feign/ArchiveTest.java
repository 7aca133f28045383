package com.gardatra.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.TestServer;
import com.gardatra.view.BaseViewModel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.Store;

import org.junit.jupiter.api.Test;

class ArchiveTest {

    @Test
    void archiveIsListedAsATreeAndChosenEntriesAreUncompressed() throws Exception {
        TestServer.signIn();
        Store store = TestServer.get().store();
        String drive = store.account().resource_drive_id;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : List.of("文档/a.txt", "文档/子目录/b.txt", "top.txt")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        Store.Node archive = store.addFile(drive, "root", "pack.zip", bytes.toByteArray());

        JSONObject list = BaseViewModel.aliWebApi.archiveList(drive, archive.file_id, "bj29", "zip");
        JSONObject status = BaseViewModel.aliWebApi.archiveStatus(drive, archive.file_id, "bj29", list.getString("task_id"));
        assertEquals("Succeed", status.getString("state"));
        JSONObject files = status.getJSONObject("file_list");
        assertEquals(Set.of("文档", "top.txt"), files.keySet());
        JSONObject folder = files.getJSONObject("文档");
        assertTrue(folder.getBooleanValue("is_folder"));
        JSONArray items = folder.getJSONArray("items");
        assertEquals(List.of("文档/a.txt", "文档/子目录"), items.stream().map(o -> ((JSONObject) o).getString("name")).toList());
        JSONObject b = items.getJSONObject(1).getJSONArray("items").getJSONObject(0);
        assertEquals("文档/子目录/b.txt", b.getString("name"));
        assertEquals("content of 文档/子目录/b.txt".getBytes(StandardCharsets.UTF_8).length, b.getLongValue("size"));
        assertTrue(files.getJSONObject("top.txt").getJSONArray("items").isEmpty());

        Store.Node target = store.addFolder(drive, "root", "解压", "auto_rename");
        BaseViewModel.aliWebApi.archiveUncompress(drive, archive.file_id, "bj29", "zip", drive, target.file_id, new String[]{"文档", "文档/子目录", "文档/子目录/b.txt"});
        Store.Node out = store.children(drive, target.file_id).get(0);
        assertEquals("文档", out.name);
        assertEquals(List.of("子目录"), store.children(drive, out.file_id).stream().map(n -> n.name).toList());
        Store.Node sub = store.children(drive, out.file_id).get(0);
        Store.Node file = store.children(drive, sub.file_id).get(0);
        assertEquals("b.txt", file.name);
        assertEquals("content of 文档/子目录/b.txt", Files.readString(store.blob(file.content_hash)));
    }
}
