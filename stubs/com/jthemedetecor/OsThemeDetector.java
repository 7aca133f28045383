// Stand-in for com.jthemedetecor.OsThemeDetector (jSystemThemeDetector), which no package registry
// serves: only the members the project calls. Like the library on GNOME-style desktops it asks
// gsettings: the OS theme is dark when org.gnome.desktop.interface gtk-theme or color-scheme names a
// dark one, and "gsettings monitor" reports changes to the registered listeners. Without gsettings
// it reports the light theme and never calls a listener.
package com.jthemedetecor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class OsThemeDetector {
    private static final OsThemeDetector DETECTOR = new OsThemeDetector();
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
    private Thread monitor;

    public static OsThemeDetector getDetector() {
        return DETECTOR;
    }

    public boolean isDark() {
        return isDark(run("gtk-theme")) || isDark(run("color-scheme"));
    }

    private static boolean isDark(String value) {
        return value.toLowerCase().contains("dark");
    }

    /** The value gsettings gives for the key, "" when it can't be read. */
    private static String run(String key) {
        try {
            Process p = new ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", key).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() == 0 ? out.trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized void registerListener(Consumer<Boolean> darkThemeListener) {
        listeners.add(darkThemeListener);
        if (monitor != null) {
            return;
        }
        monitor = new Thread(() -> {
            try {
                Process p = new ProcessBuilder("gsettings", "monitor", "org.gnome.desktop.interface").redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                boolean dark = isDark();
                for (String line; (line = in.readLine()) != null; ) {
                    if ((line.startsWith("gtk-theme:") || line.startsWith("color-scheme:")) && isDark() != dark) {
                        dark = !dark;
                        for (Consumer<Boolean> l : listeners) {
                            l.accept(dark);
                        }
                    }
                }
            } catch (Exception e) {
                // no gsettings: the theme is never seen to change
            }
        }, "os-theme-monitor");
        monitor.setDaemon(true);
        monitor.start();
    }
}
