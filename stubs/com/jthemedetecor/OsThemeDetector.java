// Stand-in for com.jthemedetecor.OsThemeDetector (jSystemThemeDetector), which no package registry
// serves: only the members the project calls. It always reports the light theme and never sees a
// change, so a registered listener is never called.
package com.jthemedetecor;

import java.util.function.Consumer;

public class OsThemeDetector {
    private static final OsThemeDetector DETECTOR = new OsThemeDetector();

    public static OsThemeDetector getDetector() {
        return DETECTOR;
    }

    public boolean isDark() {
        return false;
    }

    public void registerListener(Consumer<Boolean> darkThemeListener) {
    }
}
