/*
 * A try-with-resources helper. The constructor snapshots the fixture player's inventory copies,
 * selected slot, position as a :tp line, and permissions. join records each extra player. close
 * undoes everything in one pass: joined players leave, then restraints and leash are cleared, then
 * position, open menu, permissions, effects, health, pose and inventory are restored, followed by
 * five server ticks. The static helpers give tests the restraint service and the saved restraint
 * data without needing a Scene.
 */
package dev.tellenex.social;

import dev.tellenex.Tellenex;
import dev.tellenex.social.persistence.PlayerRestraintSavedData;
import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Steps the social tests share: other players joining in front of the fixture player, and putting
 * back what a test changed (inventory, effects, health, place, permissions, restraints).
 */
final class Scene implements AutoCloseable {
    final ServerPlayer player = TellenexFixture.player();
    /**
     * Copies are stored so that later changes to the live stacks do not alter the snapshot.
     */
    private final List<ItemStack> inventory = new ArrayList<>();
    private final int selectedSlot;
    private final String place;
    private final PermissionSet permissions;
    private final List<ServerPlayer> joined = new ArrayList<>();

    Scene() {
        Inventory items = player.getInventory();
        for (int slot = 0; slot < items.getContainerSize(); slot++) {
            inventory.add(items.getItem(slot).copy());
        }
        selectedSlot = items.getSelectedSlot();
        // Locale.ROOT keeps the decimal point as a dot, so the :tp line parses the same in every
        // locale; yaw and pitch are included so the facing is restored too.
        place = String.format(Locale.ROOT, ":tp %s %s %s %s %s", player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        permissions = player.permissions();
    }

    static RestraintService restraintService() {
        // Called first so the fixture is running before the runtime's services are looked up.
        TellenexFixture.host();
        return Tellenex.runtime().context().services().require(RestraintService.class);
    }

    static PlayerRestraintSavedData restraints() {
        // computeIfAbsent creates the restraint data if the world has none yet.
        return TellenexFixture.server().getDataStorage().computeIfAbsent(PlayerRestraintSavedData.TYPE);
    }

    /** A second player joins, where the fixture player joined (without a client, so not signed in). */
    ServerPlayer join(String name) {
        ServerPlayer other = TellenexFixture.host().join(name);
        joined.add(other);
        return other;
    }

    /** The fixture player steps two blocks back from the target, facing it. */
    void face(ServerPlayer target) {
        // Yaw 0 faces +z, so standing 2 blocks toward -z with pitch 0 looks straight at the
        // target.
        TellenexFixture.enter(String.format(Locale.ROOT, ":tp %s %s %s 0 0", target.getX(), target.getY(), target.getZ() - 2.0));
    }

    void leave(ServerPlayer other) {
        // Restraints are cleared before the disconnect; the isConnected check allows for a player
        // that is already gone, such as one that left through leave during a test.
        restraints().clearAll(other.getUUID());
        if (other.connection.isConnected()) {
            other.connection.disconnect(Component.literal("Test over"));
        }
    }

    @Override
    public void close() {
        // Players a test already removed with leave go through again, which the connection check
        // allows.
        joined.forEach(this::leave);
        restraints().clearAll(player.getUUID());
        // The fixture player's own restraints and leash are cleared before it is moved, so nothing
        // ties it to where it was.
        restraintService().clearLeash(player, false);
        TellenexFixture.enter(":sneak off", place);
        player.closeContainer();
        player.setPermissions(permissions);
        // The effect list is copied because removing effects while going over the live collection
        // would change it.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
            player.removeEffect(effect.getEffect());
        }
        player.setHealth(player.getMaxHealth());
        player.hurtTime = 0;
        player.setPose(Pose.STANDING);
        Inventory items = player.getInventory();
        for (int slot = 0; slot < inventory.size(); slot++) {
            // The stored copies are put back slot by slot, in the order the constructor read them.
            items.setItem(slot, inventory.get(slot));
        }
        items.setSelectedSlot(selectedSlot);
        // Five ticks let the server process the restored state before the next test.
        TellenexFixture.host().tick(5);
    }
}
