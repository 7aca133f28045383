/*
 * Saves a per-user setting after trimming key and value; a null key or value throws, is printed,
 * and nothing is stored.
 */
package com.gardatra.feign;

import com.gardatra.view.BaseViewModel;

public class SafeService {
    /**
     * 保存本地数据
     * @param user_id
     * @param key
     * @param value
     */
    public static void saveSetting(String user_id,String key, String value) {
        try {
            BaseViewModel.putSetting(user_id,key.trim(), value.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
