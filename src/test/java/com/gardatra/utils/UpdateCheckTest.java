/*
 * Runs Utils.checkUpdate against the latest_version setting of the shared local server and watches
 * both the modal panes and the newVersionFound message. With 1.4.1 the check shows a MsgDialog and
 * publishes nothing. With 1.4.3 it shows an UpdateDialog in modalPane and publishes the version
 * once. With the false argument the UpdateDialog goes to modalPaneTop instead.
 */
package com.gardatra.utils;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardatra.ModalPanes;
import com.gardatra.TestServer;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.MsgDialog;
import com.gardatra.view.extend.UpdateDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

import org.junit.jupiter.api.Test;

class UpdateCheckTest {

    @Test
    void onlyANewerVersionFromTheBackendIsOffered() throws Exception {
        TestServer.signIn();
        LocalServer server = TestServer.get();
        ModalPanes.showing();
        List<String> found = new CopyOnWriteArrayList<>();
        // The list is safe to share between threads, because the message callback and the
        // assertions need not run on the same thread.
        BaseViewModel.MsgCenter.subscribe("newVersionFound", (key, payload) -> found.add((String) payload[0]));
        try {
            server.setting("latest_version", "1.4.1");
            Utils.checkUpdate(true);
            // The ternary returns null rather than false, so waitFor goes on polling until the
            // dialog is shown.
            TestServer.waitFor(() -> onFx(() -> BaseViewModel.modalPane.getContent() instanceof MsgDialog ? true : null));
            // The pause gives a late newVersionFound message time to arrive before the assertion
            // that none was sent.
            Thread.sleep(300);
            assertTrue(found.isEmpty());
            assertTrue(onFx(() -> BaseViewModel.modalPane.getContent() instanceof MsgDialog));

            server.setting("latest_version", "1.4.3");
            Utils.checkUpdate(true);
            TestServer.waitFor(() -> onFx(() -> BaseViewModel.modalPane.getContent() instanceof UpdateDialog ? true : null));
            // The payload's first element is the label built from 新版v and the version.
            assertEquals(List.of("新版v1.4.3"), found);

            // the check at sign-in shows it above whatever (a lock) holds the main pane
            Utils.checkUpdate(false);
            TestServer.waitFor(() -> onFx(() -> BaseViewModel.modalPaneTop.getContent() instanceof UpdateDialog ? true : null));
        } finally {
            // Clearing the setting keeps later tests on the shared server from being offered a
            // version.
            server.setting("latest_version", "");
            found.clear();
        }
    }
}
