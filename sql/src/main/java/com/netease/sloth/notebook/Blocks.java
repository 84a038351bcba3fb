package com.netease.sloth.notebook;

import java.util.List;

/**
 * The cells of a notebook and the key of the cell to run up to (null runs all).
 */
public class Blocks {
    private final List<Block> blockList;
    private final String key;

    /**
     * The list is kept as given, not copied.
     */
    public Blocks(List<Block> blockList, String key) {
        this.blockList = blockList;
        this.key = key;
    }

    public List<Block> getBlockList() {
        return blockList;
    }

    public String getKey() {
        return key;
    }
}
