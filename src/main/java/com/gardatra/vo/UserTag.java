package com.gardatra.vo;

/**
 * One user tag of a file, a key with its value, as sent in user_tags.
 */
public class UserTag {
    private String key;
    private String value;

    public UserTag(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
