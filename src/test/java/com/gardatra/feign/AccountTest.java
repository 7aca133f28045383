/*
 * Checks account handling through the program's shared state in BaseViewModel. Each test signs in
 * through TestServer, then reads back what was saved: the UserRecord rows in userRecordDao, the
 * login_user_id setting and the in-memory userRecord that the API clients use. Tests that add the
 * 115 account call TestServer.leave115 before they end, so that sign-in does not carry into later
 * tests.
 */
package com.gardatra.feign;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.gardatra.ModalPanes;
import com.gardatra.TestServer;
import com.gardatra.entity.UserRecord;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.login.LoginView;
import com.gardatra.view.login.LoginViewModel;

import de.saxsys.mvvmfx.FluentViewLoader;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class AccountTest {

    @Test
    void qrSignInSavesTheAccount() throws Exception {
        UserRecord user = TestServer.signIn();
        // queryForEq returns a list, and get(0) fails with an index error if the sign-in saved no
        // row for this user.
        UserRecord saved = BaseViewModel.userRecordDao.queryForEq("user_id", user.getUser_id()).get(0);
        assertNotNull(saved.getOpen_access_token());
        assertNotNull(saved.getWeb_access_token());
        // The saved drive id must be the resource drive of the server's account.
        assertEquals(TestServer.get().store().account().resource_drive_id, saved.getDrive_id());
        // The "" default makes an unset setting fail the comparison instead of matching by
        // accident.
        assertEquals(user.getUser_id(), BaseViewModel.getSetting("login_user_id", ""));
    }

    @Test
    void expiredTokensAreRefreshedOn401() throws Exception {
        UserRecord user = TestServer.signIn();
        String open = user.getOpen_access_token();
        String web = user.getWeb_access_token();
        // After this, the next call of each client gets a 401 and has to refresh its token before
        // the data comes back.
        TestServer.get().expireAccessTokens();

        // The open and web clients are both called because each holds its own token. Non-null data
        // means the retry after the refresh worked.
        assertNotNull(BaseViewModel.aliOpenApi.getSpaceInfo().getJSONObject("personal_space_info"));
        assertNotNull(BaseViewModel.aliWebApi.getVipInfo().getJSONArray("vipList"));
        // BaseViewModel.userRecord is the in-memory record, and the refresh must write the new
        // tokens into it.
        assertNotEquals(open, BaseViewModel.userRecord.getOpen_access_token());
        assertNotEquals(web, BaseViewModel.userRecord.getWeb_access_token());
    }

    @Test
    void switchingMakesTheChosenAccountTheSavedLogin() throws Exception {
        UserRecord cloud = TestServer.signIn();
        UserRecord pan = TestServer.signIn115();
        try {
            // The latest sign-in, here the 115 one, is the one saved as the login.
            assertEquals(pan.getUser_id(), BaseViewModel.getSetting("login_user_id", ""));
            // what a click in the account list and Ctrl+N both call
            TokenUtils.switchUser(cloud);
            assertEquals(cloud.getUser_id(), BaseViewModel.getSetting("login_user_id", ""));
            // Exactly one row may keep status 1, so switching has to clear the status on the other
            // row.
            assertEquals(1, BaseViewModel.userRecordDao.queryForEq("status", 1).size());
            assertEquals(cloud.getUser_id(), BaseViewModel.userRecordDao.queryForEq("status", 1).get(0).getUser_id());
        } finally {
            TestServer.leave115();
        }
    }

    @Test
    void switchingWhileTheServerIsUnreachableKeepsTheAccount() throws Exception {
        UserRecord cloud = TestServer.signIn();
        String api = System.getProperty("gardatra.api");
        int closedPort;
        // Port 0 makes the OS pick a free port. Once the socket closes, nothing listens there and
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("gardatra.api", "http://localhost:" + closedPort);
        try {
            TokenUtils.switchUser(cloud);
        } finally {
            System.setProperty("gardatra.api", api);
        }
        // A switch that fails on the network must still leave the account's row in place.
        assertFalse(BaseViewModel.userRecordDao.queryForEq("user_id", cloud.getUser_id()).isEmpty());
    }

    @Test
    void autoLoginKeepsTheOtherAccounts() throws Exception {
        UserRecord cloud = TestServer.signIn();
        UserRecord pan = TestServer.signIn115();
        // Leaving 115 keeps its saved row, and the last assertion relies on that.
        TestServer.leave115();
        // a second row of the saved login, so auto-login drops the older one
        UserRecord again = BaseViewModel.userRecordDao.queryForEq("user_id", cloud.getUser_id()).get(0);
        // With the id cleared, create inserts a second row for the same user under a new id.
        again.setId(null);
        BaseViewModel.userRecordDao.create(again);
        // the login view as the window shows it on start, which signs the saved account in
        ModalPanes.showing();
        LoginViewModel vm = onFx(() -> FluentViewLoader.fxmlView(LoginView.class).load().getViewModel());
        try {
            // and its handling of the sign-in has ended
            TestServer.waitFor(() -> vm.successProperty().get() && !onFx(vm.getCodeCommand()::isRunning) ? true : null);
        } finally {
            // Runs in finally so the view model's timer stops even if the wait fails.
            vm.stopTimer();
        }
        // Exactly one row of the signed-in account remains after auto-login.
        assertEquals(1, BaseViewModel.userRecordDao.queryForEq("user_id", cloud.getUser_id()).size());
        assertFalse(BaseViewModel.userRecordDao.queryForEq("user_id", pan.getUser_id()).isEmpty());
    }
}
