/*
 * Checks a signed release manifest over HTTPS, then downloads, verifies and stages the matching
 * mod jar so that an external helper process can swap it in after the JVM exits. registerCallbacks
 * wires the service to the server: a periodic check on the tick loop, a shutdown hook that
 * launches the helper, a boot confirmation that cleans up after an applied update, and a receiver
 * that disconnects clients whose version differs when exact versions are required. Checks and
 * downloads run on one daemon thread, and the busy flag lets only one of them run at a time.
 * Progress is published as an immutable Snapshot that is replaced on each state change. The
 * pending-update.json file carries the staged jar, backup path and expected hash from staging to
 * the shutdown hook and to the next boot.
 */
package dev.tellenex.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.network.VersionHelloPayload;
import dev.tellenex.network.VersionRequirementPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class UpdateService {
    /**
     * Pretty printing only affects how the pending-update file looks on disk; readPending parses
     * it back with the same instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 1024 * 1024 = 1,048,576 bytes is the cap that fetch enforces while reading the manifest
     * body.
     */
    private static final long MAXIMUM_MANIFEST_BYTES = 1024 * 1024;

    private final TellenexConfig.Updates config;
    private final Logger logger;
    private final ModContainer container;
    private final String currentVersion;
    private final Path updaterRoot;
    private final Path pendingPath;
    private final Path appliedPath;
    private final Optional<Path> currentJar;
    private final HttpClient http;
    private final ExecutorService executor;
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicReference<Snapshot> snapshot;
    /**
     * The manifest and its URI are written by the check thread and read by downloadAvailableAsync
     * on a caller thread, hence volatile; they are read into locals there so the two stay paired.
     */
    private volatile UpdateManifest availableManifest;
    private volatile URI availableManifestUri;
    /**
     * Long.MAX_VALUE keeps the tick handler from checking before SERVER_STARTED sets the first
     * real tick.
     */
    private volatile long nextServerCheckTick = Long.MAX_VALUE;

    public UpdateService(TellenexConfig.Updates config, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.container = FabricLoader.getInstance().getModContainer("tellenex").orElseThrow();
        this.currentVersion = container.getMetadata().getVersion().getFriendlyString();
        this.updaterRoot = FabricLoader.getInstance().getConfigDir()
                .resolve("tellenex-updater").toAbsolutePath().normalize();
        this.pendingPath = updaterRoot.resolve("pending-update.json");
        this.appliedPath = updaterRoot.resolve("applied-update.json");
        // Picks the first origin path that is a regular .jar file; in a development run the origin
        // is a class directory, so this stays empty and downloadAndStage refuses to stage.
        this.currentJar = container.getOrigin().getPaths().stream()
                .map(Path::toAbsolutePath).map(Path::normalize)
                .filter(path -> Files.isRegularFile(path)
                        && path.getFileName().toString().endsWith(".jar"))
                .findFirst();
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Tellenex-Updater");
            // As a daemon thread, the updater never keeps the JVM alive at shutdown.
            thread.setDaemon(true);
            return thread;
        });
        // DISABLED is set only here, so a service built with updates off stays DISABLED unless a
        // check is attempted anyway, which checkAsync also rejects.
        this.snapshot = new AtomicReference<>(new Snapshot(config.enabled()
                ? State.IDLE : State.DISABLED, currentVersion, "", ""));
    }

    public void registerCallbacks() {
        // The hook runs during JVM shutdown, after the server has stopped, which is when the
        // helper can replace the jar.
        Runtime.getRuntime().addShutdownHook(new Thread(
                this::launchHelperIfPending, "Tellenex-Updater-Launcher"));
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            confirmSuccessfulBoot();
            // The first periodic check comes 20 ticks after start; confirmSuccessfulBoot runs
            // first so that a just-applied update is confirmed before any new check.
            nextServerCheckTick = server.getTickCount() + 20;
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!config.enabled() || server.getTickCount() < nextServerCheckTick) {
                return;
            }
            // The next deadline is set before the check starts, so a check that fails or is
            // dropped by the busy flag still waits a full interval. For example, 30 minutes gives
            // 30 * 60 * 20 = 36,000 ticks.
            nextServerCheckTick = server.getTickCount()
                    + config.checkIntervalMinutes() * 60L * 20L;
            checkAsync(config.automaticDownload());
        });
        ServerPlayNetworking.registerGlobalReceiver(VersionHelloPayload.TYPE,
                (payload, context) -> context.server().execute(
                        () -> receiveVersion(context.player(), payload)));
    }

    public void checkAsync(boolean download) {
        checkAsync(download, null, URI.create(config.manifestUrl()));
    }

    public void ensureRequiredVersionAsync(String requiredVersion, String manifestUrl) {
        checkAsync(true, requiredVersion, URI.create(manifestUrl));
    }

    private void checkAsync(boolean download, String requiredVersion, URI manifestUri) {
        // A second request made while one is running is dropped silently rather than queued.
        if (!config.enabled() || !busy.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            try {
                set(State.CHECKING, "", "checking");
                UpdateManifest manifest = UpdateManifest.parse(new String(
                        fetch(manifestUri, MAXIMUM_MANIFEST_BYTES), StandardCharsets.UTF_8));
                // The signature is checked before any manifest field is trusted for compatibility
                // or download decisions.
                UpdateVerification.verifySignature(manifest);
                validateCompatibility(manifest, manifestUri, requiredVersion);
                // The manifest is a candidate only if its version differs and is newer, or
                // downgrades are allowed. For example, with current 1.2.0 and manifest 1.1.0 and
                // downgrades off, newer returns false, so the state becomes UP_TO_DATE.
                boolean candidate = !manifest.version().equals(currentVersion)
                        && (config.allowDowngrade()
                        || UpdateVerification.newer(currentVersion, manifest.version()));
                if (!candidate) {
                    set(State.UP_TO_DATE, manifest.version(), "up_to_date");
                    return;
                }
                // The URI is stored before the manifest, so downloadAvailableAsync never sees a
                // new manifest paired with an older URI that was stored earlier.
                availableManifestUri = manifestUri;
                availableManifest = manifest;
                set(State.AVAILABLE, manifest.version(), "available");
                if (download) {
                    downloadAndStage(manifest, manifestUri);
                }
            } catch (Exception exception) {
                set(State.ERROR, "", safeMessage(exception));
                logger.warn("Tellenex update check failed: {}", safeMessage(exception));
            } finally {
                // The flag is cleared in finally, so a failed check does not block later checks.
                busy.set(false);
            }
        });
    }

    public void downloadAvailableAsync() {
        UpdateManifest manifest = availableManifest;
        URI manifestUri = availableManifestUri;
        // Nothing happens until a check has found a candidate, or while another task holds the
        // flag.
        if (manifest == null || !busy.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            try {
                downloadAndStage(manifest, manifestUri);
            } catch (Exception exception) {
                set(State.ERROR, manifest.version(), safeMessage(exception));
                logger.warn("Tellenex update download failed: {}", safeMessage(exception));
            } finally {
                busy.set(false);
            }
        });
    }

    private void downloadAndStage(UpdateManifest manifest, URI manifestUri) throws Exception {
        Path activeJar = currentJar.orElseThrow(() ->
                new IllegalStateException("Updater cannot replace a development class directory"));
        set(State.DOWNLOADING, manifest.version(), "downloading");
        Files.createDirectories(updaterRoot.resolve("staged"));
        // safeVersion keeps the version from adding path separators to the file name. For example,
        // 1.2.0+mc1.21 becomes tellenex-1.2.0_mc1.21.jar.part.
        Path part = updaterRoot.resolve("staged/tellenex-"
                + safeVersion(manifest.version()) + ".jar.part");
        Path staged = updaterRoot.resolve("staged/tellenex-"
                + safeVersion(manifest.version()) + ".jar");
        try {
            // The limit is the smaller of the configured cap and the declared size, so the stream
            // is cut off as soon as it passes what the manifest promised. The download must also
            // come from the manifest's host.
            DownloadResult downloaded = download(URI.create(manifest.url()),
                    manifestUri.getHost(), part, Math.min(config.maximumDownloadBytes(),
                            manifest.size()));
            if (downloaded.size() != manifest.size()) {
                throw new SecurityException("Downloaded size differs from manifest");
            }
            // HexFormat.of() formats lowercase, so this String comparison only matches a lowercase
            // manifest hash.
            if (!downloaded.sha256().equals(manifest.sha256())) {
                throw new SecurityException("Downloaded SHA-256 differs from manifest");
            }
            set(State.VERIFYING, manifest.version(), "verifying");
            // The whole-file hash has already passed at this point; the artifact verifier does its
            // further checks on the .part file before it is given its final name.
            UpdateArtifactVerifier.verify(part, manifest, config.maximumDownloadBytes());
            // Only one staged jar is kept: an older staged file with a different name is removed
            // before the new one takes its place.
            PendingUpdate previous = readPending().orElse(null);
            if (previous != null) {
                Path previousStaged = Path.of(previous.stagedJar())
                        .toAbsolutePath().normalize();
                if (!previousStaged.equals(staged)) {
                    safeDeleteStaged(previousStaged);
                }
            }
            move(part, staged);
            Path backup = updaterRoot.resolve("backup/tellenex-previous.jar");
            PendingUpdate pending = new PendingUpdate(activeJar.toString(),
                    staged.toString(), backup.toString(), manifest.sha256(),
                    manifest.version());
            // The pending file is written only after the jar is in place, so a pending record
            // never points at a jar that is still being moved.
            writeJsonAtomically(pendingPath, GSON.toJson(pending));
            set(State.STAGED, manifest.version(), "restart_required");
            logger.info("Tellenex {} is staged and will be applied after shutdown",
                    manifest.version());
        } finally {
            // After a successful move the .part file no longer exists and this does nothing; on
            // any failure it removes the partial or rejected download.
            Files.deleteIfExists(part);
        }
    }

    private void validateCompatibility(UpdateManifest manifest,
                                       URI manifestUri,
                                       String requiredVersion) throws Exception {
        if (!manifest.channel().equals(config.channel())) {
            throw new SecurityException("Update channel is not allowed");
        }
        if (requiredVersion != null && !manifest.version().equals(requiredVersion)) {
            throw new SecurityException("Manifest does not provide the server-required version");
        }
        if (!FabricLoader.getInstance().getRawGameVersion().equals(manifest.minecraft())) {
            throw new SecurityException("Minecraft version is incompatible");
        }
        String loader = installedVersion("fabricloader");
        String api = installedVersion("fabric-api");
        // Both dependency versions come from the running loader, and installedVersion throws if
        // either mod is missing, which ends the check as ERROR.
        if (!UpdateVerification.atLeast(loader, manifest.minimumLoader())) {
            throw new SecurityException("Fabric Loader is older than the release minimum");
        }
        if (!UpdateVerification.atLeast(api, manifest.minimumFabricApi())) {
            throw new SecurityException("Fabric API is older than the release minimum");
        }
        if (manifest.size() > config.maximumDownloadBytes()) {
            throw new SecurityException("Update exceeds maximum size");
        }
        URI download = URI.create(manifest.url());
        UpdateVerification.validateHttps(manifestUri);
        UpdateVerification.validateHttps(download);
        // The download is pinned to the host that served the signed manifest; request enforces the
        // same host on every redirect.
        if (!manifestUri.getHost().equalsIgnoreCase(download.getHost())) {
            throw new SecurityException("Download host differs from pinned manifest host");
        }
        // The result is discarded; a version that Fabric cannot parse throws here and rejects the
        // manifest before any state change.
        Version.parse(manifest.version());
    }

    private DownloadResult download(URI uri,
                                    String allowedHost,
                                    Path output,
                                    long maximumBytes) throws Exception {
        HttpResponse<InputStream> response = request(uri, allowedHost, 0);
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("HTTP " + response.statusCode());
        }
        // A missing Content-Length gives -1 and passes; the loop below still enforces the limit as
        // bytes arrive.
        long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (declared > maximumBytes) {
            response.body().close();
            throw new SecurityException("Content-Length exceeds limit");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream input = response.body();
             OutputStream target = Files.newOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            // read returns -1 at end of stream; a zero-length read is skipped so it neither counts
            // toward the total nor changes the digest.
            for (int read; (read = input.read(buffer)) >= 0; ) {
                if (read == 0) {
                    continue;
                }
                total += read;
                // The check comes before the write, so no byte beyond the limit reaches the file
                // or the digest.
                if (total > maximumBytes) {
                    throw new SecurityException("Download exceeds limit");
                }
                digest.update(buffer, 0, read);
                target.write(buffer, 0, read);
            }
        }
        return new DownloadResult(total, HexFormat.of().formatHex(digest.digest()));
    }

    private byte[] fetch(URI uri, long maximumBytes) throws Exception {
        // The allowed host is the manifest's own host, so redirects for the manifest cannot leave
        // it.
        HttpResponse<InputStream> response = request(uri, uri.getHost(), 0);
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("HTTP " + response.statusCode());
        }
        try (InputStream input = response.body();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int read; (read = input.read(buffer)) >= 0; ) {
                if (read == 0) {
                    continue;
                }
                total += read;
                if (total > maximumBytes) {
                    throw new SecurityException("Manifest exceeds limit");
                }
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    private HttpResponse<InputStream> request(URI uri,
                                              String allowedHost,
                                              int redirects) throws Exception {
        UpdateVerification.validateHttps(uri);
        if (!uri.getHost().equalsIgnoreCase(allowedHost)) {
            throw new SecurityException("Redirect host is not allowed");
        }
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Tellenex-Updater/" + currentVersion)
                .GET().build();
        HttpResponse<InputStream> response = http.send(request,
                HttpResponse.BodyHandlers.ofInputStream());
        // Redirects are followed manually so every hop stays on HTTPS and the pinned host.
        if (response.statusCode() >= 300 && response.statusCode() < 400) {
            // A 3xx body is not read; it is closed so the connection is released before the next
            // hop.
            InputStream ignored = response.body();
            if (ignored != null) {
                ignored.close();
            }
            // The depth starts at 0 and grows by one per hop, so at most three redirects are
            // followed; a fourth 3xx answer throws.
            if (redirects >= 3) {
                throw new SecurityException("Too many update redirects");
            }
            String location = response.headers().firstValue("Location")
                    .orElseThrow(() -> new SecurityException("Redirect has no Location"));
            // Relative Location values are resolved against the URI that returned them.
            URI redirected = uri.resolve(location);
            UpdateVerification.validateHttps(redirected);
            return request(redirected, allowedHost, redirects + 1);
        }
        return response;
    }

    private void receiveVersion(ServerPlayer player, VersionHelloPayload hello) {
        // Mismatched clients are only turned away when updates are enabled and exact versions are
        // required.
        if (!config.enabled() || !config.requireExactVersion()) {
            return;
        }
        // The client must match the exact mod version and TellenexProtocol.CURRENT_VERSION;
        // anything else is disconnected.
        if (hello.modVersion().equals(currentVersion)
                && hello.protocolVersion() == TellenexProtocol.CURRENT_VERSION) {
            return;
        }
        // The requirement packet is sent only if the client registered that channel; the client is
        // disconnected either way.
        if (ServerPlayNetworking.canSend(player, VersionRequirementPayload.TYPE)) {
            ServerPlayNetworking.send(player, new VersionRequirementPayload(
                    currentVersion, TellenexProtocol.CURRENT_VERSION,
                    config.manifestUrl()));
        }
        set(State.UPDATE_REQUIRED, currentVersion, "server_requires_update");
        player.connection.disconnect(Component.translatable(
                "message.tellenex.update.server_requires_update", currentVersion));
    }

    /**
     * Runs on SERVER_STARTED and is synchronized with clearPending so that both never edit the
     * pending file at once. Cleanup happens only when the applied marker exists and the pending
     * target equals the version now running, which shows the staged jar booted.
     */
    public synchronized void confirmSuccessfulBoot() {
        try {
            PendingUpdate pending = readPending().orElse(null);
            if (pending == null || !Files.exists(appliedPath)
                    || !pending.targetVersion().equals(currentVersion)) {
                return;
            }
            Path backup = Path.of(pending.backupJar()).toAbsolutePath().normalize();
            // The backup is deleted only if it lies inside updaterRoot, so a pending file that
            // names another path cannot delete files elsewhere.
            if (backup.startsWith(updaterRoot)) {
                Files.deleteIfExists(backup);
            }
            Files.deleteIfExists(appliedPath);
            Files.deleteIfExists(pendingPath);
            logger.info("Confirmed Tellenex {} boot; removed temporary update backup",
                    currentVersion);
        } catch (Exception exception) {
            // Failures are only logged; the marker files stay and the next boot tries again.
            logger.warn("Could not finalize a successful Tellenex update", exception);
        }
    }

    public synchronized void clearPending() {
        try {
            PendingUpdate pending = readPending().orElse(null);
            if (pending != null) {
                // safeDeleteStaged throws for paths outside staging, which skips deleting the
                // pending file and sets ERROR.
                safeDeleteStaged(Path.of(pending.stagedJar()));
            }
            Files.deleteIfExists(pendingPath);
            // Only a STAGED snapshot goes back to IDLE; other states such as an in-progress check
            // are left alone.
            if (snapshot.get().state() == State.STAGED) {
                set(State.IDLE, "", "cleared");
            }
        } catch (Exception exception) {
            set(State.ERROR, "", safeMessage(exception));
        }
    }

    private void launchHelperIfPending() {
        if (!config.enabled() || !config.applyOnShutdown()) {
            return;
        }
        try {
            PendingUpdate pending = readPending().orElse(null);
            // A pending record whose staged jar is gone is ignored, so the helper is never started
            // without a file to install.
            if (pending == null || !Files.isRegularFile(Path.of(pending.stagedJar()))) {
                return;
            }
            Path helperRoot = updaterRoot.resolve("helper-classes");
            // The helper class is copied out of the mod jar into its own class directory, so the
            // helper process does not load classes from the jar it replaces.
            Path helperClass = helperRoot.resolve("dev/tellenex/update/UpdaterHelper.class");
            Files.createDirectories(helperClass.getParent());
            try (InputStream input = UpdaterHelper.class.getResourceAsStream(
                    "/dev/tellenex/update/UpdaterHelper.class")) {
                if (input == null) {
                    throw new IllegalStateException("Updater helper class resource is missing");
                }
                Files.copy(input, helperClass, StandardCopyOption.REPLACE_EXISTING);
            }
            // On Windows, javaw.exe starts the helper without a console window; elsewhere the
            // plain java launcher is used.
            String executable = System.getProperty("os.name").toLowerCase(Locale.ROOT)
                    .contains("windows") ? "javaw.exe" : "java";
            Path javaExecutable = Path.of(System.getProperty("java.home"), "bin", executable);
            // Arguments are positional: this JVM's pid, the current jar, staged jar, backup jar,
            // expected hash, pending and applied marker paths, and target version.
            ProcessBuilder builder = new ProcessBuilder(javaExecutable.toString(),
                    "-cp", helperRoot.toString(), UpdaterHelper.class.getName(),
                    Long.toString(ProcessHandle.current().pid()), pending.currentJar(),
                    pending.stagedJar(), pending.backupJar(), pending.expectedHash(),
                    pendingPath.toString(), appliedPath.toString(), pending.targetVersion());
            Files.createDirectories(updaterRoot);
            // The helper's stdout and stderr are merged and appended to helper.log, as no one
            // reads its output after this JVM exits.
            builder.redirectErrorStream(true).redirectOutput(
                    ProcessBuilder.Redirect.appendTo(updaterRoot.resolve("helper.log").toFile()));
            builder.start();
        } catch (Exception exception) {
            logger.error("Could not launch the external Tellenex updater helper", exception);
        }
    }

    private Optional<PendingUpdate> readPending() {
        try {
            if (!Files.isRegularFile(pendingPath)) {
                return Optional.empty();
            }
            // An empty or null parse result gives an empty Optional.
            return Optional.ofNullable(GSON.fromJson(Files.readString(
                    pendingPath, StandardCharsets.UTF_8), PendingUpdate.class));
        } catch (Exception exception) {
            // A malformed file is reported as no pending update, but the file stays on disk.
            logger.warn("Ignoring malformed pending update", exception);
            return Optional.empty();
        }
    }

    private void safeDeleteStaged(Path path) throws Exception {
        // The path is normalized before the prefix test, so .. segments cannot escape the staging
        // directory.
        Path normalized = path.toAbsolutePath().normalize();
        Path stagedRoot = updaterRoot.resolve("staged");
        if (!normalized.startsWith(stagedRoot)) {
            throw new SecurityException("Refusing to delete a path outside updater staging");
        }
        Files.deleteIfExists(normalized);
    }

    private static void writeJsonAtomically(Path path, String json) throws Exception {
        Files.createDirectories(path.getParent());
        // The temporary file is a sibling, such as pending-update.json.tmp, so the final move
        // stays within one directory.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, json, StandardCharsets.UTF_8);
        move(temporary, path);
    }

    private static void move(Path source, Path target) throws Exception {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // Without atomic move support the replacement is still made, but not atomically.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private String installedVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .orElseThrow(() -> new IllegalStateException(
                        "Required dependency is not installed: " + modId))
                .getMetadata().getVersion().getFriendlyString();
    }

    private static String safeVersion(String version) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore.
        return version.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // Exceptions with no message are reported by their class name, so the snapshot detail is
        // never blank.
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName() : message;
    }

    private void set(State state, String availableVersion, String detail) {
        // A fresh record replaces the old one, so readers of snapshot() always see state, versions
        // and detail from the same update.
        snapshot.set(new Snapshot(
                state, currentVersion, availableVersion, detail));
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    public String currentVersion() {
        return currentVersion;
    }

    public enum State {
        DISABLED, IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING,
        VERIFYING, STAGED, UPDATE_REQUIRED, ERROR
    }

    public record Snapshot(State state, String currentVersion,
                           String availableVersion, String detail) {
    }

    private record DownloadResult(long size, String sha256) {
    }
}
