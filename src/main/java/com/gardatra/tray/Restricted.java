/*
 * Holds one AWT TrayIcon, built at construction from an image, tooltip title and popup menu, and
 * exposed through RestrictedInterface.
 */
package com.gardatra.tray;

import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.TrayIcon;

class Restricted implements RestrictedInterface {

    private final TrayIcon trayIcon;

    public Restricted(Image image, String title, PopupMenu popupMenu) {
        trayIcon = new TrayIcon(image, title, popupMenu);
    }

    @Override
    public TrayIcon getTrayIcon() {
        return trayIcon;
    }
}
