/*
 * Picks the one CatalogTransformer implementation that fits a request, using Java ServiceLoader
 * discovery. find discovers providers, keeps those implementing the requested class, then keeps
 * those whose requiredContext entries all appear in meta with equal values. Zero matches at either
 * step, or more than one final match, throws. Discovery with no class loader goes through the
 * shared static loader under a lock.
 */
package com.netease.sloth.flink.sql.transformer;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.flink.table.api.TableException;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogTransformerService<T> {

  /**
   * A ServiceLoader caches the providers it has instantiated, so lookups through this loader share
   * the same transformer instances.
   */
  private static final ServiceLoader<CatalogTransformer> defaultLoader =
      ServiceLoader.load(CatalogTransformer.class);
  private static final Logger LOG = LoggerFactory.getLogger(CatalogTransformerService.class);
  /**
   * Used only to render meta in the ambiguity error message.
   */
  public static final Gson GSON = new Gson();

  /**
   * Finds a catalog transformer that can be discovered using Java SPI.
   *
   * @param catalogTransformerClass desired type of the transformer
   * @param meta the catalog context
   * @param <T> transformer class type
   * @return the transformer matching the given properties
   */
  public static <T extends CatalogTransformer> T find(
      Class<T> catalogTransformerClass, Map<String, String> meta) {
    Preconditions.checkNotNull(meta);
    // No class loader is passed, so the shared default loader is always used.
    return findSingleInternal(catalogTransformerClass, meta, Optional.empty());
  }

  // private helper methods

  private static <T extends CatalogTransformer> T findSingleInternal(
      Class<T> catalogTransformerClass, Map<String, String> meta, Optional<ClassLoader> classLoader) {

    List<CatalogTransformer> catalogTransformers = discoverCatalogTransformer(classLoader);
    List<T> filtered = filter(catalogTransformers, catalogTransformerClass, meta);
    // E.g. two providers both requiring {"connector.type":"kafka"} both match that meta and
    // produce this error, with their class names sorted.
    if (filtered.size() > 1) {
      throw new ValidationException(
          String.format(
              "Multiple transformer factories for identifier '%s' that implement '%s' found in the classpath.\n\n"
                  + "Ambiguous factory classes are:\n"
                  + "\n"
                  + "%s",
              GSON.toJson(meta),
              catalogTransformerClass.getName(),
              filtered.stream()
                  .map(f -> f.getClass().getName())
                  .sorted()
                  .collect(Collectors.joining("\n"))));
    }
    // Exactly one element remains here, because the filters throw on an empty result.
    return filtered.get(0);
  }

  private static <T extends CatalogTransformer> List<T> filter(
      List<CatalogTransformer> transformers,
      Class<T> transformerClass,
      Map<String, String> meta) {

    Preconditions.checkNotNull(transformerClass);
    Preconditions.checkNotNull(meta);

    // Class first, then context; each step throws on its own when empty, so the error shows which
    // step failed.
    List<T> transformerFactories = filterByFactoryClass(transformerClass, transformers);

    return filterByContext(meta, transformerFactories);
  }

  private static List<CatalogTransformer> discoverCatalogTransformer(Optional<ClassLoader> classLoader) {
    try {
      List<CatalogTransformer> result = new LinkedList<>();
      if (classLoader.isPresent()) {
        // A given class loader gets a new ServiceLoader on each call, so its providers are freshly
        // instantiated.
        ServiceLoader.load(CatalogTransformer.class, classLoader.get())
            .iterator()
            .forEachRemaining(result::add);
      } else {
        // A ServiceLoader is not safe for concurrent use, so lookups take turns on the shared one.
        synchronized (defaultLoader) {
          defaultLoader.iterator().forEachRemaining(result::add);
        }
      }
      return result;
    } catch (ServiceConfigurationError e) {
      LOG.error("Could not load service provider for catalog transformer.", e);
      throw new TableException("Could not load service provider for catalog transformer.", e);
    }
  }

  /** Filters catalog transformers by transform class. */
  private static <T> List<T> filterByFactoryClass(
      Class<T> transformerClass, List<CatalogTransformer> transformers) {
    List<CatalogTransformer> transformerList =
        transformers.stream()
            .filter(p -> transformerClass.isAssignableFrom(p.getClass()))
            .collect(Collectors.toList());
    if (transformerList.isEmpty()) {
      throw new RuntimeException(
          String.format("No Transformer implements '%s'.", transformerClass.getCanonicalName()));
    }
    // The unchecked cast holds because every element passed the assignability filter.
    return (List<T>) transformerList;
  }

  /** Filters for transformers with matching context. */
  private static <T extends CatalogTransformer> List<T> filterByContext(
      Map<String, String> meta, List<T> transformerList) {
    List<T> matchingTransformer =
        transformerList.stream()
            .filter(
                factory -> {
                  Map<String, String> requestedContext = normalizeContext(factory);
                  // The required keys are lowercased, so meta must use lowercase keys, while
                  // values must match exactly, case included. An empty requiredContext matches any
                  // meta.
                  return requestedContext.keySet().stream()
                      .allMatch(e -> meta.containsKey(e) && meta.get(e).equals(requestedContext.get(e)));
                })
            .collect(Collectors.toList());
    if (matchingTransformer.isEmpty()) {
      throw new RuntimeException("no match transformer");
    }
    return matchingTransformer;
  }

  private static Map<String, String> normalizeContext(CatalogTransformer transformer) {
    Map<String, String> requiredContext = transformer.requiredContext();
    if (requiredContext == null) {
      throw new TableException(
          String.format(
              "Required context of transformer '%s' must not be null.",
              transformer.getClass().getName()));
    }
    // Two required keys that differ only in case make toMap throw IllegalStateException.
    return requiredContext.keySet().stream()
        .collect(Collectors.toMap(String::toLowerCase, requiredContext::get));
  }
}
