/*
 * Raised when more than one factory matches where exactly one is wanted; the message lists the
 * matching factories, all factories and the properties.
 */
package com.netease.sloth.flink.sql.api.exception;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * More than one factory answers where exactly one is wanted.
 */
public class AmbiguousFactoryException extends RuntimeException {

    public AmbiguousFactoryException(List<?> matchingFactories, Class<?> factoryClass, List<?> factories,
                                     Map<String, String> properties) {
        // For example, two matches yield a message like "More than one suitable factory for 'x.F'
        // was found: [a.A, b.B] (all: [...], properties: {...})".
        super(String.format("More than one suitable factory for '%s' was found: %s (all: %s, properties: %s)",
                factoryClass.getName(), names(matchingFactories), names(factories), properties));
    }

    private static String names(List<?> factories) {
        // Lists each factory by its runtime class name, comma-separated in brackets; an empty list
        // gives "[]".
        return factories.stream().map(f -> f.getClass().getName()).collect(Collectors.joining(", ", "[", "]"));
    }
}
