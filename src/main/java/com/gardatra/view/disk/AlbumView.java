/*
 * Declares a subclass of DiskView that adds nothing to it.
 */
package com.gardatra.view.disk;

public class AlbumView extends DiskView {
}
