// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: resources read from the classpath under assets/ or data/.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    /**
     * Resources come only from classpath files under "assets/" or "data/", found through the given
     * loader, whereas the real manager merges an ordered list of packs.
     */
    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        this.root = type.m_10305_();
        this.loader = loader;
    }

    private String path(ResourceLocation id) { return root + "/" + id.m_135827_() + "/" + id.m_135815_(); }

    @Override public Optional<Resource> m_213713_(ResourceLocation id) {
        // Where several classpath entries hold the same file, the loader's first match wins. In
        // the real manager a later pack overrides an earlier one.
        URL url = loader.getResource(path(id));
        return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
    }

    @Override public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        // Results are ordered by the id's text, namespace first. The real ResourceLocation
        // ordering compares the path before the namespace.
        Map<ResourceLocation, Resource> found = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        forEachFile(rel -> {
            int slash = rel.indexOf('/');
            if (slash <= 0) return;
            String path = rel.substring(slash + 1);
            if (!path.startsWith(directory + "/")) return;
            ResourceLocation id = ResourceLocation.m_135820_(rel.substring(0, slash) + ":" + path);
            if (id != null && filter.test(id)) found.put(id, m_213713_(id).orElseThrow());
        });
        return found;
    }

    /** Visits "namespace/path" of every file under the root in every classpath entry (directories and jars). */
    private void forEachFile(java.util.function.Consumer<String> visit) {
        try {
            Enumeration<URL> roots = loader.getResources(root + "/");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path base = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        files.filter(Files::isRegularFile).forEach(f -> visit.accept(base.relativize(f).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(root + "/") && !name.endsWith("/")) visit.accept(name.substring(root.length() + 1));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
