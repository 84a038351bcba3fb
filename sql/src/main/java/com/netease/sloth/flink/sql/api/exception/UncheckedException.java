package com.netease.sloth.flink.sql.api.exception;

/**
 * Carries a checked exception where only unchecked ones may be thrown.
 */
public class UncheckedException extends RuntimeException {

    public UncheckedException(Throwable cause) {
        // Reuses the cause's message, so getMessage reads like the original. A null cause throws
        // NullPointerException here.
        super(cause.getMessage(), cause);
    }
}
