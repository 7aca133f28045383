package com.gardatra.view.recyclebin;

import com.gardatra.view.disk.DiskView;

/**
 * 回收站视图
 */


public class RecyclebinView extends DiskView
{

}
