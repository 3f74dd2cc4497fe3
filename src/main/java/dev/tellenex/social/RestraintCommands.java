/*
 * Builds the command tree with Brigadier and maps each branch to a call on RestraintService. The
 * moderator permission check sits on the restraint node, so every subcommand under it inherits it.
 * All four removal branches share one handler chosen by an integer kind, and both setowner
 * branches share one builder chosen by a boolean. Status reads the stored restraint entry and its
 * two stacks into a one-line report.
 */
package dev.tellenex.social;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.tellenex.social.persistence.PlayerRestraintEntry;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Moderator commands under /tellenex restraint: status, remove (all, collar, cuffs or leash) and
 * setowner (collar or cuffs).
 */
public final class RestraintCommands {
    private RestraintCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, RestraintService service) {
        dispatcher.register(Commands.literal("tellenex")
                .then(Commands.literal("restraint")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .then(Commands.literal("status")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> status(context, service))))
                        .then(Commands.literal("remove")
                                .then(Commands.literal("all").then(target(context -> remove(context, service, 0))))
                                .then(Commands.literal("collar").then(target(context -> remove(context, service, 1))))
                                .then(Commands.literal("cuffs").then(target(context -> remove(context, service, 2))))
                                .then(Commands.literal("leash").then(target(context -> remove(context, service, 3)))))
                        .then(Commands.literal("setowner")
                                .then(Commands.literal("collar").then(ownerTarget(service, true)))
                                .then(Commands.literal("cuffs").then(ownerTarget(service, false))))));
    }

    /**
     * Shared player "target" argument for the remove branches; the command runs once the target
     * resolves.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, EntitySelector> target(Command<CommandSourceStack> command) {
        return Commands.argument("target", EntityArgument.player()).executes(command);
    }

    /**
     * Chains a target and then an owner player argument, and the collar flag picks which service
     * setter runs; if either player fails to resolve, a syntax error is raised before anything
     * changes.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, EntitySelector> ownerTarget(RestraintService service, boolean collar) {
        return Commands.argument("target", EntityArgument.player())
                .then(Commands.argument("owner", EntityArgument.player()).executes(context -> {
                    ServerPlayer target = EntityArgument.getPlayer(context, "target");
                    ServerPlayer owner = EntityArgument.getPlayer(context, "owner");
                    if (collar) {
                        service.setCollarOwner(target, owner);
                    } else {
                        service.setHandcuffOwner(target, owner);
                    }
                    // Passing true also sends this feedback to other operators.
                    context.getSource().sendSuccess(() -> Component.literal("Restraint owner updated"), true);
                    return 1;
                }));
    }

    private static int status(CommandContext<CommandSourceStack> context, RestraintService service) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        // With no stored entry the whole report is just "none", so leash state is not shown
        // either.
        Optional<PlayerRestraintEntry> state = service.state(target.getUUID());
        String value = state.map(restraints -> {
            ItemStack collar = restraints.collarStack();
            ItemStack cuffs = restraints.handcuffStack();
            RestraintOwnerData collarOwner = collar.get(AdminItems.RESTRAINT_OWNER);
            RestraintOwnerData cuffOwner = cuffs.get(AdminItems.RESTRAINT_OWNER);
            // An undyed collar reports the default 0x18181B; the format pads to six hex digits, so
            // a colour of 0xFF prints as #0000FF.
            String color = String.format("#%06X", collar.getOrDefault(DataComponents.DYED_COLOR, new DyedItemColor(0x18181B)).rgb());
            ServerLevel level = target.level();
            // Fields run in a fixed order: collar presence, owner, colour and the three
            // enchantment levels, then cuffs presence, captor and integrity, then the leash flag,
            // with "-" for a missing owner.
            return "collar=" + !collar.isEmpty()
                    + " owner=" + (collarOwner == null ? "-" : collarOwner.ownerName())
                    + " color=" + color
                    + " healing=" + RestraintEnchantments.level(level, collar, RestraintEnchantments.HEALING)
                    + " tight_leash=" + RestraintEnchantments.level(level, collar, RestraintEnchantments.TIGHT_LEASH)
                    + " spiked=" + RestraintEnchantments.level(level, collar, RestraintEnchantments.SPIKED)
                    + "; cuffs=" + !cuffs.isEmpty()
                    + " captor=" + (cuffOwner == null ? "-" : cuffOwner.ownerName())
                    + " integrity=" + restraints.restraintIntegrity()
                    + "; leash=" + service.isLeashed(target.getUUID());
        }).orElse("none");
        // Passing false keeps this report to the caller only.
        context.getSource().sendSuccess(() -> Component.literal(target.getPlainTextName() + ": " + value), false);
        return 1;
    }

    // kind: 0 = all, 1 = collar, 2 = cuffs, 3 = leash
    private static int remove(CommandContext<CommandSourceStack> context, RestraintService service, int kind) throws CommandSyntaxException {
        // Kind 0 runs all three removals in the order collar, cuffs, leash; each other kind runs
        // just one, with the target passed as its own remover.
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        if (kind == 0 || kind == 1) {
            service.removeCollar(target, true, target);
        }
        if (kind == 0 || kind == 2) {
            service.removeHandcuffs(target, true, target);
        }
        if (kind == 0 || kind == 3) {
            service.clearLeash(target, true);
        }
        // The same message is sent whether or not the player had anything to remove.
        context.getSource().sendSuccess(() -> Component.literal("Restraint state removed"), true);
        return 1;
    }
}
