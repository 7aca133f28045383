package com.gardatra.view.recyclebin;

import com.gardatra.view.disk.DiskView;

/**
 * 还原到视图
 */


public class RestoreView extends DiskView
{

}
