/*
 * Exercises sharing through aliWebApi and AliWebApiUtils: creating a share, opening it by id and
 * password, listing and saving its files, cancelling, batch edits, and editing in EditShareDialog.
 * shareOf signs in, stores a small file at the resource drive's root, shares it and finds the
 * matching ShareLink in myShares, the same list the "my shares" tab shows. Results are checked
 * both through the API's answers and directly in the server's Store.
 */
package com.gardatra.feign;

import static com.gardatra.ModalPanes.button;
import static com.gardatra.ModalPanes.click;
import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.ModalPanes;
import com.gardatra.TestServer;
import com.gardatra.entity.FileItem;
import com.gardatra.request.feign.BusinessException;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.EditShareDialog;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;
import com.gardatra.view.share.ShareLink;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import localserver.Store;

import org.junit.jupiter.api.Test;

class ShareTest {

    @Test
    void shareIsImportedByItsLinkAndPasswordAndAFolderOfItIsSaved() throws Exception {
        TestServer.signIn();
        Store store = TestServer.get().store();
        String drive = store.account().resource_drive_id;
        Store.Node folder = store.addFolder(drive, "root", "分享源", "auto_rename");
        Store.Node a = store.addFile(drive, folder.file_id, "a.txt", "aaa".getBytes());
        store.addFile(drive, folder.file_id, "b.txt", "bbbb".getBytes());

        // Shares the folder with password ab12 and an expiry seven days ahead, written as RFC 3339
        // text.
        String url = BaseViewModel.aliWebApi.share(drive, List.of(folder.file_id), "源", "ab12",
                StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(), 7))).getString("share_url");
        // the id as the import dialog takes it from the link
        String shareId = url.substring(url.indexOf(".com/s/") + ".com/s/".length());

        // Share info is readable by id alone, without the password.
        assertEquals("源", BaseViewModel.aliWebApi.getShareInfo(shareId).getString("share_name"));
        // A wrong password throws BusinessException instead of giving a token.
        assertThrows(BusinessException.class, () -> BaseViewModel.aliWebApi.getShareToken(shareId, "zzzz"));
        String token = BaseViewModel.aliWebApi.getShareToken(shareId, "ab12").getString("share_token");
        // The "root" parent lists the share's top level, which holds the shared folder.
        JSONObject top = BaseViewModel.aliWebApi.shareFileList(token, shareId, "root", "", 100, 14400, "name", "ASC");
        FileItem shared = BaseViewModel.initFileItem(top.getJSONArray("items").getJSONObject(0));
        assertEquals("分享源", shared.getName());
        JSONObject inside = BaseViewModel.aliWebApi.shareFileList(token, shareId, shared.getFile_id(), "", 100, 14400, "name", "ASC");
        // Listing inside the shared folder with the same token shows both files.
        assertEquals(2, inside.getJSONArray("items").size());

        Store.Node dest = store.addFolder(drive, "root", "导入", "auto_rename");
        MyCheckBoxTreeItem<FileItem> item = new MyCheckBoxTreeItem<>(shared);
        item.setSelected(true);
        // The saved selection is a set of checked tree items, the same form the import dialog
        // builds. The LinkedHashSet keeps the insertion order.
        LinkedHashSet<MyCheckBoxTreeItem<FileItem>> items = new LinkedHashSet<>(List.of(item));
        AliWebApiUtils.saveShareFiles(shareId, token, new FileItem(drive, dest.file_id, "导入", "root", "folder"), items, 2);

        Store.Node copy = store.children(drive, dest.file_id).get(0);
        assertEquals("分享源", copy.name);
        // The saved copy records which share it came from.
        assertEquals(shareId, copy.share_id);
        List<Store.Node> files = store.children(drive, copy.file_id);
        assertEquals(List.of("a.txt", "b.txt"), files.stream().map(n -> n.name).sorted().toList());
        // One file has a.txt's content hash but a different file id, so it is a new file and not
        // the original moved.
        assertTrue(files.stream().anyMatch(n -> n.content_hash.equals(a.content_hash) && !n.file_id.equals(a.file_id)));
        assertTrue(BaseViewModel.aliWebApi.recentSaveFileFromShare("", 100).getJSONArray("items").stream()
                .anyMatch(o -> ((JSONObject) o).getString("file_id").equals(copy.file_id)));
        // The save also shows up in the recent-copy list under this share's id.
        assertTrue(BaseViewModel.aliWebApi.recentCopyList("", 100, "gmt_created DESC").getJSONArray("items").stream()
                .anyMatch(o -> ((JSONObject) o).getString("share_id").equals(shareId)));
    }

    @Test
    void canceledShareLeavesTheListAndCannotBeOpened() throws Exception {
        ShareLink link = shareOf("取消我", "", "");
        AliWebApiUtils.cancelShares(List.of(link));
        assertFalse(myShares().stream().anyMatch(s -> s.getShare_id().equals(link.getShare_id())));
        // Once cancelled, the share cannot be opened, and asking for a token throws.
        assertThrows(BusinessException.class, () -> BaseViewModel.aliWebApi.getShareToken(link.getShare_id(), ""));
    }

    @Test
    void batchEditSetsPasswordAndExpiryOfEveryShare() throws Exception {
        List<ShareLink> links = List.of(shareOf("批量一", "", ""), shareOf("批量二", "", ""));
        String expiration = StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(), 30));
        for (ShareLink link : links) {
            link.setShare_pwd("k9k9");
            link.setExpiration(expiration);
        }
        AliWebApiUtils.updateShares(links);
        for (ShareLink link : links) {
            ShareLink listed = myShares().stream().filter(s -> s.getShare_id().equals(link.getShare_id())).findFirst().orElseThrow();
            assertEquals("k9k9", listed.getShare_pwd());
            // The two times are parsed differently, local and UTC, and compared in whole seconds
            // so the format of the returned expiration does not matter.
            assertEquals(DateUtil.parse(expiration).getTime() / 1000, DateUtil.parseUTC(listed.getExpiration()).getTime() / 1000);
            // After the edit, an empty password is rejected and only k9k9 opens the share.
            assertThrows(BusinessException.class, () -> BaseViewModel.aliWebApi.getShareToken(link.getShare_id(), ""));
            assertFalse(BaseViewModel.aliWebApi.getShareToken(link.getShare_id(), "k9k9").getString("share_token").isEmpty());
        }
    }

    @Test
    void editingOnlyTheCodeKeepsTheExpiry() throws Exception {
        ShareLink link = shareOf("改码", "ab12", StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(), 7)));
        ModalPanes.showing();
        EditShareDialog dialog = onFx(() -> {
            EditShareDialog d = new EditShareDialog(BaseViewModel.modalPane, link);
            d.show();
            return d;
        });
        // The short sleep gives the dialog's skin time to build its buttons before they are looked
        // up.
        Thread.sleep(300);
        // 清除 clears only the extraction code; the expiry field is left as it was.
        click(button(dialog, "清除"));
        click(button(dialog, "保存修改"));
        // Saving runs in the background, so the test polls until the listed share shows an empty
        // password.
        ShareLink listed = TestServer.waitFor(() -> myShares().stream()
                .filter(s -> s.getShare_id().equals(link.getShare_id()) && s.getShare_pwd().isEmpty()).findFirst().orElse(null));
        // The expiry is unchanged after the code was removed.
        assertEquals(link.getExpiration(), listed.getExpiration());
    }

    private static ShareLink shareOf(String name, String pwd, String expiration) throws Exception {
        TestServer.signIn();
        Store store = TestServer.get().store();
        String drive = store.account().resource_drive_id;
        Store.Node file = store.addFile(drive, "root", name + ".txt", name.getBytes());
        String url = BaseViewModel.aliWebApi.share(drive, List.of(file.file_id), name, pwd, expiration).getString("share_url");
        // The share is found by its URL among the account's shares; orElseThrow fails the test if
        // it is missing.
        return myShares().stream().filter(s -> s.getShare_url().equals(url)).findFirst().orElseThrow();
    }

    /** The list of the share screen's "my shares" tab. */
    private static List<ShareLink> myShares() {
        FileItem item = new FileItem();
        // The "first" marker starts the listing at the first page.
        item.setNext_marker("first");
        // The items array is converted through its JSON text into ShareLink objects.
        return JSONObject.parseArray(AliWebApiUtils.shareList(item, 100, "created_at DESC").getJSONArray("items").toJSONString(), ShareLink.class);
    }
}
