package com.gardatra.view.home;

/**
 * A membership product of the shop list (data.list), mapped by fastjson. The prices are shown as
 * they come: price now, kprice before the discount.
 */
public class VipProduct {
    private String name;
    private String image;
    private String price;
    private String kprice;
    private String shop_product_key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getKprice() {
        return kprice;
    }

    public void setKprice(String kprice) {
        this.kprice = kprice;
    }

    public String getShop_product_key() {
        return shop_product_key;
    }

    public void setShop_product_key(String shop_product_key) {
        this.shop_product_key = shop_product_key;
    }
}
