/*
 * Starts the UI, allowing only one running copy unless the allow_multi_window setting is true. The
 * first copy holds a JUnique lock named gardatra_app. A later copy fails to take that lock, sends
 * a message to the holder, whose handler raises the existing window, and then exits.
 */
package com.gardatra;

import com.gardatra.utils.DatabaseHelper;
import com.gardatra.view.BaseViewModel;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import javafx.application.Platform;

public class App {
    public static DatabaseHelper databaseHelper=DatabaseHelper.getInstance();

    public static void main(String[] args) {
        boolean allow_multi_window= "true".equalsIgnoreCase(BaseViewModel.getSetting("allow_multi_window","false"));
        if(allow_multi_window){
            AppUI.main(args);
            return;
        }
        String appId="gardatra_app";
        boolean alreadyRunning;
        try {
            // Runs in the lock holder whenever another copy sends a message. The work is moved
            // onto the JavaFX thread, and it relies on appStage having been set by AppUI.startApp.
            JUnique.acquireLock(appId, message -> {
                Platform.runLater(()->{
                    BaseViewModel.appStage.toFront();
                });
                return null;
            });
            alreadyRunning = false;
        } catch (AlreadyLockedException e) {
            alreadyRunning = true;
        }
        if (!alreadyRunning) {
            // Start sequence
            AppUI.main(args);
        } else {
            try {
                JUnique.sendMessage(appId, "重复运行");
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.exit(0);
        }

    }
}
