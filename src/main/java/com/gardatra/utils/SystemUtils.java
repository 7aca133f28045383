/*
 * Detects the operating system from the lowercased os.name property and opens a file or folder
 * with that platform's launcher command.
 */
package com.gardatra.utils;

import java.io.File;
import java.io.IOException;

/**
 * 操作系统判断与用系统程序打开文件
 */
public class SystemUtils {
    /**
     * A missing property yields an empty name, so all three checks fail and openFile uses
     * xdg-open.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOs() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /**
     * 用系统默认程序打开文件，文件夹则在文件管理器中打开
     */
    public static void openFile(File file) throws IOException {
        String path = file.getAbsolutePath();
        if (isWindows()) {
            // start returns without waiting for the launcher.
            new ProcessBuilder("explorer", path).start();
        } else if (isMacOs()) {
            new ProcessBuilder("open", path).start();
        } else {
            new ProcessBuilder("xdg-open", path).start();
        }
    }
}
