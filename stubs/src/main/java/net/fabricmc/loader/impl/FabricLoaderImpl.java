// Stand-in for Fabric Loader's loader: reads every fabric.mod.json on the class path and creates their entrypoints; lists the jars in the run folder's mods/.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** Versions of the stand-ins themselves, used when no fabric.mod.json on the class path names these ids. */
    public static final String MINECRAFT_VERSION = "26.1";
    public static final String LOADER_VERSION = "0.18.0";
    public static final String FABRIC_API_VERSION = "0.140.0";

    private volatile Path gameDir = Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().normalize();
    /**
     * This defaults to CLIENT and changes only through setEnvironmentType; Fabric Loader takes the
     * side from how the game was launched.
     */
    private volatile EnvType environment = EnvType.CLIENT;
    private Map<String, Mod> mods;
    private final Map<String, Object> entrypointInstances = new HashMap<>();

    private FabricLoaderImpl() {
    }

    /** Sets the run folder (config/ lives below it); the start calls this before the entrypoints run. */
    public void setGameDir(Path dir) {
        this.gameDir = dir.toAbsolutePath().normalize();
    }

    public void setEnvironmentType(EnvType type) {
        this.environment = type;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // This only resolves the path; Fabric Loader's getConfigDir also creates the folder when
        // it does not exist.
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods().values());
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    @Override
    public String getRawGameVersion() {
        // Without a minecraft fabric.mod.json on the class path this gives the fixed constant;
        // Fabric Loader reports the version of the game actually running.
        return getModContainer("minecraft").map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse(MINECRAFT_VERSION);
    }

    @Override
    public EnvType getEnvironmentType() {
        return environment;
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods().values()) {
            for (String className : mod.entrypoints.getOrDefault(key, List.of())) {
                Object instance = entrypointInstances.computeIfAbsent(className, FabricLoaderImpl::create);
                result.add(type.cast(instance));
            }
        }
        return result;
    }

    private static Object create(String className) {
        try {
            // Every entrypoint value is taken as a class name and built with its no-argument
            // constructor; Fabric Loader's default adapter also accepts Class::member references,
            // which here end in the IllegalStateException below.
            Class<?> type = Class.forName(className, true, classLoader());
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entrypoint " + className, exception);
        }
    }

    private synchronized Map<String, Mod> mods() {
        if (mods == null) {
            Map<String, Mod> found = new LinkedHashMap<>();
            try {
                Enumeration<URL> files = classLoader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    Mod mod = read(files.nextElement());
                    found.putIfAbsent(mod.metadata.getId(), mod);
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            readModsFolder(found);
            builtIn(found, "minecraft", "Minecraft", MINECRAFT_VERSION);
            builtIn(found, "fabricloader", "Fabric Loader", LOADER_VERSION);
            builtIn(found, "fabric-api", "Fabric API", FABRIC_API_VERSION);
            mods = found;
        }
        return mods;
    }

    /**
     * Jars in the run folder's mods/ are listed by their fabric.mod.json too; their code is not
     * loaded, so they bring no entrypoints.
     */
    private void readModsFolder(Map<String, Mod> found) {
        Path folder = gameDir.resolve("mods");
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : jars) {
                Mod mod = read(URI.create("jar:" + jar.toUri() + "!/fabric.mod.json").toURL());
                found.putIfAbsent(mod.metadata.getId(), new Mod(mod.metadata, mod.paths, Map.of()));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static void builtIn(Map<String, Mod> found, String id, String name, String version) {
        if (!found.containsKey(id)) {
            Path origin = codeSource();
            found.put(id, new Mod(new Metadata(id, name, version(version)), origin == null ? List.of() : List.of(origin), Map.of()));
        }
    }

    private static Mod read(URL file) throws IOException {
        JsonObject json;
        try (InputStream in = file.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        Version version = version(json.get("version").getAsString());
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    // Only the value of an object entry is read and its adapter field is ignored;
                    // Fabric Loader uses that field to pick the language adapter.
                    classes.add(element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString());
                }
                entrypoints.put(entry.getKey(), List.copyOf(classes));
            }
        }
        return new Mod(new Metadata(id, name, version), origin(file), entrypoints);
    }

    private static Version version(String text) {
        try {
            return Version.parse(text);
        } catch (VersionParsingException exception) {
            throw new IllegalStateException("Invalid mod version " + text, exception);
        }
    }

    /** The folder or jar that holds a fabric.mod.json. */
    private static List<Path> origin(URL file) throws IOException {
        try {
            if ("file".equals(file.getProtocol())) {
                return List.of(Path.of(file.toURI()).getParent());
            }
            if ("jar".equals(file.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) file.openConnection();
                return List.of(Path.of(connection.getJarFileURL().toURI()));
            }
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
        return List.of();
    }

    private static Path codeSource() {
        try {
            var source = FabricLoaderImpl.class.getProtectionDomain().getCodeSource();
            return source == null ? null : Path.of(source.getLocation().toURI());
        } catch (URISyntaxException | RuntimeException exception) {
            return null;
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : FabricLoaderImpl.class.getClassLoader();
    }

    private record Metadata(String getId, String getName, Version getVersion) implements ModMetadata {
    }

    private record Mod(Metadata metadata, List<Path> paths, Map<String, List<String>> entrypoints)
            implements ModContainer, ModOrigin {
        @Override
        public ModMetadata getMetadata() {
            return metadata;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public List<Path> getPaths() {
            return paths;
        }
    }
}
