/*
 * A modal browser window around WebViewController: the constructor loads the FXML layout and
 * initialises the controller, and showUrl or showContent bring the window forward before passing
 * the page on. Closing only hides the window, so the same instance can be shown again.
 */
package com.gardatra.view.web;

import com.gardatra.view.BaseViewModel;
import com.gardatra.view.baseStage.BaseStage;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.stage.Modality;

public class WebViewer extends BaseStage {
    private WebViewController controller;

    public WebViewer() {
        initWindow();
    }

    public void showUrl(String url) {
        if (isShowing()) {
            toFront();
        } else {
            show();
        }

        // controller stays null when the FXML fails to load, and then the window shows without
        // loading anything.
        if (null != controller) {
            controller.showUrl(url);
        }
    }

    public void showContent(String content) {
        if (isShowing()) {
            toFront();
        } else {
            show();
        }

        if (null != controller) {
            controller.showContent(content);

        }
    }

    private void initWindow() {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(this.getClass().getResource("/fxml/WebView.fxml"));

        try {
            final Parent layout = loader.load();
            setContent(layout);
            getIcons().add(BaseViewModel.GARDATRA_APP_ICON);
            initModality(Modality.WINDOW_MODAL);
            setTitle("浏览器");


            controller = loader.getController();
            controller.init();

            setOnCloseRequest(event -> {
                hide();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
