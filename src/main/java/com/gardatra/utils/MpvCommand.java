/*
 * Wraps an argument list so that toString yields the JSON object {"command":[...]}, with the
 * elements in list order.
 */
package com.gardatra.utils;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;

public class MpvCommand {
    private LinkedHashMap<String, Object> cmds = new LinkedHashMap<>();

    public MpvCommand(List<Object> cmdList) {
        cmds.put("command", cmdList);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(cmds);
    }
}
