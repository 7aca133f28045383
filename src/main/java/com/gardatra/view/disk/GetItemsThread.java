/*
 * Fetches item lists through AliWebApiUtils.getItemsByListApi inside a Callable. It passes the
 * data type and ordering through with the fixed arguments 100 and 480, and retries on failure.
 */
package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class GetItemsThread implements Callable<List<JSONObject>> {
	private List<FileItem> fileItems;
	private String order_by;
	private String order_direction;
	private int errorNum = 0;
	private int dataType=1;

	public GetItemsThread(int dataType,List<FileItem> fileItems,String order_by,String order_direction) {
		this.fileItems = fileItems;
		this.dataType = dataType;
		this.order_by = order_by;
		this.order_direction = order_direction;
	}

	@Override
	public List<JSONObject> call(){
		List<JSONObject> dataList = new ArrayList<>();
		// errorNum values 0 through 5 allow six attempts, with a one-second pause after each
		// failure. After the sixth failure the loop ends and the empty list is returned.
		while(errorNum<=5) {
			try {
				dataList = AliWebApiUtils.getItemsByListApi(this.dataType,fileItems, 100,order_by,order_direction,480);
				return dataList;
			}catch(Exception e) {
				errorNum++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}
		}
		return dataList;
	}
}
