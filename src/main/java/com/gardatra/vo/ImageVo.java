package com.gardatra.vo;

/**
 * An image for the image viewer given by name and URL rather than as a drive file.
 */
public class ImageVo {
    private final String name;
    private final String url;

    public ImageVo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
