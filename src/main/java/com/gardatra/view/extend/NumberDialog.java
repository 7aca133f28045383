/*
 * Modal dialog that asks for an integer in a fixed range through an editable spinner and, on
 * confirm, hands the chosen number to the dialog callback as text. The constructor stores the
 * bounds and label text before building the body and footer, because the body's spinner is created
 * from those fields. Cancelling closes the dialog without calling back.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;
import atlantafx.base.util.IntegerStringConverter;

import com.gardatra.utils.StringUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class NumberDialog extends ModalDialog {

    private String contentText;

    private int minValue;

    private int maxValue;

    private int initValue;

    private Spinner<Integer> spinner;

    public NumberDialog(ModalPane modalPane, String title, String description, String contentText, int minValue, int maxValue, int initValue) {
        super(modalPane);

        this.contentText = contentText;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.initValue = initValue;

        setId("input-dialog");
        header.setTitle(title);
        header.setDescription(description);

        // The body must be built only after the fields above are assigned, since createContent
        // reads the min, max, initial value and label text.
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
        content.setPadding(new Insets(20, 20, 20, 20));

        setMoveNode();
    }

    protected HBox createFooter() {
        var closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e -> close());

        var okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        // Closes first, then reports the value as decimal text, e.g. a spinner value of 42 is
        // passed as "42"; with no callback set the dialog just closes.
        okBtn.setOnAction(e -> {
            close();
            if (null != dialogCallback) {
                dialogCallback.onOk("" + spinner.getValue());
            }
        });

        var footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    private VBox createContent() {
        spinner = new Spinner<>(minValue, maxValue, initValue);
        // Installs an integer text converter so digits typed into the editable field are parsed
        // into the spinner's value.
        IntegerStringConverter.createFor(spinner);
        spinner.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL);
        spinner.setPrefWidth(120);
        spinner.setEditable(true);
        spinner.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(spinner, Priority.NEVER);
        HBox.setHgrow(spinner, Priority.ALWAYS);
        HBox editHbox = new HBox(10);
        editHbox.setAlignment(Pos.CENTER_LEFT);
        // The label, followed by a full-width colon, is added only for non-empty content text, so
        // with null or empty text the spinner sits alone in the row.
        if (StringUtils.isNotEmpty(contentText)) {
            editHbox.getChildren().add(new Label(contentText + "："));
        }
        editHbox.getChildren().add(spinner);
        return new VBox(10, editHbox);
    }
}
