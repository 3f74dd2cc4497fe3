/*
 * Maps an image hash to a GUI texture for the journal. It checks the hash, then an in-memory LRU
 * of registered textures, then the on-disk client cache. If that also fails, it asks the server
 * through a PngRequestPayload. The three maps are shared static state. TEXTURES holds at most 32
 * registered textures, and the two timestamp maps throttle cache re-reads and network requests to
 * one per hash every 5 seconds. imageStored() clears that throttling once a file lands in the
 * cache, and clear() releases every texture.
 */
package dev.tellenex.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tellenex.network.PngRequestPayload;
import dev.tellenex.notes.PngImageModel;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Small LRU cache that turns validated cache files into GUI textures. */
public final class JournalPngTextures {
    private static final int MAX_LOADED_TEXTURES = 32;
    private static final int MAX_TRACKED_HASHES = 256;
    private static final long REQUEST_RETRY_MILLIS = 5_000L;
    /**
     * Access order is set to true, so iteration starts at the least recently used hash, and get
     * counts as a use. Eviction relies on that order.
     */
    private static final Map<String, Texture> TEXTURES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Access-ordered for the same reason. putBounded keeps this map and the failure map at 256
     * hashes at most.
     */
    private static final Map<String, Long> REQUEST_TIMES = new LinkedHashMap<>(16, 0.75f, true);
    private static final Map<String, Long> LOAD_FAILURE_TIMES = new LinkedHashMap<>(16, 0.75f, true);

    private JournalPngTextures() {
    }

    public static Result resolve(String hash) {
        // A malformed hash is refused before any file or network access.
        if (!PngImageModel.validHash(hash)) {
            return Result.unavailable();
        }
        Texture cached = TEXTURES.get(hash);
        if (cached != null) {
            return Result.ready(cached);
        }
        long now = System.currentTimeMillis();
        Long previousFailure = LOAD_FAILURE_TIMES.get(hash);
        // The cache file is read only if it exists and has not failed to load in the last 5 s.
        if (Files.isRegularFile(PngClientCache.path(hash))
            && (previousFailure == null || now - previousFailure >= REQUEST_RETRY_MILLIS)) {
            Texture loaded = load(hash);
            if (loaded != null) {
                return Result.ready(loaded);
            }
            // Remember the failure so a corrupt cache file is not re-read on every call.
            putBounded(LOAD_FAILURE_TIMES, hash, now);
        }
        // LOADING is reported whenever a request can be sent, even when the throttle skipped
        // sending this time.
        return request(hash) ? Result.loading() : Result.unavailable();
    }

    public static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        for (Texture texture : TEXTURES.values()) {
            minecraft.getTextureManager().release(texture.identifier());
        }
        TEXTURES.clear();
        REQUEST_TIMES.clear();
        LOAD_FAILURE_TIMES.clear();
    }

    /** Clears the retry state for an image that has just been written to the cache. */
    public static void imageStored(String hash) {
        // Dropping the failure time lets the next resolve read the new file at once instead of
        // waiting out the 5 s window.
        REQUEST_TIMES.remove(hash);
        LOAD_FAILURE_TIMES.remove(hash);
    }

    private static Texture load(String hash) {
        NativeImage image = null;
        DynamicTexture dynamicTexture = null;
        try {
            byte[] bytes = Files.readAllBytes(PngClientCache.path(hash));
            PngImageModel.Metadata metadata = PngImageModel.validate(bytes);
            // Both the content hash and the decoded size must match the validated metadata, or the
            // file is treated as unusable and nothing is registered.
            if (!metadata.hash().equals(hash)) {
                return null;
            }
            image = NativeImage.read(bytes);
            if (image.getWidth() != metadata.width() || image.getHeight() != metadata.height()) {
                return null;
            }
            Identifier identifier = Identifier.fromNamespaceAndPath("tellenex", "journal_png/" + hash);
            dynamicTexture = new DynamicTexture(() -> "Tellenex journal PNG " + hash, image);
            image = null; // The dynamic texture owns it after construction.
            Minecraft.getInstance().getTextureManager().register(identifier, dynamicTexture);
            dynamicTexture = null; // TextureManager owns this reference after successful registration.
            Texture texture = new Texture(identifier, metadata.width(), metadata.height());
            // Eviction runs before the insert so the map never holds more than 32 textures.
            evictIfFull();
            TEXTURES.put(hash, texture);
            REQUEST_TIMES.remove(hash);
            LOAD_FAILURE_TIMES.remove(hash);
            return texture;
        } catch (IOException | PngImageModel.ValidationException ignored) {
            return null;
        } finally {
            if (dynamicTexture != null) {
                dynamicTexture.close();
            }
            if (image != null) {
                image.close();
            }
        }
    }

    private static boolean request(String hash) {
        if (!ClientPlayNetworking.canSend(PngRequestPayload.TYPE)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long previous = REQUEST_TIMES.get(hash);
        // At most one request per hash is sent every 5 s, counted from the last send.
        if (previous == null || now - previous >= REQUEST_RETRY_MILLIS) {
            ClientPlayNetworking.send(new PngRequestPayload(hash));
            putBounded(REQUEST_TIMES, hash, now);
        }
        return true;
    }

    private static void evictIfFull() {
        // Once the map is full, the least recently used texture is removed and released from the
        // texture manager, so its GPU memory is freed.
        if (TEXTURES.size() < MAX_LOADED_TEXTURES) {
            return;
        }
        Iterator<Texture> iterator = TEXTURES.values().iterator();
        Texture oldest = iterator.next();
        iterator.remove();
        Minecraft.getInstance().getTextureManager().release(oldest.identifier());
    }

    private static void putBounded(Map<String, Long> map, String hash, long timestamp) {
        // Eviction happens only when adding a new hash at the cap. Refreshing an existing hash
        // just updates its time.
        if (!map.containsKey(hash) && map.size() >= MAX_TRACKED_HASHES) {
            Iterator<String> iterator = map.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
        map.put(hash, timestamp);
    }

    public enum Status {
        READY,
        LOADING,
        UNAVAILABLE
    }

    public record Texture(Identifier identifier, int width, int height) {
    }

    /**
     * texture is non-null only for READY. LOADING and UNAVAILABLE carry null.
     */
    public record Result(Status status, Texture texture) {
        private static Result ready(Texture texture) {
            return new Result(Status.READY, texture);
        }

        private static Result loading() {
            return new Result(Status.LOADING, null);
        }

        private static Result unavailable() {
            return new Result(Status.UNAVAILABLE, null);
        }
    }
}
