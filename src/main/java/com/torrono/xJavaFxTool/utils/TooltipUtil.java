/*
 * Lazily builds one shared toast notification service and offers static helpers that show fail,
 * warn, info and success toasts. Each show method calls init first, so the service, its
 * three-second default timeout and the toaster and window stylesheet lists are created on first
 * use and then reused. init also applies the light or dark theme from the configured theme name.
 * changeTheme works on the stored stylesheet lists, so it needs init to have run. close destroys
 * the service but leaves the field set, so init will not build a new one afterwards.
 */
package com.torrono.xJavaFxTool.utils;

import com.gardatra.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.util.Duration;

import org.pomo.toasterfx.ToastBarToasterService;
import org.pomo.toasterfx.ToasterFactory;
import org.pomo.toasterfx.component.SimpleListToastSupplier;
import org.pomo.toasterfx.controller.TableViewListToastController;
import org.pomo.toasterfx.model.ToastParameter;
import org.pomo.toasterfx.model.impl.ToastTypes;

public class TooltipUtil {

    private static ToastBarToasterService toasterService;
    private static Duration defaultDuration;
    private static ToastParameter toastParameter;
    private static ObservableList<String> toasterStylesheets;
    private static ObservableList<String> windowStylesheets;

    public static void init() {
        if (toasterService == null) {
            // 可更改参数
            defaultDuration = Duration.seconds(3);
            toastParameter = ToastParameter.builder().timeout(defaultDuration).build();
            toasterService = new ToastBarToasterService();
            toasterService.setDefaultToastParameter(toastParameter);
            toasterService.initialize();

            // toaster 主题
            toasterStylesheets = toasterService.getToasterFactory().getStylesheets();
            // The cast expects the multi-toast supplier to be a SimpleListToastSupplier; its
            // window stylesheet list is kept so the theme can be switched later.
            SimpleListToastSupplier multiToastSupplier = (SimpleListToastSupplier) toasterService.getMultiToastFactory().getMultiToastSupplier();
            windowStylesheets = multiToastSupplier.getWindowStylesheets();
            // Dark only when the configured name equals "dark", ignoring case; any other value,
            // null included, gives the light theme.
            changeTheme("dark".equalsIgnoreCase(Constants.getTheme()));
        }
    }

    /**
     * 切换主题
     *
     * @param isDark
     */
    public static void changeTheme(boolean isDark) {
        // Emptied first, so afterwards the window list holds either the dark table stylesheet
        // alone or nothing.
        windowStylesheets.clear();
        List<String> darkThemeStylesheets = new ArrayList<>(toasterService.getDarkThemeStylesheets());

        ToasterFactory toasterFactory = toasterService.getToasterFactory();
        toasterFactory.clear();

        if (isDark) {
            toasterStylesheets.addAll(darkThemeStylesheets);
            windowStylesheets.add(TableViewListToastController.DARK_THEME_STYLESHEETS);
        } else {
            toasterStylesheets.removeAll(darkThemeStylesheets);
            windowStylesheets.remove(TableViewListToastController.DARK_THEME_STYLESHEETS);
        }
    }

    public static void close() {
        if (toasterService != null) {
            toasterService.destroy();
        }
    }

    /**
     * The four helpers differ only in the ToastTypes value passed.
     */
    public static void fail(String title, String msg) {
        init();
        toasterService.bomb(title, msg, ToastTypes.FAIL);
    }

    public static void warn(String title, String msg){
        init();
        toasterService.bomb(title, msg, ToastTypes.WARN);
    }

    public static void info(String title, String msg) {
        init();
        toasterService.bomb(title, msg, ToastTypes.INFO);
    }

    public static void success(String title, String msg) {
        init();
        toasterService.bomb(title, msg, ToastTypes.SUCCESS);
    }
}
