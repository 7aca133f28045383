// Stand-in for com.jthemedetecor.OsThemeDetector (jSystemThemeDetector), which no package registry
// serves: only the members the project calls. It asks gsettings (GNOME-style desktops): the OS
// theme is dark when org.gnome.desktop.interface gtk-theme or color-scheme names a
// dark one; a change found by asking again every 2 s goes to the registered listeners. Without
// gsettings it reports the light theme and never calls a listener.
package com.jthemedetecor;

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
            Process p = new ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", key).redirectError(ProcessBuilder.Redirect.DISCARD).start();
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
        // polls rather than keeping a "gsettings monitor" child, which would outlive a killed program
        monitor = new Thread(() -> {
            boolean dark = isDark();
            while (true) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                if (isDark() != dark) {
                    dark = !dark;
                    for (Consumer<Boolean> l : listeners) {
                        l.accept(dark);
                    }
                }
            }
        }, "os-theme-monitor");
        monitor.setDaemon(true);
        monitor.start();
    }
}
