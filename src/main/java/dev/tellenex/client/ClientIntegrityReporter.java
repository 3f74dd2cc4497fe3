package dev.tellenex.client;

import dev.tellenex.network.ClientIntegrityChallengePayload;
import dev.tellenex.network.ClientIntegrityDigests;
import dev.tellenex.network.ClientIntegrityResponsePayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Answers the server's integrity challenge with this client's version, its loaded mods and the
 * fingerprint over both that the server recomputes.
 */
public final class ClientIntegrityReporter {
    private ClientIntegrityReporter() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(
            ClientIntegrityChallengePayload.TYPE,
            (payload, context) -> context.client().execute(() -> respond(payload))
        );
    }

    private static void respond(ClientIntegrityChallengePayload challenge) {
        if (!ClientPlayNetworking.canSend(ClientIntegrityResponsePayload.TYPE)) {
            return;
        }
        String version = FabricLoader.getInstance().getModContainer("tellenex")
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        // Each mod is reported as "id@version", the form the server's denied-mod check splits at
        // '@'. Normalizing here keeps the list the fingerprint covers equal to the one sent.
        List<String> mods = ClientIntegrityDigests.normalize(FabricLoader.getInstance().getAllMods().stream()
            .map(mod -> mod.getMetadata().getId() + "@" + mod.getMetadata().getVersion().getFriendlyString())
            .toList());
        String fingerprint = ClientIntegrityDigests.fingerprint(challenge.nonce(), version, mods);
        ClientPlayNetworking.send(new ClientIntegrityResponsePayload(
            ClientIntegrityResponsePayload.CURRENT_PROTOCOL_VERSION,
            challenge.nonce(),
            version,
            fingerprint,
            mods
        ));
    }
}
