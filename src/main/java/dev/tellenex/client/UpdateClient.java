/*
 * Connects the update service to the client's lifecycle and networking. The service is resolved
 * once, and all three handlers use it. At client start it confirms a successful boot and starts an
 * update check. On joining a server it announces the local version if the server accepts that
 * payload. When the server sends a version requirement, it starts an async check for that version
 * and tells the player.
 */
package dev.tellenex.client;

import dev.tellenex.Tellenex;
import dev.tellenex.network.VersionHelloPayload;
import dev.tellenex.network.VersionRequirementPayload;
import dev.tellenex.update.UpdateService;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;

public final class UpdateClient {
    private UpdateClient() {}

    public static void register() {
        UpdateService service = Tellenex.runtime().context().services().require(UpdateService.class);
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            service.confirmSuccessfulBoot();
            service.checkAsync(true);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The hello is sent only when the server has registered that payload type.
            if (ClientPlayNetworking.canSend(VersionHelloPayload.TYPE)) {
                ClientPlayNetworking.send(VersionHelloPayload.current(service.currentVersion()));
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(
            VersionRequirementPayload.TYPE,
            (payload, context) -> {
                context.client().execute(() -> {
                    service.ensureRequiredVersionAsync(payload.requiredVersion(), payload.manifestUrl());
                    // There may be no player yet when the requirement arrives, so the chat notice
                    // is skipped in that case. The update check still starts.
                    if (context.client().player != null) {
                        context.client().player.sendSystemMessage(
                            Component.translatable("message.tellenex.update.server_requires_update", payload.requiredVersion())
                        );
                    }
                });
            }
        );
    }
}
