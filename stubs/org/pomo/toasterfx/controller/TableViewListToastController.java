// Stand-in for org.pomo.toasterfx (ToasterFX), which no package registry serves: only the members
// the project calls.
package org.pomo.toasterfx.controller;

public class TableViewListToastController {

    public static final String DARK_THEME_STYLESHEETS = "toasterfx-list-dark";
}
