/*
 * Checks that the two-argument BaseViewModel settings are global and the three-argument form is
 * kept per user id. A later write to the same user and key replaces the earlier one, so u1 ends at
 * false.
 */
package com.gardatra.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardatra.utils.DatabaseHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsTest {

    @BeforeAll
    static void openDatabase() {
        // Opening the database first gives putSetting and getSetting a store to work on.
        DatabaseHelper.getInstance();
    }

    @Test
    void globalAndPerUserSettingsAreKeptApart() {
        BaseViewModel.putSetting("default_theme", "暗色");
        BaseViewModel.putSetting("u1", "hide_backup", "true");
        BaseViewModel.putSetting("u2", "hide_backup", "false");
        BaseViewModel.putSetting("u1", "hide_backup", "false");

        assertEquals("暗色", BaseViewModel.getSetting("default_theme", "亮色"));
        assertEquals("false", BaseViewModel.getSetting("u1", "hide_backup", "x"));
        assertEquals("false", BaseViewModel.getSetting("u2", "hide_backup", "x"));
        // A key written only per user is not found by the global lookup, so the default comes
        // back.
        assertEquals("x", BaseViewModel.getSetting("hide_backup", "x"));
        assertEquals("x", BaseViewModel.getSetting("u3", "hide_backup", "x"));
    }
}
