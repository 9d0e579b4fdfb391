/*
 * Finds the classes in the context class loader's directory-based classpath roots and returns
 * those the predicate accepts. Roots with any URL protocol other than file, such as jars, are
 * skipped. Each root is walked, each .class path becomes a binary class name, and the class is
 * loaded without running its static initializers. A class that cannot be found or linked is
 * silently left out.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class AccessibleHelp {
    public static List<Class<?>> getClasses(Predicate<Class<?>> filter) throws IOException, URISyntaxException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final List<Class<?>> classes = new ArrayList<>();
        for (URL root : Collections.list(loader.getResources(""))) {
            if (!"file".equals(root.getProtocol())) continue;
            final Path dir = Paths.get(root.toURI());
            try (Stream<Path> paths = Files.walk(dir)) {
                // Paths are made relative to the root before matching, so the remaining
                // directories are exactly the package segments.
                paths.map(path -> dir.relativize(path).toString()).filter(name -> name.endsWith(".class")).forEach(name -> {
                    try {
                        // Drops the six-character .class suffix and turns separators into dots, so
                        // a/b/C.class becomes a.b.C and a/b/C$D.class becomes a.b.C$D.
                        final Class<?> cls = Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'), false, loader);
                        if (filter.test(cls)) classes.add(cls);
                    } catch (ClassNotFoundException | LinkageError ignored) {
                    }
                });
            }
        }
        return classes;
    }
}
