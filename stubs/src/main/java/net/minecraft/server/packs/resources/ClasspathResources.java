// Stand-in for Minecraft's pack loading: lists the files under assets/ or data/ on the class path (folders and jars).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClasspathResources {
    private ClasspathResources() {
    }

    /**
     * Every file below {@code root} ("assets" or "data"), keyed by its path from the class path root
     * (e.g. "assets/tellenex/lang/en_us.json"); the first class path entry wins.
     */
    public static Map<String, URL> list(String root) {
        Map<String, URL> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = classLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path base = Path.of(url.toURI());
                    try (Stream<Path> walk = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                            String relative = root + "/" + base.relativize(file).toString().replace('\\', '/');
                            files.putIfAbsent(relative, file.toUri().toURL());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        String base = connection.getJarFileURL().toString();
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                            JarEntry entry = entries.nextElement();
                            if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                                files.putIfAbsent(entry.getName(), java.net.URI.create("jar:" + base + "!/" + entry.getName()).toURL());
                            }
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return files;
    }

    public static InputStream open(URL url) throws IOException {
        return url.openStream();
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ClasspathResources.class.getClassLoader();
    }
}
