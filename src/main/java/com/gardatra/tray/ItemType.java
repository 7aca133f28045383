/*
 * Kinds of tray menu entries: submenus, clickable items and separators.
 */
package com.gardatra.tray;

enum ItemType {
    MENU,
    MENU_ITEM,
    SEPARATOR
}
