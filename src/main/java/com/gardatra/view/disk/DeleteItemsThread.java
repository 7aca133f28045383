/*
 * Wraps AliWebApiUtils.deleteItems for the given FileItems in a Callable, so the deletion can run
 * on an executor and return its list of JSON results.
 */
package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;

import java.util.List;
import java.util.concurrent.Callable;

public class DeleteItemsThread implements Callable<List<JSONObject>> {
	private List<FileItem> fileItems;

	public DeleteItemsThread(List<FileItem> fileItems) {
		this.fileItems = fileItems;
	}

	@Override
	public List<JSONObject> call() throws Exception {
		return AliWebApiUtils.deleteItems(fileItems);
	}

}
