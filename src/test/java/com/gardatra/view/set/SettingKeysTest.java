/*
 * Checks that the settings screen and the lock button write under the keys that are read
 * elsewhere. The first test flips two global switches on SetTable and compares the global values
 * before and after, then restores them. The second loads MainView and presses its unlock-icon
 * button. That stores the per-user app_locked flag and opens an UnlockDialog, which clears the
 * flag once the safe password is entered.
 */
package com.gardatra.view.set;

import static com.gardatra.ModalPanes.button;
import static com.gardatra.ModalPanes.click;
import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import atlantafx.base.controls.PasswordTextField;
import atlantafx.base.controls.Tile;
import atlantafx.base.controls.ToggleSwitch;

import com.gardatra.AppUI;
import com.gardatra.ModalPanes;
import com.gardatra.TestServer;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.UnlockDialog;
import com.gardatra.view.main.MainView;

import de.saxsys.mvvmfx.FluentViewLoader;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/** Settings are written under the key (and per user or not) that the code reading them uses. */
class SettingKeysTest {

    /**
     * Finds the first Tile with the given title and returns its action as a ToggleSwitch. It
     * throws if no tile has that title.
     */
    static ToggleSwitch toggle(Parent settings, String title) {
        Tile tile = (Tile) settings.lookupAll(".tile").stream().filter(n -> n instanceof Tile t && title.equals(t.getTitle())).findFirst().orElseThrow();
        return (ToggleSwitch) tile.getAction();
    }

    @Test
    void settingsSwitchesWriteWhatAppAndMainViewRead() throws Exception {
        TestServer.signIn();
        SetTable settings = onFx(() -> {
            SetTable t = new SetTable();
            Stage stage = new Stage();
            stage.setScene(new Scene(t, 900, 700));
            stage.show();
            return t;
        });
        // The current values are read first so the finally block can put them back.
        String multi = BaseViewModel.getSetting("allow_multi_window", "false");
        String closeToMin = BaseViewModel.getSetting("close_to_min", "false");
        try {
            onFx(() -> {
                toggle(settings, "是否允许开启多个蜗牛云盘程序").fire();
                toggle(settings, "点击主窗口关闭按钮最小化").fire();
                return null;
            });
            // App.main and MainView's close button read these global keys
            assertEquals("" + !Boolean.parseBoolean(multi), BaseViewModel.getSetting("allow_multi_window", "false"));
            assertEquals("" + !Boolean.parseBoolean(closeToMin), BaseViewModel.getSetting("close_to_min", "false"));
        } finally {
            BaseViewModel.putSetting("allow_multi_window", multi);
            BaseViewModel.putSetting("close_to_min", closeToMin);
            onFx(() -> {
                settings.getScene().getWindow().hide();
                return null;
            });
        }
    }

    @Test
    void theLockIsKeptForTheUserThatMainViewReadsAtStart() throws Exception {
        String uid = TestServer.signIn().getUser_id();
        // AppUI is started only when no earlier test has set appStage, because MainView is loaded
        // into the running application.
        if (BaseViewModel.appStage == null) {
            onFx(() -> {
                new AppUI().start(new Stage());
                return null;
            });
        }
        ModalPanes.showing();
        // A safe password is needed for the unlock dialog to check against, and an empty
        // app_locked starts the view unlocked.
        BaseViewModel.putSetting(uid, "safe_pwd", "lock-pw");
        BaseViewModel.putSetting(uid, "app_locked", "");
        try {
            Parent main = onFx(() -> FluentViewLoader.fxmlView(MainView.class).load().getView());
            // The lock button is the child of #rightBox whose icon is Feather.UNLOCK.
            Button lock = onFx(() -> ((HBox) main.lookup("#rightBox")).getChildren().stream()
                    .filter(n -> n instanceof Button b && b.getGraphic() instanceof FontIcon i && i.getIconCode() == Feather.UNLOCK)
                    .map(Button.class::cast).findFirst().orElseThrow());
            click(lock);
            UnlockDialog unlock = TestServer.waitFor(() -> onFx(() -> BaseViewModel.modalPane.getContent() instanceof UnlockDialog d ? d : null));
            // The pause lets the dialog finish showing before its field is filled.
            Thread.sleep(300);
            // MainView.initListeners locks a new start when this per-user value is set
            assertEquals("true", BaseViewModel.getSetting(uid, "app_locked", ""));

            onFx(() -> {
                PasswordTextField field = (PasswordTextField) unlock.lookupAll(".text-field").stream().filter(n -> n instanceof PasswordTextField).findFirst().orElseThrow();
                field.replaceText(0, field.getLength(), "lock-pw");
                return null;
            });
            click(button(unlock, "解锁"));
            // The default is x, so the empty result shows the flag was written back as an empty
            // string.
            assertEquals("", BaseViewModel.getSetting(uid, "app_locked", "x"));
        } finally {
            // Both per-user values are reset so later tests start unlocked and without a password.
            BaseViewModel.putSetting(uid, "safe_pwd", "");
            BaseViewModel.putSetting(uid, "app_locked", "");
        }
    }
}
