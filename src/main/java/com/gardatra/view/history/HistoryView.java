/*
 * Subclass of DiskView that adds no members and inherits all its behaviour.
 */
package com.gardatra.view.history;

import com.gardatra.view.disk.DiskView;

public class HistoryView extends DiskView {

}
