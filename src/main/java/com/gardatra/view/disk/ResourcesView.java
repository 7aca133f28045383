/*
 * A DiskView subclass that adds no members of its own.
 */
package com.gardatra.view.disk;

public class ResourcesView extends DiskView {
}
