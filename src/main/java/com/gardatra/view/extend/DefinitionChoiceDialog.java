/*
 * Shows one toggle pill per definition, in map order, and pre-selects one. On OK it closes and
 * passes the selected definition name to the callback. Definitions with an empty address stay
 * visible but disabled.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 播放前选择清晰度。确定后回调收到所选清晰度名称（如"超清"）。
 */
public final class DefinitionChoiceDialog extends ModalDialog {

    /**
     * The insertion order of this map sets the order of the pills.
     */
    private final LinkedHashMap<String, String> definitionMap;
    private ToggleGroup toggleGroup;

    /**
     * @param definitionMap 清晰度名称到播放地址，地址为空的清晰度不可选
     */
    public DefinitionChoiceDialog(ModalPane modalPane, String title, String description, LinkedHashMap<String, String> definitionMap) {
        super(modalPane);
        this.definitionMap = definitionMap;
        setId("input-dialog");
        header.setTitle(title);
        header.setDescription(description);
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
        content.setPadding(new Insets(20));
        setMoveNode();
    }

    protected HBox createFooter() {
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        // Cancel closes without calling the callback.
        closeBtn.setOnMouseClicked(e -> close());

        Button okBtn = new Button("播放");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e -> {
            close();
            if (null != dialogCallback) {
                // The name comes from the toggle's user data. With no selection, for example a
                // null map or every address empty, the callback gets an empty string.
                dialogCallback.onOk(null == toggleGroup.getSelectedToggle() ? "" : (String) toggleGroup.getSelectedToggle().getUserData());
            }
        });

        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    private HBox createContent() {
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(new Label("清晰度："));
        toggleGroup = new ToggleGroup();
        // 不允许取消选中
        toggleGroup.selectedToggleProperty().addListener((ob, ov, nv) -> {
            // Clicking the selected pill again would clear it; selecting the old one again keeps
            // exactly one choice.
            if (nv == null && ov != null) {
                toggleGroup.selectToggle(ov);
            }
        });
        HBox pills = new HBox();
        // The default name comes from settings, with a built-in fallback when it is unset.
        String default_definition = BaseViewModel.getSetting("default_definition", "超清");
        if (null != definitionMap) {
            for (Map.Entry<String, String> entry : definitionMap.entrySet()) {
                ToggleButton btn = new ToggleButton(entry.getKey());
                btn.setUserData(entry.getKey());
                btn.setToggleGroup(toggleGroup);
                btn.setDisable(StringUtils.isEmpty(entry.getValue()));
                btn.getStyleClass().add("center-pill");
                pills.getChildren().add(btn);
                // The first enabled pill is selected, then an enabled pill whose name matches the
                // default (ignoring case) replaces it. For example, enabled A then B with default
                // B ends with B selected; if the default is disabled, the first enabled pill stays
                // selected.
                if (!btn.isDisable() && (entry.getKey().equalsIgnoreCase(default_definition) || null == toggleGroup.getSelectedToggle())) {
                    btn.setSelected(true);
                }
            }
        }
        if (!pills.getChildren().isEmpty()) {
            // setAll swaps the center-pill style for the end shapes. With a single pill the second
            // call wins, leaving it with only right-pill.
            pills.getChildren().get(0).getStyleClass().setAll("toggle-button", "left-pill");
            pills.getChildren().get(pills.getChildren().size() - 1).getStyleClass().setAll("toggle-button", "right-pill");
        }
        box.getChildren().add(pills);
        return box;
    }
}
