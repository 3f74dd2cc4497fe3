/*
 * Client entry point that wires the mod's client features together. onInitializeClient registers
 * the subsystems, model layers and stockings armour renderer, and loads accessibility settings
 * before the overlay and effect registrations. It then installs per-tick key handling, receivers
 * that feed server payloads into six static state stores, and a disconnect handler that clears
 * those stores and resets the effect classes. Other client code reads the stores through the
 * static getters, and restraint input travels to the server as RestraintInputPayload messages.
 */
package dev.tellenex.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.tellenex.network.ClimateStatePayload;
import dev.tellenex.network.DrunkennessStatePayload;
import dev.tellenex.network.EventStatePayload;
import dev.tellenex.network.OceanBoundaryStatePayload;
import dev.tellenex.network.PngOperationResultPayload;
import dev.tellenex.network.PngTransferChunkPayload;
import dev.tellenex.network.RadiationStatePayload;
import dev.tellenex.network.RestraintInputPayload;
import dev.tellenex.network.RestraintStatePayload;
import dev.tellenex.network.RulesStatePayload;
import dev.tellenex.network.ThermometerScreenPayload;
import dev.tellenex.social.AdminItems;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;

import org.lwjgl.glfw.GLFW;

public final class TellenexClient implements ClientModInitializer {
    /**
     * Attack and use key states from the previous tick, used to send a struggle only on the tick a
     * key goes down.
     */
    private static boolean restraintAttackDown;
    private static boolean restraintUseDown;
    /**
     * The stores are created once and live for the whole client session; disconnect clears them
     * rather than replacing them.
     */
    private static final ClientEventStateStore EVENT_STATE = new ClientEventStateStore();
    private static final ClientClimateStateStore CLIMATE_STATE = new ClientClimateStateStore();
    private static final ClientRadiationStateStore RADIATION_STATE = new ClientRadiationStateStore();
    private static final ClientDrunkennessStateStore DRUNKENNESS_STATE = new ClientDrunkennessStateStore();
    private static final ClientOceanBoundaryStateStore OCEAN_BOUNDARY_STATE = new ClientOceanBoundaryStateStore();
    private static final ClientRestraintStateStore RESTRAINT_STATE = new ClientRestraintStateStore();
    /**
     * The key mappings are registered in the static initializer, with U and R as defaults that the
     * player can rebind.
     */
    private static final KeyMapping OPEN_EVENTS = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.tellenex.open_events",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U,
            KeyMapping.Category.MISC
    ));
    private static final KeyMapping ESCAPE_RESTRAINT = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.tellenex.escape_restraint",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            KeyMapping.Category.MISC
    ));

    @Override
    public void onInitializeClient() {
        UpdateClient.register();
        AuthClient.register();
        ClientIntegrityReporter.register();
        ModelLayerRegistry.registerModelLayer(RestraintRenderLayer.MODEL_LAYER, RestraintRenderLayer::layerDefinition);
        ModelLayerRegistry.registerModelLayer(StockingsArmorRenderer.MODEL_LAYER, StockingsArmorRenderer::layerDefinition);
        ArmorRenderer.register(StockingsArmorRenderer::new, AdminItems.STOCKINGS);
        ClientAccessibility.load();
        HeatOverlayHud.register();
        MoonshineOverlayHud.register();
        OceanBoundaryClientEffects.register();
        MeteorShowerClientEffects.register();
        EclipseClientEffects.register();
        SandstormClientEffects.register();
        EarthquakeClientEffects.register();
        AtmosphericClientEffects.register();
        MoonshineClientEffects.register();
        PngClientCommands.register();
        AccessibilityClientCommands.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Every queued press is drained even when no screen can open, so presses made out of
            // game do not fire later.
            while (OPEN_EVENTS.consumeClick()) {
                if (client.player != null && client.level != null && client.canInterruptScreen()) {
                    client.setScreenAndShow(new EventOverviewScreen(EVENT_STATE));
                }
            }
            // The remaining input handling needs a player and world.
            if (client.player == null || client.level == null) {
                return;
            }
            // Each queued escape press sends one START_ESCAPE naming the player's own entity id.
            while (ESCAPE_RESTRAINT.consumeClick()) {
                ClientPlayNetworking.send(new RestraintInputPayload(
                        RestraintInputPayload.CURRENT_PROTOCOL_VERSION,
                        RestraintInputPayload.Action.START_ESCAPE,
                        client.player.getId()
                ));
            }
            // This is not edge-triggered, and it runs whether or not the player is handcuffed. A
            // HOLD_APPLICATION naming the targeted entity is sent on every tick that use is held
            // while aiming at an entity.
            if (client.options.keyUse.isDown()
                    && client.hitResult instanceof EntityHitResult hit) {
                ClientPlayNetworking.send(new RestraintInputPayload(
                        RestraintInputPayload.CURRENT_PROTOCOL_VERSION,
                        RestraintInputPayload.Action.HOLD_APPLICATION,
                        hit.getEntity().getId()
                ));
            }
            // Outside handcuffs both flags are cleared, so a key already held when the player
            // becomes handcuffed counts as a fresh press on the first handcuffed tick.
            if (!RESTRAINT_STATE.handcuffed(client.player.getId())) {
                restraintAttackDown = false;
                restraintUseDown = false;
                return;
            }
            boolean attackDown = client.options.keyAttack.isDown();
            boolean useDown = client.options.keyUse.isDown();
            // A struggle is sent only on the up-to-down transition, so holding a button sends one
            // message, not one per tick.
            if (attackDown && !restraintAttackDown) {
                ClientPlayNetworking.send(new RestraintInputPayload(
                        RestraintInputPayload.CURRENT_PROTOCOL_VERSION,
                        RestraintInputPayload.Action.STRUGGLE_ATTACK,
                        client.player.getId()
                ));
            }
            if (useDown && !restraintUseDown) {
                ClientPlayNetworking.send(new RestraintInputPayload(
                        RestraintInputPayload.CURRENT_PROTOCOL_VERSION,
                        RestraintInputPayload.Action.STRUGGLE_USE,
                        client.player.getId()
                ));
            }
            // Saved for the next tick's transition check.
            restraintAttackDown = attackDown;
            restraintUseDown = useDown;
        });
        ClientPlayNetworking.registerGlobalReceiver(
                RulesStatePayload.TYPE,
                (payload, context) -> ClientRulesState.apply(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                RestraintStatePayload.TYPE,
                (payload, context) -> RESTRAINT_STATE.apply(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                EventStatePayload.TYPE,
                (payload, context) -> {
                    // A replace payload is a full snapshot, so the store is emptied first;
                    // otherwise the events are applied on top of the existing entries.
                    if (payload.replace()) EVENT_STATE.clear();
                    payload.events().forEach(EVENT_STATE::apply);
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                ClimateStatePayload.TYPE,
                (payload, context) -> CLIMATE_STATE.apply(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                RadiationStatePayload.TYPE,
                (payload, context) -> RADIATION_STATE.apply(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                DrunkennessStatePayload.TYPE,
                (payload, context) -> DRUNKENNESS_STATE.apply(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                OceanBoundaryStatePayload.TYPE,
                (payload, context) -> OCEAN_BOUNDARY_STATE.apply(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                ThermometerScreenPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client().setScreenAndShow(new ThermometerScreen(payload)))
        );
        ClientPlayNetworking.registerGlobalReceiver(
                PngTransferChunkPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // STORED notifies the texture cache and tells the player the hash; REJECTED
                    // reports an invalid transfer; any other result stays silent.
                    PngClientCache.ReceiveResult result = PngClientCache.receive(payload);
                    if (result == PngClientCache.ReceiveResult.STORED) {
                        JournalPngTextures.imageStored(payload.hash());
                        context.player().sendSystemMessage(Component.translatable("message.tellenex.png.cached", payload.hash()));
                    } else if (result == PngClientCache.ReceiveResult.REJECTED) {
                        context.player().sendSystemMessage(Component.translatable("message.tellenex.png.transfer_invalid"));
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(
                PngOperationResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The result code becomes part of the translation key, so "stored" becomes
                    // "message.tellenex.png.stored". The hash is passed as an argument only when
                    // it is non-empty.
                    String key = "message.tellenex.png." + payload.code();
                    Component message = payload.hash().isEmpty()
                            ? Component.translatable(key)
                            : Component.translatable(key, payload.hash());
                    context.player().sendSystemMessage(message);
                    // Only a non-empty hash with code "stored" or "exists" copies the page token
                    // and tells the player it was copied.
                    if (!payload.hash().isEmpty()
                            && (payload.code().equals("stored") || payload.code().equals("exists"))) {
                        PngClientCommands.copyPageToken(payload.hash());
                        context.player().sendSystemMessage(Component.translatable(
                                "message.tellenex.png.page_token_copied"
                        ));
                    }
                })
        );
        // Dropping all per-server state here means the next connection starts empty; the restraint
        // edge flags are reset so no stale press carries over.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            EVENT_STATE.clear();
            CLIMATE_STATE.clear();
            RADIATION_STATE.clear();
            DRUNKENNESS_STATE.clear();
            OCEAN_BOUNDARY_STATE.clear();
            RESTRAINT_STATE.clear();
            ClientRulesState.reset();
            restraintAttackDown = false;
            restraintUseDown = false;
            PngClientCache.clearTransfers();
            JournalPngTextures.clear();
            HeatOverlayHud.reset();
            SandstormClientEffects.reset();
            EarthquakeClientEffects.reset();
            AtmosphericClientEffects.reset();
            OceanBoundaryClientEffects.reset();
            MoonshineClientEffects.reset();
        });
    }

    /**
     * The getters return the live shared stores, so callers see later updates and clears.
     */
    public static ClientEventStateStore eventState() {
        return EVENT_STATE;
    }

    public static ClientClimateStateStore climateState() {
        return CLIMATE_STATE;
    }

    public static ClientRadiationStateStore radiationState() {
        return RADIATION_STATE;
    }

    public static ClientDrunkennessStateStore drunkennessState() {
        return DRUNKENNESS_STATE;
    }

    public static ClientOceanBoundaryStateStore oceanBoundaryState() {
        return OCEAN_BOUNDARY_STATE;
    }

    public static ClientRestraintStateStore restraintState() {
        return RESTRAINT_STATE;
    }
}
