/*
 * Shows a modal notice about a new version with two buttons. The upgrade button opens the download
 * page in the system's default handler through HostServices and then closes the dialog. Cancel
 * only closes it.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.view.BaseViewModel;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class UpdateDialog extends ModalDialog {

    public UpdateDialog(ModalPane modalPane, String title, String description) {
        super(modalPane);

        this.setId("msg-dialog");

        header.setTitle(title);
        header.setDescription(description);

        content.setBody(new Spacer());
        content.setFooter(createFooter());

        content.setPrefSize(600, 200);
        content.setPadding(new Insets(20, 20, 20, 20));

        setMoveNode();
    }

    protected HBox createFooter() {
        Button okBtn = new Button("去升级");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e -> {

            toUpdateUrl();
            
			// Runs right after starting the thread, so the dialog closes without waiting for the
			// page to open.
			close();
        });

        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e -> {

			close();
        });
        HBox footer = new HBox(10, new Spacer(), okBtn, closeBtn);

        footer.getStyleClass().add("footer");

        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    private void toUpdateUrl() {
        // Opens the page on a separate thread so the FX thread is not blocked. Any exception
        // thrown while opening it is caught and ignored.
        new Thread(() -> {

			try {
                BaseViewModel.application.getHostServices().showDocument("https://downloads.example/update");
                
            } catch (Exception ex) {
                
            }
		}).start();
    }

}
