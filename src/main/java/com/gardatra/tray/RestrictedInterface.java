/*
 * Exposes the AWT TrayIcon held by an implementation.
 */
package com.gardatra.tray;

import java.awt.TrayIcon;

public interface RestrictedInterface {

    TrayIcon getTrayIcon();
}
