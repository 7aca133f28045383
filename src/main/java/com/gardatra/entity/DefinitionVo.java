/*
 * Chooses which playback URL to use for a file. The constructor fetches a map from definition
 * label to URL for the FileItem, then checkNowDefinition picks one label into nowDefinition from
 * the user's default_definition setting and the file's category, and getNowPlayUrl looks that
 * label up. The no-argument constructor leaves the map null, so getNowPlayUrl returns null for
 * such an object.
 */
package com.gardatra.entity;

import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefinitionVo {
    private FileItem fileItem;
    private LinkedHashMap<String, String> definitionMap;
    private String nowDefinition = "";
    public DefinitionVo(FileItem fileItem){
        this.fileItem = fileItem;
        Map<String, Object> rMap = AliOpenApiUtils.getPlayDefinitionMap(fileItem);
        // The result is expected to carry a LinkedHashMap under "definitionMap"; its insertion
        // order matters for the fallback in checkNowDefinition.
        definitionMap = (LinkedHashMap<String, String>) rMap.get("definitionMap");
        if (StringUtils.isEmpty(nowDefinition)) {
            checkNowDefinition();
        }
    }

    public DefinitionVo() {
    }

    /**
     * Returns null when no map was loaded or when the chosen label is not a key of it.
     */
    public String getNowPlayUrl() {
        if (null != definitionMap && definitionMap.containsKey(nowDefinition)) {
            return definitionMap.get(nowDefinition);
        }
        return null;
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public LinkedHashMap<String, String> getDefinitionMap() {
        return definitionMap;
    }

    /**
     * Builds a comma-separated priority order, then picks its first label whose URL is non-empty.
     * Example: setting "高清", a non-audio category and a map holding "标清" and "流畅" give the order
     * "高清,标清,超清,流畅,原画", so "标清" is chosen. For category "audio", each of the four recognised
     * settings puts "原画" first; an unrecognised setting keeps the initial order.
     */
    public void checkNowDefinition() {
        String default_definition = BaseViewModel.getSetting("default_definition", "超清");
        String sort = "超清,高清,标清,流畅,原画";


        if ("原画".equalsIgnoreCase(default_definition)) {
            sort = "原画,超清,高清,标清,流畅";
        } else if ("超清".equalsIgnoreCase(default_definition)) {
            if ("audio".equalsIgnoreCase(fileItem.getCategory())) {
                sort = "原画,超清,高清,标清,流畅";
            } else {
                sort = "超清,高清,标清,流畅,原画";
            }
        } else if ("高清".equalsIgnoreCase(default_definition)) {
            if ("audio".equalsIgnoreCase(fileItem.getCategory())) {
                sort = "原画,高清,标清,超清,流畅";
            } else {
                sort = "高清,标清,超清,流畅,原画";
            }
        } else if ("标清".equalsIgnoreCase(default_definition)) {
            if ("audio".equalsIgnoreCase(fileItem.getCategory())) {
                sort = "原画,标清,流畅,高清,超清";
            } else {
                sort = "标清,流畅,高清,超清,原画";
            }
        }



        if (definitionMap == null || definitionMap.isEmpty()) return;
        String[] sortKeys = sort.split(",");
        for (String key : sortKeys){
            String value = definitionMap.get(key);
            if (StringUtils.isNotEmpty(value)) {
                nowDefinition = key;
                break;
            }
        }
        // No label in the priority order matched, so this falls back to the map's first entry in
        // insertion order.
        if (StringUtils.isEmpty(nowDefinition)) {
            Iterator<Map.Entry<String, String>> iterator = definitionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                nowDefinition = entry.getKey();
                break;
            }
        }
    }
}
