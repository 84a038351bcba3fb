/*
 * Finds a file by exact name under the class path roots that a class loader chain exposes.
 * getClassloaderUrl collects the roots by climbing from the given loader through its parents.
 * findByURL walks each root's file tree in that order and returns the absolute path of the first
 * readable match. findResourceName combines the two, logging any error and returning null. main
 * prints what is found for "ResourceUtil.class" via the context class loader.
 */
package com.netease.sloth.flink.sql.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtil {

    private static final Logger log = LoggerFactory.getLogger(ResourceUtil.class);

    public static String findResourceName(String name, ClassLoader classLoader) {
        try {
            // A null loader gives a null list; iterating it in findByURL throws, and the catch
            // turns that into null.
            List<URL> mayUrl = getClassloaderUrl(classLoader);
            log.info("find resource name urls: {}", mayUrl);
            return findByURL(name, mayUrl);
        } catch (Exception e) {
            // Any failure, such as a URL that cannot become a path or an IO error, is logged and
            // reported as null.
            log.error("", e);
            return null;
        }
    }

    public static String findByURL(String name, List<URL> urls)
            throws URISyntaxException, IOException, ExecutionException, InterruptedException {
        for (URL url : urls) {
            // For a jar entry the path is the jar file itself, and walkFileTree on a file visits
            // only that file, so entries inside jars are never searched.
            Path path = Paths.get(url.toURI());
            // The future only holds the match for this root; it is completed at most once because
            // the walk stops right after.
            CompletableFuture<String> result = new CompletableFuture<>();
            // 当找到对应资源的时候，将资源路径返回
            Files.walkFileTree(path, new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (
                            file.getFileName().toString().equals(name) &&
                                    // 跳过无读取权限的文件
                                    new File(file.toAbsolutePath().toUri()).canRead()) {
                        result.complete(file.toAbsolutePath().toString());
                        // TERMINATE stops this root's walk, so the first match in walk order wins.
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // Entries that cannot be read are skipped so that one bad entry does not abort
                    // the walk.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
            // The future is done only if this root matched; otherwise the next root is tried.
            if (result.isDone()) {
                return result.get();
            }
        }

        // Null means no root contained a readable file with that exact name.
        return null;
    }

    /**
     * Collects URLs from this loader, then from each parent in turn: a URLClassLoader gives its
     * URLs, and the application class loader, when it is not a URLClassLoader, gives the entries of
     * java.class.path. The climb stops at the first loader that is neither, and returns an empty list
     * if the given loader is neither.
     */
    public static List<URL> getClassloaderUrl(ClassLoader classLoader) {
        if (classLoader == null) {
            return null;
        }

        // 只从URLClassLoader和应用类加载器中收集资源URL
        if (classLoader instanceof URLClassLoader || classLoader == ClassLoader.getSystemClassLoader()) {
            List<URL> list = new ArrayList<>();
            URL[] urls = classLoader instanceof URLClassLoader
                    ? ((URLClassLoader) classLoader).getURLs() : getClassPathUrls();
            if (urls != null) {
                list.addAll(Arrays.asList(urls));
            }
            // The parent's URLs are appended after this loader's own, so roots of the nearer
            // loader are searched first.
            List<URL> subList = getClassloaderUrl(classLoader.getParent());
            if (subList != null) {
                list.addAll(subList);
            }

            return list;
        }

        return new ArrayList<>();
    }

    private static URL[] getClassPathUrls() {
        // The class path is split on the platform separator, and each entry is turned into a file
        // URL.
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            try {
                urls[i] = new File(entries[i]).toURI().toURL();
            } catch (MalformedURLException e) {
                // The unchecked wrapper lets this be used inside the expression in
                // getClassloaderUrl without a throws clause.
                throw new UncheckedIOException(e);
            }
        }
        return urls;
    }

    public static void main(String[] args) {
        System.out.println(findResourceName("ResourceUtil.class", Thread.currentThread()
                .getContextClassLoader()));
    }

}
