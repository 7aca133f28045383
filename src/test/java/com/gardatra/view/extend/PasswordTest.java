/*
 * Goes through the per-user safe password, stored under safe_pwd, with three dialogs.
 * SetPasswordDialog stores the password only when both fields match. CheckPwdDialog reports
 * success through isPwd_checked and hands the entered password to its callback. The 取消安全密码 button
 * on SetTable opens a CheckPwdDialog that clears the password once the right one is given.
 */
package com.gardatra.view.extend;

import static com.gardatra.ModalPanes.button;
import static com.gardatra.ModalPanes.click;
import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.controls.PasswordTextField;

import com.gardatra.ModalPanes;
import com.gardatra.TestServer;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.set.SetTable;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class PasswordTest {

    /**
     * Collects the dialog's PasswordTextField nodes in lookup order, so index 0 is the first
     * field. It then replaces the whole text of the chosen field on the FX thread.
     */
    static void type(Parent dialog, int index, String text) throws Exception {
        onFx(() -> {
            List<Node> fields = dialog.lookupAll(".text-field").stream().filter(n -> n instanceof PasswordTextField).toList();
            PasswordTextField field = (PasswordTextField) fields.get(index);
            field.replaceText(0, field.getLength(), text);
            return null;
        });
    }

    @Test
    void thePasswordIsSetCheckedAndCancelled() throws Exception {
        String uid = TestServer.signIn().getUser_id();
        ModalPanes.showing();
        // An empty password at the start keeps a value left by another test from affecting the set
        // dialog.
        BaseViewModel.putSetting(uid, "safe_pwd", "");

        SetPasswordDialog set = onFx(() -> {
            SetPasswordDialog d = new SetPasswordDialog(BaseViewModel.modalPane, "设置安全密码", "", false);
            d.show();
            return d;
        });
        // The pause lets the dialog finish showing before its fields are typed into.
        Thread.sleep(300);
        type(set, 0, "pw-1");
        type(set, 1, "pw-2");
        click(button(set, "确定"));
        // The two fields differ, so nothing is stored and the setting keeps its empty value.
        assertEquals("", BaseViewModel.getSetting(uid, "safe_pwd", ""));
        // Only the second field is retyped, and the first still holds pw-1, so the two now match.
        type(set, 1, "pw-1");
        click(button(set, "确定"));
        assertEquals("pw-1", BaseViewModel.getSetting(uid, "safe_pwd", ""));

        AtomicReference<Object> confirmed = new AtomicReference<>();
        CheckPwdDialog check = onFx(() -> {
            CheckPwdDialog d = new CheckPwdDialog(BaseViewModel.modalPane, "安全密码确认", "", "安全密码");
            // The callback stays null until the right password is confirmed, which lets the test
            // tell a rejected attempt from an accepted one.
            d.setDialogCallback(confirmed::set);
            d.show();
            return d;
        });
        Thread.sleep(300);
        type(check, 0, "wrong");
        click(button(check, "确定"));
        assertFalse(check.isPwd_checked());
        assertNull(confirmed.get());
        type(check, 0, "pw-1");
        click(button(check, "确定"));
        assertTrue(check.isPwd_checked());
        assertEquals("pw-1", confirmed.get());

        // 取消安全密码 on the settings screen asks for the password first
        SetTable settings = onFx(() -> {
            SetTable t = new SetTable();
            Stage stage = new Stage();
            stage.setScene(new Scene(t, 900, 700));
            stage.show();
            return t;
        });
        onFx(() -> {
            button(settings, "取消安全密码").fire();
            return null;
        });
        // waitFor polls until a CheckPwdDialog other than the earlier check dialog fills
        // modalPane.
        CheckPwdDialog cancel = TestServer.waitFor(() -> onFx(() ->
                BaseViewModel.modalPane.getContent() instanceof CheckPwdDialog d && d != check ? d : null));
        Thread.sleep(300);
        type(cancel, 0, "wrong");
        click(button(cancel, "确定"));
        // A wrong password leaves the stored password in place.
        assertEquals("pw-1", BaseViewModel.getSetting(uid, "safe_pwd", ""));
        type(cancel, 0, "pw-1");
        click(button(cancel, "确定"));
        // The default is x, so an empty result shows that the key holds an empty string rather
        // than being absent.
        assertEquals("", BaseViewModel.getSetting(uid, "safe_pwd", "x"));
        onFx(() -> {
            settings.getScene().getWindow().hide();
            return null;
        });
    }
}
