package com.netease.sloth.kernel.common.constant;

/**
 * Process-wide metahub settings, set by the notebook executor factory.
 */
public class CommonConfig {
    /**
     * These fields are static and mutable, so every reader in the process sees the last value
     * written.
     */
    public static String metahubApiHost;
    public static String metahubApiApikey;
    public static String metahubApiSecret;
    public static String productId;
}
