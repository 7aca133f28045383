/*
 * Sums the sizes of all files below a drive folder using fork/join recursion. Each task fetches
 * one page of listing for the first item of its batch, adds file sizes directly, and forks one
 * subtask per subfolder plus one for the next page when a marker comes back. Subtask results are
 * joined and added, and any -1 result propagates up to the root.
 */
package com.gardatra.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.view.BaseViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.stream.Collectors;

public class FileSizeCounter extends RecursiveTask<Long> {

   /**
    * Only the first element is read, so later elements are ignored; an empty list makes get(0)
    * throw, which is caught and returns -1.
    */
   final List<FileItem> batchItems;

   public FileSizeCounter(List<FileItem> batchItems ){
        this.batchItems = batchItems;
    }

    @Override
    protected Long compute() {

        try {
            long size = 0;

            // With a batch size of 1, every subfolder and every continuation page becomes its own
            // subtask.
            int batchSize = 1;
            FileItem fileItem = batchItems.get(0);

            JSONObject resObj = AliWebApiUtils.countSize(fileItem.getDrive_id(), fileItem.getFile_id(),100,fileItem.getNext_marker());
            List<ForkJoinTask<Long>> tasks = new ArrayList<>();
            List<FileItem> newBatchItems = new ArrayList<>();

            if(resObj.containsKey("next_marker")){
                String next_marker = resObj.getString("next_marker");

                if(StringUtils.isNotEmpty(next_marker)){
                    //继续分页
                    fileItem.setNext_marker(next_marker);
                    // The same item is reused with the new marker, so its subtask fetches the next
                    // page of this folder instead of the first one again.
                    newBatchItems.add(fileItem);
                    if(newBatchItems.size()>=batchSize){
                        tasks.add(new FileSizeCounter(newBatchItems.stream().collect(Collectors.toList())));
                        newBatchItems.clear();
                    }
                }
            }

            if(resObj.containsKey("items")){
                JSONArray items = resObj.getJSONArray("items");
                for(int j=0,len=items.size();j<len;j++){
                    FileItem initedFileItem = BaseViewModel.initFileItem(items.getJSONObject(j));
                    if(null!=initedFileItem){
                        // Each subfolder starts its own listing with "first" as the marker passed
                        // to countSize.
                        initedFileItem.setNext_marker("first");
                        if("folder".equalsIgnoreCase(initedFileItem.getType())){
                            newBatchItems.add(initedFileItem);
                            if(newBatchItems.size()>=batchSize){
                                tasks.add(new FileSizeCounter(newBatchItems.stream().collect(Collectors.toList())));
                                newBatchItems.clear();
                            }
                        }else{
                            size += initedFileItem.getSize();
                        }
                    }
                }
            }

            // With a batch size of 1, this list is already empty by this point, so no extra task
            // is added.
            if(!newBatchItems.isEmpty()){
                tasks.add(new FileSizeCounter(newBatchItems.stream().collect(Collectors.toList())));
                newBatchItems.clear();
            }

            // invokeAll forks and waits for every subtask, so the join calls below return finished
            // results.
            for (ForkJoinTask<Long> forkJoinTask : invokeAll(tasks)) {

                long subSize = forkJoinTask.join();
                // Negative results mark a failed subtree; the failure is passed up so the total
                // is not reported short.
                if (subSize<0){
                    return -1l;
                }
                size+=subSize;
            }
            return size;
        }catch (Exception e){
            // Any exception, including a null response or a failed call, ends in -1.
            e.printStackTrace();
        }


        return -1l;
    }
}
