package com.gardatra.view.search;

import com.gardatra.view.disk.DiskView;

/**
 * 搜索视图
 */


public class SearchView extends DiskView
{
}
