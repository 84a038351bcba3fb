package com.netease.sloth.kernel.common.notebook.configs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.sloth.notebook.Block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notebook configuration document: job settings at the top level, the cells under "blocks"
 * and the user conf under "slothUserConf".
 */
public class WebConfig {
    private final JSONObject json;

    public WebConfig(JSONObject json) {
        // A null document is treated as empty, so the getters return empty or null results instead
        // of throwing.
        this.json = json == null ? new JSONObject() : json;
    }

    public List<Block> getBlocks() {
        JSONArray blocks = json.getJSONArray("blocks");
        if (blocks == null) {
            return new ArrayList<>();
        }
        // Returns a new list each time, so a caller can change it without touching the document.
        return new ArrayList<>(blocks.toJavaList(Block.class));
    }

    public Integer getInt(String key) {
        return json.getInteger(key);
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public Map<String, String> getSlothUserConf() {
        Map<String, String> conf = new HashMap<>();
        JSONObject userConf = json.getJSONObject("slothUserConf");
        if (userConf != null) {
            // Values that are not strings are stored as their text, so 3 becomes "3". Null values
            // stay null.
            userConf.forEach((k, v) -> conf.put(k, v == null ? null : String.valueOf(v)));
        }
        return conf;
    }
}
