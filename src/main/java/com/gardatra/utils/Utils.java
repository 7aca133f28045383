/*
 * Static helpers for the desktop UI: an update check that signs the current user record and
 * reports the server's answer through dialogs or the message center, stacked icon building, alert
 * building, clipboard access and a stream de-duplication filter. The clipboard methods share one
 * lazily fetched system clipboard and one reused content object, so each write replaces what was
 * there before.
 */
package com.gardatra.utils;

import atlantafx.base.theme.Styles;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ruoyi.common.utils.sm.SM2Util;
import com.gardatra.AppStore;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.MsgDialog;
import com.gardatra.view.extend.UpdateDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.javafx.StackedFontIcon;

public class Utils {
    private static Clipboard SYSTEM_CLIPBOARD = null;
    private static final ClipboardContent CLIPBOARD_CONTENT = new ClipboardContent();

    /**
     * showMsg marks a user-started check. It decides whether result dialogs appear on modalPane,
     * and whether a forced update goes to the update view instead of a dialog.
     */
    public static void checkUpdate(boolean showMsg){
        try {
            String msg="已经是最新版本";
            // Without a user record or user id, no request is made, and a user-started check just
            // shows the default up-to-date text.
            if(null==BaseViewModel.userRecord||StringUtils.isEmpty(BaseViewModel.userRecord.getUser_id())){
                if(showMsg) {
                    String finalMsg = msg;
                    javafx.application.Platform.runLater(() -> {
                        new MsgDialog(BaseViewModel.modalPane, "版本检测", finalMsg).show();
                    });
                }
                return;
            }
            // The whole user record, serialized to JSON and encrypted with the fixed SM2 public
            // key, is sent as the request signature.
            String sign= SM2Util.encrypt("046BBE535F28BBDC4A3306AE15466C930CAD15644CF5F14BB7AC13C2FBC824144ACA7AEB7515E2E2F8AE6AA8DB0FFBB25AD0260ACA18E2DEFD7F93B5C0C38636E6", JSON.toJSONString(BaseViewModel.userRecord));
            try {
                JSONObject jsonObject=BaseViewModel.gardatraApi.checkUpdate(sign,"3","1", AppStore.versionName);

                // config_value holds the version, optionally followed by a space and a force flag:
                // "2.0.1 y" gives version 2.0.1 and forceUpdate "y", while "2.0.1" alone falls
                // back to "n".
                String version_str= jsonObject.getString("config_value").trim();
                String[] infos=version_str.split(" ");
                String forceUpdate;
                if(infos.length>=2){
                    forceUpdate= infos[1].trim();
                }else{
                    forceUpdate="n";
                }
                String version=infos[0].trim();
                // Only a version above the built-in 1.4.2, compared part by part, counts as new;
                // an older answer is no update.
                if(StrUtil.compareVersion(version, AppStore.versionName) > 0){

                    // A newer version is published on the message center whatever showMsg is, so
                    // listeners learn of it even in a background check.
                    msg = "发现新版本：v" + version;
                    BaseViewModel.MsgCenter.publish("newVersionFound", "新版v"+version);
                    String remark=jsonObject.getString("remark");
                    Platform.runLater(() -> {
                        // A forced update found by a background check goes to the update view with
                        // the whole server reply; every other case opens an UpdateDialog showing
                        // the remark.
                        if("y".equalsIgnoreCase(forceUpdate)&&!showMsg){
                           BaseViewModel.MsgCenter.publish("showUpdateView",jsonObject);
                        }else{
                            Platform.runLater(() -> {
                                // a background check shows it above the lock dialog, not in its place
                                new UpdateDialog(showMsg ? BaseViewModel.modalPane : BaseViewModel.modalPaneTop, "发现新版本：v" + version, remark).show();
                            });
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
                // A request or parsing failure replaces the default text with the failure text.
                // This includes a missing config_value, whose null makes trim throw.
                msg = "版本检测失败";
            }
            // This runs after the request. msg is the new-version text if one was found, and a
            // failure text if the request failed.
            if(showMsg) {
                String finalMsg = msg;
                Platform.runLater(() -> {
                    new MsgDialog(BaseViewModel.modalPane, "版本检测", finalMsg).show();
                });
            }
        }catch (Exception e){
        }
    }

    /**
     * 用于混合两种图标，构建一个组合图标
     * @param inIcon 内部图标
     * @param inSize 内部图标大小
     * @param outIcon 外部图标
     * @param outSize 外部图标大小
     * @return 组合图标
     */
    public static StackedFontIcon mixIcon(Ikon inIcon, int inSize, Ikon outIcon, int outSize){
        FontIcon outerIcon1 = new FontIcon(outIcon);
        outerIcon1.getStyleClass().add("outer-icon");

        FontIcon innerIcon1 = new FontIcon(inIcon);
        innerIcon1.getStyleClass().add("inner-icon");

        StackedFontIcon stackIcon1 = new StackedFontIcon();
        stackIcon1.getChildren().addAll(outerIcon1, innerIcon1);
        // The sizes go into a stylesheet attached only to this stack through a data URI.
        // mixIcon(a, 12, b, 24) draws b at 24px with a at 12px on top, because the later child
        // paints over the earlier one.
        String css =
                ".stacked-ikonli-font-icon > .outer-icon {   -fx-icon-size: " + outSize + "px; } "
               +".stacked-ikonli-font-icon > .inner-icon {   -fx-icon-size: " + inSize + "px; }";
        stackIcon1.getStylesheets().add(Styles.toDataURI(css));
        return stackIcon1;
    }

    /**
     * Returns the alert unshown, so the caller chooses show or showAndWait; info differs only in
     * the alert type.
     */
    public static Alert error(String windowTitle, String header, String description){
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(windowTitle);
        alert.setHeaderText(header);
        alert.setContentText(description);
        return alert;
    }

    public static Alert info(String windowTitle, String header, String description){
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(windowTitle);
        alert.setHeaderText(header);
        alert.setContentText(description);
        return alert;
    }

    public static String getClipboardString() {
        if(SYSTEM_CLIPBOARD == null) {
            SYSTEM_CLIPBOARD = Clipboard.getSystemClipboard();
        }
        return SYSTEM_CLIPBOARD.getString();
    }

    public static void setClipboardString(String val) {
        if(SYSTEM_CLIPBOARD == null) {
            SYSTEM_CLIPBOARD = Clipboard.getSystemClipboard();
        }
        // Clearing the shared content first drops any earlier image, so only the new string is
        // placed.
        CLIPBOARD_CONTENT.clear();
        CLIPBOARD_CONTENT.putString(val);
        SYSTEM_CLIPBOARD.setContent(CLIPBOARD_CONTENT);
    }

    public static void setClipboardSnapshotImage(Node node) {
        if(SYSTEM_CLIPBOARD == null) {
            SYSTEM_CLIPBOARD = Clipboard.getSystemClipboard();
        }
        SnapshotParameters snapshotParameters = new SnapshotParameters();
        // A transparent fill replaces the default white background. Passing null makes snapshot
        // allocate a new image.
        snapshotParameters.setFill(Color.TRANSPARENT);
        CLIPBOARD_CONTENT.clear();
        CLIPBOARD_CONTENT.putImage(node.snapshot(snapshotParameters, null));
        SYSTEM_CLIPBOARD.setContent(CLIPBOARD_CONTENT);
    }

    /**
     * Each call makes a predicate with its own seen-key map: keys a, b, a give true, true, false.
     * A null key makes ConcurrentHashMap throw NullPointerException.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }
}
