// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection; keeps the packets sent to the client, runs the serverbound gameplay handlers (an action resets the player's idle clock), teleports and disconnects.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundSpectatorActionPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundTeleportToEntityPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private Consumer<Packet<?>> receiver = packet -> { };
    private Component disconnectReason;

    /** Joins the connection to the player (player.connection is set here). */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayer() { return player; }

    /**
     * Keeps the packet (but not chunk data, which is large) and hands it to the client side's receiver;
     * nothing is sent after a disconnect.
     */
    public void send(Packet<?> packet) {
        if (disconnectReason != null) {
            return;
        }
        if (!(packet instanceof ClientboundLevelChunkWithLightPacket)) {
            sentPackets.add(packet);
        }
        receiver.accept(packet);
    }

    /** Every packet sent so far, oldest first. */
    public List<Packet<?>> sentPackets() { return List.copyOf(sentPackets); }

    /** Where sent packets go on the client side (the start prints chat, action bar and titles from them). */
    public void setReceiver(Consumer<Packet<?>> receiver) { this.receiver = receiver; }

    public boolean isConnected() { return disconnectReason == null; }

    /** The reason given to disconnect, or null while connected. */
    public Component disconnectReason() { return disconnectReason; }

    /** Closes the connection once: fires the disconnect event and removes the player from the player list. */
    public void disconnect(Component reason) {
        if (disconnectReason != null) {
            return;
        }
        disconnectReason = reason;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().remove(player);
    }

    /** Moves the player to the position with the rotation, as the server does for a correction. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // The client's position and rotation are applied exactly as sent, with none of Minecraft's
        // checks for moving too fast or into blocks.
        player.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        player.setOnGround(packet.onGround());
    }

    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getVehicle();
        if (vehicle != null) {
            vehicle.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        }
    }

    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        player.setShiftKeyDown(packet.shift());
    }

    /** Starting to dig breaks the block at once (no dig time): attack callback, then the break events around the removal. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        player.resetLastActionTime();
        // This stub ignores every other action, such as dropping items, swapping hands, releasing
        // a used item, or finishing or aborting a dig, while Minecraft acts on each.
        if (packet.action() != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            return;
        }
        ServerLevel level = player.level();
        if (AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, packet.pos(), packet.direction()) != InteractionResult.PASS) {
            return;
        }
        BlockState state = level.getBlockState(packet.pos());
        BlockEntity blockEntity = level.getBlockEntity(packet.pos());
        if (state.isAir() || !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, packet.pos(), state, blockEntity)) {
            return;
        }
        if (level.destroyBlock(packet.pos(), !player.isCreative(), player)) {
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, packet.pos(), state, blockEntity);
        }
    }

    /** Use callback first; when it passes, the block is used, and when that passes, the item in hand on the block. */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        player.resetLastActionTime();
        ServerLevel level = player.level();
        if (UseBlockCallback.EVENT.invoker().interact(player, level, packet.hand(), packet.hitResult()) != InteractionResult.PASS) {
            return;
        }
        BlockState state = level.getBlockState(packet.hitResult().getBlockPos());
        // The block is used even when the player is sneaking with an item in hand, while Minecraft
        // skips the block and goes straight to the item in that case.
        if (state.useWithoutItem(level, player, packet.hitResult()) != InteractionResult.PASS) {
            return;
        }
        ItemStack stack = player.getItemInHand(packet.hand());
        if (!stack.isEmpty()) {
            stack.useOn(new UseOnContext(player, packet.hand(), packet.hitResult()));
        }
    }

    public void handleUseItem(ServerboundUseItemPacket packet) {
        player.resetLastActionTime();
        ServerLevel level = player.level();
        if (UseItemCallback.EVENT.invoker().interact(player, level, packet.hand()) != InteractionResult.PASS) {
            return;
        }
        ItemStack stack = player.getItemInHand(packet.hand());
        if (!stack.isEmpty()) {
            stack.getItem().use(level, player, packet.hand());
        }
    }

    public void handleAttack(ServerboundAttackPacket packet) {
        player.resetLastActionTime();
        Entity target = player.level().getEntity(packet.entityId());
        if (target == null || target == player) {
            return;
        }
        ServerLevel level = player.level();
        if (AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, target,
                new EntityHitResult(target)) != InteractionResult.PASS) {
            return;
        }
        player.attack(target);
    }

    public void handleInteract(ServerboundInteractPacket packet) {
        player.resetLastActionTime();
        Entity target = player.level().getEntity(packet.entityId());
        if (target == null || target == player) {
            return;
        }
        ServerLevel level = player.level();
        if (UseEntityCallback.EVENT.invoker().interact(player, level, packet.hand(), target, new EntityHitResult(target)) != InteractionResult.PASS) {
            return;
        }
        player.interactOn(target, packet.hand());
    }

    /** Arm swings only animate. */
    public void handleAnimate(ServerboundSwingPacket packet) {
    }

    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.slot() >= 0 && packet.slot() < 9) {
            player.getInventory().setSelectedSlot(packet.slot());
        }
    }

    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu != null && player.containerMenu.containerId == packet.containerId()) {
            player.containerMenu.clicked(packet.slot(), packet.button(), player);
        }
    }

    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu != null && player.containerMenu.containerId == packet.containerId()) {
            player.containerMenu.clickMenuButton(player, packet.buttonId());
        }
    }

    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        player.closeContainer();
    }

    /** The recipe book is not kept. */
    public void handlePlaceRecipe(ServerboundPlaceRecipePacket packet) {
    }

    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (player.isCreative()) {
            player.getInventory().setItem(packet.slot(), packet.itemStack());
        }
    }

    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        // Any action other than START_SPRINTING turns sprinting off here, including leaving a bed
        // or opening the inventory, which leave sprinting unchanged in Minecraft.
        player.setSprinting(packet.action() == ServerboundPlayerCommandPacket.Action.START_SPRINTING);
    }

    /** The line goes to every player as "<name> message". */
    public void handleChat(ServerboundChatPacket packet) {
        player.resetLastActionTime();
        // The line goes out as an unsigned system message, not as the signed player chat that
        // Minecraft sends.
        Component line = Component.literal("<" + player.getPlainTextName() + "> " + packet.message());
        for (ServerPlayer receiver : server.getPlayerList().getPlayers()) {
            receiver.sendSystemMessage(line);
        }
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        player.resetLastActionTime();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    public void handleSignedChatCommand(ServerboundChatCommandSignedPacket packet) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    /** Only spectators may teleport to an entity in their own level. */
    public void handleTeleportToEntityPacket(ServerboundTeleportToEntityPacket packet) {
        // This stub looks only in the player's own level, while Minecraft searches every level of
        // the server and can move the spectator to another dimension.
        Entity target = player.isSpectator() ? player.level().getEntity(packet.uuid()) : null;
        if (target != null) {
            player.snapTo(target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
        }
    }

    /** The spectator menu is not kept. */
    public void handleSpectatorAction(ServerboundSpectatorActionPacket packet) {
    }

    /**
     * Writes the pages into the book and quill in the packet's slot; with a title the book is signed
     * into a written book by the player.
     */
    public void handleEditBook(ServerboundEditBookPacket packet) {
        ItemStack book = player.getInventory().getItem(packet.slot());
        if (book.get(DataComponents.WRITABLE_BOOK_CONTENT) == null) {
            return;
        }
        if (packet.title().isEmpty()) {
            book.set(DataComponents.WRITABLE_BOOK_CONTENT,
                    new WritableBookContent(packet.pages().stream().map(Filterable::passThrough).toList()));
            return;
        }
        ItemStack signed = new ItemStack(Items.WRITTEN_BOOK);
        signed.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(packet.title().get()),
                player.getPlainTextName(), 0,
                packet.pages().stream().map(page -> Filterable.<Component>passThrough(Component.literal(page))).toList(), true));
        player.getInventory().setItem(packet.slot(), signed);
    }

    /** Sign text is not kept. */
    public void handleSignUpdate(ServerboundSignUpdatePacket packet) {
    }
}
