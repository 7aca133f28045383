/*
 * Part of the local server; stands in for the shop (shop.example): the product list shown on the
 * home screen, read from <data>/shop.json (written with two sample products when missing, and read
 * on every call so it can be edited while the server runs). Each product's image is served at
 * /shop/image/{key}. The page a card's purchase QR carries answers that nothing was paid: nothing
 * is ever sold or paid here.
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Shop {
    public static final String HOST = "shop.example";

    private final Store store;
    private final String base;

    public Shop(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    public void register(Router r) {
        r.add(HOST, "POST", "/webapi/shop/product/web_product_list", c -> {
            JSONArray list = new JSONArray();
            for (Object o : products()) {
                JSONObject p = (JSONObject) ((JSONObject) o).clone();
                p.put("image", base + "/shop/image/" + p.getString("shop_product_key"));
                list.add(p);
            }
            JSONObject data = new JSONObject(true);
            data.put("list", list);
            JSONObject o = new JSONObject(true);
            o.put("code", 0);
            o.put("data", data);
            return o;
        });
        r.add("", "GET", "/shop/image/{key}", c -> {
            int h = Math.floorMod(c.param("key").hashCode(), 360);
            return Reply.bytes("image/png", Store.png(Color.getHSBColor(h / 360f, 0.6f, 0.9f)));
        });
        r.add(HOST, "GET", "/gardatra/product/{key}", c -> {
            Reply page = Reply.bytes("text/html;charset=UTF-8", ("<html><body><h3>本地商店：商品 " + c.param("key")
                    + " 未支付（这里不收款，也不开通任何权益）。</h3></body></html>").getBytes(StandardCharsets.UTF_8));
            page.status = 402;
            return page;
        });
    }

    /** The products of shop.json: name, price, kprice, shop_product_key. */
    private JSONArray products() throws Exception {
        Path file = store.dir().resolve("shop.json");
        if (!Files.exists(file)) {
            JSONArray list = new JSONArray();
            list.add(product("超级会员月卡（本地示例）", "12.00", "30.00", "svip-month"));
            list.add(product("超级会员年卡（本地示例）", "128.00", "298.00", "svip-year"));
            Files.writeString(file, JSON.toJSONString(list, SerializerFeature.PrettyFormat));
        }
        return JSON.parseArray(Files.readString(file));
    }

    private static JSONObject product(String name, String price, String kprice, String key) {
        JSONObject o = new JSONObject(true);
        o.put("name", name);
        o.put("price", price);
        o.put("kprice", kprice);
        o.put("shop_product_key", key);
        return o;
    }
}
