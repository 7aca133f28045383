/*
 * Computes one folder's total size as a JavaFX Task, producing a FolderInfoCache or null. call
 * returns a size the FileItem already holds. Otherwise drive id "115" goes through
 * countPan115FolderSize, which reads and fills DataCenter.folderSizeCache, and any other drive
 * goes to AliWebApiUtils.countFolderSize. Tasks compare equal when their driveId_fileId keys
 * match.
 */
package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.DataCenter;

import java.util.Objects;

import javafx.concurrent.Task;

import net.sf.ehcache.Element;

public class CountFolderSizeTask extends Task<FolderInfoCache> {
    private FileItem fileItem;
    /**
     * Has the form driveId_fileId, so drive "115" and file "abc" give "115_abc"; the same form
     * keys the size cache.
     */
    private String task_id;

    public FileItem getFileItem() {
        return fileItem;
    }
    
    public void stopTask() {
    }

    /**
     * stopTask runs before the standard cancellation, as it also does in the finally block of
     * call.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
    	stopTask();
        return super.cancel(mayInterruptIfRunning);
    }

    public CountFolderSizeTask(FileItem fileItem) {
        this.fileItem = fileItem;
        this.task_id = fileItem.getDrive_id()+"_"+fileItem.getFile_id();
    }
    
    /**
     * Any failure, a false state, or missing data or size yields null; the cache_folder_size
     * setting, default "true", turns caching on.
     */
    public static FolderInfoCache countPan115FolderSize(FileItem fileItem) {
    	boolean cache_folder_size = "true".equalsIgnoreCase(BaseViewModel.getSetting("cache_folder_size","true"));
    	String key = fileItem.getDrive_id()+"_"+fileItem.getFile_id();
    	// Lookup errors are swallowed so they only fall through to the request, and a cached entry
    	// without a size is ignored.
    	try{
	    	 if(null != DataCenter.folderSizeCache && cache_folder_size) {
	    		 Element cache = DataCenter.folderSizeCache.get(key);
	    		 if(cache!=null) {
	    			 FolderInfoCache folderInfoCache = (FolderInfoCache) cache.getValue();
	    			 if(folderInfoCache !=null && folderInfoCache.hasSize()) {
	    				 return folderInfoCache;
	    			 }
	    		 }
	         }
    	}catch(Exception ex) {
    		
    	}
    	try{
        	JSONObject resObj = BaseViewModel.pan115Api.getFolderInfo(BaseViewModel.userRecord.getOpen_access_token(),fileItem.getFile_id());
        	boolean state =resObj.getBoolean("state");
        	if(!state || !resObj.containsKey("data")) {
        		return null;
        	}
        	JSONObject sizeInfo = resObj.getJSONObject("data");
 	       
        	if(null == sizeInfo || !sizeInfo.containsKey("size")) {
        		return null;
        	}
        	String sizeStr = sizeInfo.getString("size");
        	FolderInfoCache folderInfoCache = new FolderInfoCache();
        	folderInfoCache.setSize(StringUtils.convertSizeToLong(sizeStr));
        	// Only a non-empty size string is cached, though the parsed result is returned either
        	// way.
        	if(null != DataCenter.folderSizeCache && cache_folder_size && StringUtils.isNotEmpty(sizeStr)) {
            	   Element element = new Element(key, folderInfoCache);
            	   DataCenter.folderSizeCache.put(element);
        	}
        	return folderInfoCache;
    	}catch(Exception e) {
    		return null;
    	}
 	}

    @Override
    protected FolderInfoCache call() throws Exception {
        try {
        	// A positive size already on the item is returned without any request.
        	if(fileItem.getSize()>0) {
        		FolderInfoCache folderInfoCache = new FolderInfoCache();
        		folderInfoCache.setSize(fileItem.getSize());
        		return folderInfoCache;
        	}
        	if(fileItem.getDrive_id().equalsIgnoreCase("115")) {
        		return countPan115FolderSize(fileItem);
        	}else {
        		return AliWebApiUtils.countFolderSize(fileItem);
        	}
        } catch (Exception e) {
            // Exceptions become a null result, so the Task still ends as succeeded, with no value.
            e.printStackTrace();
            return null;
        }finally {
        	stopTask();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CountFolderSizeTask)) return false;
        CountFolderSizeTask old = (CountFolderSizeTask) o;
        return Objects.equals(task_id, old.task_id);
    }

    @Override
    public int hashCode() {
    	if(StringUtils.isNotEmpty(task_id)) {
    		return Objects.hash(task_id);
    	}else {
    		return Objects.hash(this);
    	}
    }
}
