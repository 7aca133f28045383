/*
 * Gives every scene of the app the same stylesheets and lets it follow OS theme switches at run
 * time. initTheme picks the starting sheet from Constants.getTheme() and the optional font sheet
 * from a stored setting. On each OS theme change it rereads the default_theme setting and, only
 * for the follow-system value, calls changeTheme. changeTheme swaps the dark and light sheets on
 * the FX thread and passes the same flag to TooltipUtil, so tooltips change together with the
 * scene.
 */
package com.gardatra.view;

import com.jthemedetecor.OsThemeDetector;
import com.gardatra.utils.DatabaseHelper;
import com.gardatra.utils.Constants;
import com.torrono.xJavaFxTool.utils.TooltipUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.paint.Paint;
import javafx.stage.Window;

/**
 * Every constructor ends in initTheme, so each instance gets the font and theme sheets, an OS
 * theme listener, and an entry in existScenes; the last two while its window is open.
 */
public class CustomScene extends Scene {
    /**
     * Static and shared by all instances; a scene enters it in initTheme, before any window shows
     * it, and the showing listener below keeps it in or takes it out afterwards.
     */
    public static List<CustomScene> existScenes = new ArrayList<>();
    public CustomScene(Parent parent) {
        super(parent);
        initTheme();
    }

    public CustomScene(Parent parent, double width, double height) {
        super(parent, width, height);
        initTheme();
    }

    public CustomScene(Parent parent, Paint fill) {
        super(parent, fill);
        initTheme();
    }

    public CustomScene(Parent parent, double width, double height, Paint fill) {
        super(parent, width, height, fill);
        initTheme();
    }

    public CustomScene(Parent parent, double width, double height, boolean depthBuffer) {
        super(parent, width, height, depthBuffer);
        initTheme();
    }

    public CustomScene(Parent parent, double width, double height, boolean depthBuffer, SceneAntialiasing antiAliasing) {
        super(parent, width, height, depthBuffer, antiAliasing);
        initTheme();
    }

    /**
     * Both theme sheets are removed before one is added, so repeated calls leave exactly one of
     * them; removing a sheet that is absent does nothing. The font sheet is never touched here.
     * The work is posted with runLater, so the OS listener can call this from a thread other than
     * the FX thread.
     */
    public void changeTheme(boolean isDark) {
        Platform.runLater(() -> {
            getStylesheets().remove(getClass().getResource("/css/app-dark.css").toExternalForm());
            getStylesheets().remove(getClass().getResource("/css/app-light.css").toExternalForm());
            if (isDark) {
                getStylesheets().add(getClass().getResource("/css/app-dark.css").toExternalForm());
            } else {
                getStylesheets().add(getClass().getResource("/css/app-light.css").toExternalForm());
            }
            // 修改ToolTip
            TooltipUtil.changeTheme(isDark);
        });
    }

    public void initTheme() {
        // A missing use_app_font setting counts as "true", so the font sheet is added unless the
        // stored value is something other than true, in any letter case.
        if("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("use_app_font","true"))){
            getStylesheets().add(getClass().getResource("/css/app-fonts.css").toExternalForm());
        }
        // The sheet path comes from the theme name, e.g. "dark" gives /css/app-dark.css;
        // getResource returns null for a name with no such file, and toExternalForm then throws.
        getStylesheets().add(getClass().getResource("/css/app-" + Constants.getTheme() + ".css").toExternalForm());

        OsThemeDetector detector = OsThemeDetector.getDetector();
        // default_theme is read on every change rather than once here, so a setting changed while
        // the app runs applies at the next OS switch.
        Consumer<Boolean> themeListener = isDark -> {//监听系统主题变更
            String default_theme = DatabaseHelper.getInstance().getSetting("default_theme","亮色");//获取默认主题
            if("跟随系统".equals(default_theme)){//如果选择以系统默认为主就改变主题
                changeTheme(isDark);
            }
        };
        detector.registerListener(themeListener);
        existScenes.add(this);
        // Once its window is closed the scene lets go of the listener and the list, and takes
        // them back when a window shows it again.
        windowProperty().flatMap(Window::showingProperty).addListener((observable, wasShowing, showing) -> {
            // showing is null while the scene has no window, and null also takes the removal
            // branch.
            if (Boolean.TRUE.equals(showing)) {
                detector.registerListener(themeListener);
                // The constructor has already added this scene, so the contains check keeps it to
                // one entry on the first and on later shows.
                if (!existScenes.contains(this)) {
                    existScenes.add(this);
                }
            } else {
                detector.removeListener(themeListener);
                existScenes.remove(this);
            }
        });
    }
}
