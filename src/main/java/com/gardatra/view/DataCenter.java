/*
 * Holds the app's Ehcache manager and its "foldersize" cache as static fields, built once from a
 * configuration stream by initCache.
 */
package com.gardatra.view;

import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileStatus;

import java.io.InputStream;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

public class DataCenter {
	private static CacheManager cacheManager;
	public static Cache folderSizeCache;
	
	/**
	 * The shutdown-hook property is set before the manager is created so that creation can pick it
	 * up. Any exception is printed and swallowed, so both fields keep their old values, which are
	 * null before the first success.
	 */
	public static void initCache(InputStream configFile) {
		try {
			System.setProperty("net.sf.ehcache.enableShutdownHook", "true");
			cacheManager = CacheManager.create(configFile);
			folderSizeCache = cacheManager.getCache("foldersize");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fileChange(List<FileItem> fileItems, FileStatus fileStatus, String from) {

	}

	private void fileChange(FileItem fileItem, FileStatus fileStatus, String from) {

	}
	
	private long getFolderSize(FileItem fileItem) {
		return 0;
	}

}
