/*
 * Holds the product list that HomeView observes and fills it from a remote shop listing. mvvmFX
 * calls initialize, which creates a background command and executes it immediately; the command
 * posts the shop id and sort order, parses the response into VipProduct objects and sets the
 * property, which fires the view's listener off the UI thread.
 */
package com.gardatra.view.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.utils.ApiClient;

import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class HomeViewModel implements ViewModel {

    private ObjectProperty<List<VipProduct>> vipList = new SimpleObjectProperty<>();

    private Command getVipListCommand;

    public ObjectProperty<List<VipProduct>> vipListProperty() {
        return vipList;
    }

    public void setVipList(List<VipProduct> vipList) {
        this.vipList.set(vipList);
    }

    public void initialize() {
        // The true flag makes DelegateCommand run the action on a background thread, keeping the
        // network request off the UI thread.
        getVipListCommand = new DelegateCommand(() -> new Action() {
            @Override
            protected void action() {
                getVipList();
            }
        }, true);

        getVipListCommand.execute();
    }

    private void getVipList() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("shop_id", "gardatra");
            map.put("order", "sales");
            String msg = ApiClient.postBody("https://shop.example/webapi/shop/product/web_product_list", map);
            JSONObject obj = JSON.parseObject(msg);
            // Expects a response object whose data field holds a list array; that array is
            // re-serialised and mapped onto VipProduct by field name.
            List<VipProduct> list = JSONObject.parseArray(obj.getJSONObject("data").getJSONArray("list").toJSONString(), VipProduct.class);
            vipList.set(list);
        } catch (Exception e) {
            // the product list stays unset when the request fails
        }
    }
}
