/*
 * Medicine whose use asks the outbreak service to treat the single disease type given at
 * construction. Treatment runs on the server only; one item is consumed only when the result is a
 * cure and the player is not in creative mode. The outcome is shown as an overlay message whose
 * translation key joins the disease type and result names in lower case.
 */
package dev.tellenex.disease;

import dev.tellenex.Tellenex;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Applies one specific cure per use and reports the outcome through the UI. */
public final class MedicineItem extends Item {
    /**
     * Fixed per item instance; it selects both the disease treated and the message key.
     */
    private final DiseaseType diseaseType;

    public MedicineItem(Item.Properties properties, DiseaseType diseaseType) {
        super(properties);
        this.diseaseType = diseaseType;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success without treating; the server does the actual work.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            DiseaseTreatmentResult result = Tellenex.runtime()
                    .context()
                    .services()
                    .require(DiseaseOutbreakService.class)
                    .treatDisease(serverPlayer, diseaseType);
            // NOT_AFFECTED and STILL_EXPOSED leave the stack untouched, so a wasted use costs
            // nothing.
            if (result == DiseaseTreatmentResult.CURED && !serverPlayer.isCreative()) {
                ItemStack stack = serverPlayer.getItemInHand(hand);
                stack.shrink(1);
            }
            // Example key: item.tellenex.medicine.radiation_sickness.still_exposed.
            serverPlayer.sendOverlayMessage(Component.translatable(
                    "item.tellenex.medicine." + diseaseType.name().toLowerCase(Locale.ROOT)
                            + "." + result.name().toLowerCase(Locale.ROOT)));
            // Every server outcome, even a failed treatment, counts as a handled use.
            return InteractionResult.SUCCESS;
        }
        // A server-side player that is not a ServerPlayer gets no treatment.
        return InteractionResult.PASS;
    }
}
