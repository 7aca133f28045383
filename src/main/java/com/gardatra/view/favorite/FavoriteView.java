/*
 * Subclass of DiskView that adds no members and inherits all its behaviour.
 */
package com.gardatra.view.favorite;

import com.gardatra.view.disk.DiskView;

public class FavoriteView extends DiskView {

}
