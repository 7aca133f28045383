/*
 * Builds a settings popup from four controls. Each has a listener that stores its value with
 * BaseViewModel.putSetting and applies it through the ThemeManager singleton. All listeners share
 * the updating flag: update() sets it while loading stored settings into the controls, so those
 * changes are not written back, and the theme listener sets it while resetting the accent choice.
 * The close button only runs the handler given to setExitHandler, so the owner decides how the
 * popup is hidden.
 */
package com.gardatra.view.main;

import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;

import com.gardatra.theme.AccentColor;
import com.gardatra.theme.SamplerTheme;
import com.gardatra.theme.ThemeManager;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * 标题栏调色板按钮弹出的快速设置：主题、强调色、字体和字号。每项修改立即生效并写入设置。
 */
public class QuickConfigMenu extends VBox {

    private static final String DEFAULT_FONT = "默认";
    private static final int DEFAULT_FONT_SIZE = 14;

    private final ComboBox<String> themeBox = new ComboBox<>();
    private final ToggleGroup accentGroup = new ToggleGroup();
    private final ComboBox<String> fontBox = new ComboBox<>();
    /**
     * Allows 10 to 20 inclusive and starts at 14.
     */
    private final Spinner<Integer> sizeSpinner = new Spinner<>(10, 20, DEFAULT_FONT_SIZE);
    /**
     * May stay null; the close button then does nothing.
     */
    private Runnable exitHandler;
    /** update() 同步控件时不写设置 */
    private boolean updating;

    public QuickConfigMenu() {
        super(10);
        setPadding(new Insets(10));
        setPrefWidth(280);
        ThemeManager tm = ThemeManager.getInstance();

        Label title = new Label("快速设置");
        title.getStyleClass().add(Styles.TITLE_4);
        Button closeBtn = new Button(null, new FontIcon(Feather.X));
        closeBtn.getStyleClass().addAll(Styles.BUTTON_ICON, Styles.FLAT);
        closeBtn.setOnAction(e -> {
            if (null != exitHandler) {
                exitHandler.run();
            }
        });
        HBox head = new HBox(title, new Spacer(), closeBtn);
        head.setAlignment(Pos.CENTER_LEFT);

        // 主题：序号即设置 theme_pos
        for (SamplerTheme theme : tm.getRepository().getAll()) {
            themeBox.getItems().add(theme.getName());
        }
        themeBox.setMaxWidth(Double.MAX_VALUE);
        themeBox.getSelectionModel().selectedIndexProperty().addListener((ob, ov, nv) -> {
            // Index -1 means the selection was cleared; nothing is stored or applied then.
            if (updating || nv.intValue() < 0) {
                return;
            }
            SamplerTheme theme = tm.getTheme(nv.intValue());
            BaseViewModel.putSetting("theme_pos", "" + nv.intValue());
            // 切换主题会清除强调色
            BaseViewModel.putSetting("accent_color", "");
            tm.setTheme(theme);
            // The reset to the theme-default toggle runs with updating set, so the accent listener
            // neither stores nor applies a color over the new theme; accent_color was already
            // emptied above.
            updating = true;
            // Toggle 0 is the null-color button, the first one added to accentBox.
            accentGroup.selectToggle(accentGroup.getToggles().get(0));
            updating = false;
            BaseViewModel.MsgCenter.publish("changeTheme", theme);
        });

        // 强调色：第一个为主题默认
        HBox accentBox = new HBox(5);
        accentBox.setAlignment(Pos.CENTER_LEFT);
        accentBox.getChildren().add(accentButton(null, "主题默认"));
        accentBox.getChildren().add(accentButton(AccentColor.primerPurple(), "紫色"));
        accentBox.getChildren().add(accentButton(AccentColor.primerCoral(), "珊瑚色"));
        accentBox.getChildren().add(accentButton(AccentColor.primerPink(), "粉色"));
        accentGroup.selectedToggleProperty().addListener((ob, ov, nv) -> {
            // A null selection, as from clicking the selected toggle again, is undone by
            // reselecting the previous toggle, so a deselect never leaves the group empty.
            if (nv == null) {
                accentGroup.selectToggle(ov);
                return;
            }
            if (updating) {
                return;
            }
            // The user data is the AccentColor given to accentButton: null for the theme default,
            // which is stored as an empty string, otherwise the enum name.
            AccentColor color = (AccentColor) nv.getUserData();
            BaseViewModel.putSetting("accent_color", null == color ? "" : color.name());
            tm.setAccentColor(color);
        });

        // 字体：显示中文名称
        fontBox.getItems().add(DEFAULT_FONT);
        // The default entry comes first, ahead of every installed family.
        fontBox.getItems().addAll(Font.getFamilies());
        fontBox.setMaxWidth(Double.MAX_VALUE);
        fontBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(String family) {
                // Only the display text is converted; fromString returns the text unchanged, and
                // the stored value stays the family name.
                return null == family ? "" : StringUtils.getFontName(family);
            }

            @Override
            public String fromString(String name) {
                return name;
            }
        });
        fontBox.valueProperty().addListener((ob, ov, nv) -> {
            if (updating || null == nv) {
                return;
            }
            BaseViewModel.putSetting("font_family", nv);
            // Choosing the default entry stores the default label itself as font_family but
            // applies a fixed family name.
            tm.setFontFamily(DEFAULT_FONT.equalsIgnoreCase(nv) ? "Source Han Sans CN Normal" : nv);
        });

        // Not editable, so values come only from the arrows and stay within 10 to 20.
        sizeSpinner.setEditable(false);
        sizeSpinner.setMaxWidth(Double.MAX_VALUE);
        sizeSpinner.valueProperty().addListener((ob, ov, nv) -> {
            if (updating) {
                return;
            }
            BaseViewModel.putSetting("font_size", "" + nv);
            tm.setFontSize(nv);
        });

        getChildren().addAll(head,
                new Label("主题"), themeBox,
                new Label("强调色"), accentBox,
                new Label("字体"), fontBox,
                new Label("字号"), sizeSpinner);
    }

    private ToggleButton accentButton(AccentColor color, String tip) {
        Circle circle = new Circle(8);
        if (null == color) {
            // The theme-default button shows a hollow circle drawn with a theme color variable
            // instead of a fixed color.
            circle.setStyle("-fx-fill: transparent; -fx-stroke: -color-fg-muted;");
        } else {
            circle.setFill(color.primaryColor());
        }
        ToggleButton btn = new ToggleButton(null, circle);
        btn.getStyleClass().add(Styles.FLAT);
        btn.setUserData(color);
        btn.setTooltip(new Tooltip(tip));
        btn.setToggleGroup(accentGroup);
        return btn;
    }

    public void setExitHandler(Runnable exitHandler) {
        this.exitHandler = exitHandler;
    }

    /**
     * 按当前设置刷新各控件（每次弹出前调用）。
     */
    public void update() {
        updating = true;
        // theme_pos defaults to 0. A non-numeric value makes parseInt throw before the other
        // controls are refreshed.
        themeBox.getSelectionModel().select(Integer.parseInt(BaseViewModel.getSetting("theme_pos", "0")));
        String accent_color = BaseViewModel.getSetting("accent_color", "");
        for (Toggle toggle : accentGroup.getToggles()) {
            AccentColor color = (AccentColor) toggle.getUserData();
            // An empty setting matches the null-color button; otherwise enum names are compared
            // ignoring case. If nothing matches, the previously selected toggle stays.
            if ((null == color && StringUtils.isEmpty(accent_color)) || (null != color && color.name().equalsIgnoreCase(accent_color))) {
                accentGroup.selectToggle(toggle);
            }
        }
        String font_family = BaseViewModel.getSetting("font_family", "");
        // An empty font_family shows the default entry. A stored family is set as the value even
        // when it is not among the listed families.
        fontBox.setValue(StringUtils.isEmpty(font_family) ? DEFAULT_FONT : font_family);
        String font_size = BaseViewModel.getSetting("font_size", "");
        sizeSpinner.getValueFactory().setValue(StringUtils.isEmpty(font_size) ? DEFAULT_FONT_SIZE : Integer.parseInt(font_size));
        updating = false;
    }
}
