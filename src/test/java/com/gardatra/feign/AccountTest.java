package com.gardatra.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.gardatra.TestServer;
import com.gardatra.entity.UserRecord;
import com.gardatra.view.BaseViewModel;

import org.junit.jupiter.api.Test;

class AccountTest {

    @Test
    void qrSignInSavesTheAccount() throws Exception {
        UserRecord user = TestServer.signIn();
        UserRecord saved = BaseViewModel.userRecordDao.queryForEq("user_id", user.getUser_id()).get(0);
        assertNotNull(saved.getOpen_access_token());
        assertNotNull(saved.getWeb_access_token());
        assertEquals(TestServer.get().store().account().resource_drive_id, saved.getDrive_id());
        assertEquals(user.getUser_id(), BaseViewModel.getSetting("login_user_id", ""));
    }

    @Test
    void expiredTokensAreRefreshedOn401() throws Exception {
        UserRecord user = TestServer.signIn();
        String open = user.getOpen_access_token();
        String web = user.getWeb_access_token();
        TestServer.get().expireAccessTokens();

        assertNotNull(BaseViewModel.aliOpenApi.getSpaceInfo().getJSONObject("personal_space_info"));
        assertNotNull(BaseViewModel.aliWebApi.getVipInfo().getJSONArray("vipList"));
        assertNotEquals(open, BaseViewModel.userRecord.getOpen_access_token());
        assertNotEquals(web, BaseViewModel.userRecord.getWeb_access_token());
    }

    @Test
    void switchingMakesTheChosenAccountTheSavedLogin() throws Exception {
        UserRecord cloud = TestServer.signIn();
        UserRecord pan = TestServer.signIn115();
        try {
            assertEquals(pan.getUser_id(), BaseViewModel.getSetting("login_user_id", ""));
            // what a click in the account list and Ctrl+N both call
            TokenUtils.switchUser(cloud);
            assertEquals(cloud.getUser_id(), BaseViewModel.getSetting("login_user_id", ""));
            assertEquals(1, BaseViewModel.userRecordDao.queryForEq("status", 1).size());
            assertEquals(cloud.getUser_id(), BaseViewModel.userRecordDao.queryForEq("status", 1).get(0).getUser_id());
        } finally {
            TestServer.leave115();
        }
    }
}
