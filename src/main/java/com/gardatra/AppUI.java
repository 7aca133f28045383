/*
 * Builds and shows the main window. The mvvmFX WindowView is wrapped in a transparent borderless
 * scene, and the stage is sized from saved settings clamped between a minimum and the screen size.
 * Later size and maximized changes are written back to settings. startApp then publishes the stage
 * and application through BaseViewModel statics, which App's single-instance handler uses. It also
 * installs key filters that cycle the signed-in account and refresh the tokens of the other
 * accounts.
 */
package com.gardatra;

import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.borderLessScene.borderless.BorderlessPane;
import com.gardatra.borderLessScene.borderless.BorderlessScene;
import com.gardatra.entity.UserRecord;
import com.gardatra.feign.TokenUtils;
import com.gardatra.theme.ThemeManager;
import com.gardatra.utils.JavaFxSystemUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.window.WindowView;
import com.gardatra.view.window.WindowViewModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AppUI extends Application {

    /**
     * Holds the pending delayed save of the window size. It is replaced on every layout change, so
     * only the last change in a burst is written.
     */
    private Timer saveLayoutTimer;

    public void startApp(Stage primaryStage) {
        // This handler covers the JavaFX application thread, on which start runs.
        Thread.currentThread().setUncaughtExceptionHandler(new DefaultExceptionHandler(primaryStage));
        BaseViewModel.GARDATRA_APP_ICON = new Image(getClass().getResourceAsStream("/images/gardatra.png"));

        ViewTuple<WindowView, WindowViewModel> viewTuple = FluentViewLoader.fxmlView(WindowView.class).load();
        Parent mainView = viewTuple.getView();

        // Each array holds the width at index 0 and the height at index 1, for the full screen,
        // the default window size and the minimum window size.
        double[] screenSize = JavaFxSystemUtils.getScreenSizeByScale(1, 1);
        double[] screenDefaultSize = JavaFxSystemUtils.getScreenSizeByScale(0.74, 0.8);
        double[] minSize = JavaFxSystemUtils.getScreenSizeByScale(0.4, 0.4);
        BorderlessScene scene = new BorderlessScene(primaryStage, StageStyle.TRANSPARENT, mainView, minSize[0], minSize[1]);

        BorderlessPane rootPane = (BorderlessPane) scene.getRoot();

        ThemeManager tm = ThemeManager.getInstance();
        tm.setScene(scene);

        scene.removeDefaultCSS();
        scene.setMoveControl(mainView);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(AppUI.class.getResource("/styles/index.css").toExternalForm());
        // Stores the maximized flag and removes the 15-pixel root padding while the window is
        // maximized. The padding is restored when the window is un-maximized.
        scene.maximizedProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("window_maximized", newValue.toString());
            if ((boolean) newValue)
                rootPane.setPadding(new Insets(0, 0, 0, 0));
            else
                rootPane.setPadding(new Insets(15, 15, 15, 15));
        });

        PseudoClass CUSTOM_THEME = PseudoClass.getPseudoClass("custom-theme");
        scene.getRoot().pseudoClassStateChanged(CUSTOM_THEME, true);

        primaryStage.setScene(scene);
        double width = screenDefaultSize[0];
        double height = screenDefaultSize[1];
        // Saved sizes replace the defaults only when save_win_status is true. A value that fails
        // to parse throws out of the block, so if the width parsed but the height did not, the
        // saved width is kept with the default height.
        if ("true".equalsIgnoreCase(BaseViewModel.getSetting("save_win_status", "true"))) {
            try {
                String window_width = BaseViewModel.getSetting("window_width", "");
                String window_height = BaseViewModel.getSetting("window_height", "");
                if (StringUtils.isNotEmpty(window_width)) {
                    width = Double.parseDouble(window_width);
                }
                if (StringUtils.isNotEmpty(window_height)) {
                    height = Double.parseDouble(window_height);
                }
            } catch (Exception ignored) {
            }
        }
        // Clamps each size to the range from minimum to screen. With a minimum width of 768 and a
        // screen width of 1920, a saved 3000 becomes 1920 and a saved 500 becomes 768.
        width = Math.max(width, minSize[0]);
        height = Math.max(height, minSize[1]);
        width = Math.min(width, screenSize[0]);
        height = Math.min(height, screenSize[1]);

        primaryStage.getIcons().add(BaseViewModel.GARDATRA_APP_ICON);

        primaryStage.setWidth(width);
        primaryStage.setHeight(height);
        // A side loses its padding when the size is within 30 of the screen. On a 1920-wide
        // screen, a width of 1900 is at least 1890, so widthPadding becomes 0.
        int widthPadding = 15;
        if (width >= screenSize[0] - 30) {
            widthPadding = 0;
        }
        int heightPadding = 15;
        if (height >= screenSize[1] - 30) {
            heightPadding = 0;
        }
        rootPane.setPadding(new Insets(heightPadding, widthPadding, heightPadding, widthPadding));

        // Make sure our app closes completely when we close the window
        primaryStage.setOnCloseRequest(event -> System.exit(0));

        // 实时监控主页面大小
        rootPane.layoutBoundsProperty().addListener((observable, oldBounds, newBounds) -> {
            try {
                // Cancelling ends the old timer's thread and drops its pending task. A new timer
                // then writes the size 200 ms after the latest change.
                if (null != saveLayoutTimer) {
                    saveLayoutTimer.cancel();
                    saveLayoutTimer.purge();
                    saveLayoutTimer = null;
                }
                saveLayoutTimer = new Timer();
                saveLayoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The setting is read again at write time, and a dimension below the
                        // minimum is not stored.
                        if ("true".equalsIgnoreCase(BaseViewModel.getSetting("save_win_status", "true"))) {
                            if (primaryStage.getWidth() >= minSize[0])
                                BaseViewModel.putSetting("window_width", "" + primaryStage.getWidth());
                            if (primaryStage.getHeight() >= minSize[1])
                                BaseViewModel.putSetting("window_height", "" + primaryStage.getHeight());
                        }
                    }
                }, 200);
            } catch (Exception ignored) {
            }
        });

        primaryStage.setTitle("蜗牛云盘");
        primaryStage.show();

        String window_maximized = BaseViewModel.getSetting("window_maximized", "false");
        if ("true".equalsIgnoreCase(window_maximized)) {
            scene.maximizeStage();
        }
        // These statics share the window with other code; App's single-instance handler brings
        // appStage to the front.
        BaseViewModel.application = this;
        BaseViewModel.app = this;
        BaseViewModel.appStage = primaryStage;

        try {
            // If the resource is absent, the stream is null and readAllBytes throws. The exception
            // is ignored, leaving DOC_PREVIEW as it was. The bytes are decoded with the platform
            // default charset.
            InputStream htmlIn = getClass().getResourceAsStream("/html/doc_preview.html");
            try (InputStream in = htmlIn) {
                BaseViewModel.DOC_PREVIEW = new String(htmlIn.readAllBytes());
            }
        } catch (Exception ignored) {
        }

        // Each shortcut is matched with both CONTROL and SHORTCUT, so Ctrl works everywhere and
        // the platform shortcut key works as well.
        KeyCodeCombination keyCheckUser = new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN);
        KeyCodeCombination keyCheckUser2 = new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN);

        KeyCodeCombination keyNextUser = new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN);
        KeyCodeCombination keyNextUser2 = new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN);
        // A filter sees key presses before any node in the scene does, and consuming the event
        // keeps a matched shortcut from reaching those nodes.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            //按键监听器
            if (keyNextUser.match(event) || keyNextUser2.match(event)) {
                //切换账号
                try {
                    // Records come newest id first, and the current user's position is advanced
                    // with wrap-around. With three records and the current one at index 2, pos
                    // goes to 3 and then wraps to 0. If the current user is not in the list, pos
                    // stays 0 and the second record is chosen.
                    QueryBuilder<UserRecord, Integer> statementBuilder = BaseViewModel.userRecordDao.queryBuilder();
                    statementBuilder.orderBy("id", false);
                    List<UserRecord> userRecords = BaseViewModel.userRecordDao.query(statementBuilder.prepare());
                    // With zero or one record, nothing switches and the event is returned
                    // unconsumed, so it still reaches the scene's nodes.
                    if (userRecords.size() <= 1) {
                        return;
                    }
                    int pos = 0;
                    for (int i = 0; i < userRecords.size(); i++) {
                        if (userRecords.get(i).getUser_id().equalsIgnoreCase(BaseViewModel.userRecord.getUser_id())) {
                            pos = i;
                            break;
                        }
                    }
                    pos++;
                    if (pos >= userRecords.size()) {
                        pos = 0;
                    }
                    TokenUtils.switchUser(userRecords.get(pos));
                } catch (Exception ignored) {
                }
                // The event is consumed even when switching threw, for example when there is no
                // current user.
                event.consume();
                return;
            }

            if (keyCheckUser.match(event) || keyCheckUser2.match(event)) {
                //快速刷新所有账号的授权
                try {
                    // Only records with a user_id are queried, on the JavaFX thread. The list is
                    // then handed to a background thread, so the key handler does not wait on
                    // token refreshes.
                    QueryBuilder<UserRecord, Integer> statementBuilder = BaseViewModel.userRecordDao.queryBuilder();
                    statementBuilder.where().isNotNull("user_id");
                    statementBuilder.orderBy("id", false);
                    List<UserRecord> userRecordList = BaseViewModel.userRecordDao.query(statementBuilder.prepare());
                    // The refresh runs off the JavaFX thread. Every account but the current one is
                    // refreshed, and one whose refresh was refused (not one the network failed) is
                    // deleted with a message posted on the JavaFX thread.
                    new Thread(() -> {
                        for (UserRecord userRecord : userRecordList) {
                            try {
                                if (BaseViewModel.userRecord != null && userRecord.getUser_id().equalsIgnoreCase(BaseViewModel.userRecord.getUser_id())) {
                                    continue;
                                }
                                if (!TokenUtils.refreshToken(userRecord, 3) && !TokenUtils.lastRefreshUnreachable()) {
                                    //刷新失败，删除旧授权
                                    BaseViewModel.userRecordDao.deleteById(userRecord.getId());
                                    // The delete runs on the background thread. Only the message
                                    // is posted to the JavaFX thread, with the record captured for
                                    // its display name.
                                    Platform.runLater(() -> {
                                        BaseViewModel.MsgCenter.publish("message",
                                                500, "用户《" + userRecord.getShowName() + "》授权信息已过期！");
                                    });
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }).start();
                } catch (Exception ignored) {
                }
                // The event is consumed at once, while the refresh keeps running in the
                // background.
                event.consume();
            }
        });
    }

    @Override
    public void start(Stage primaryStage) throws IOException {
        startApp(primaryStage);
    }

    public static void main(String[] args) {
        launch(args);
    }

}
