// Stand-in for Minecraft's EndPortalFrameBlock: a frame with an EYE state; twelve filled frames ring a 3x3 portal.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.pattern.BlockPattern;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Holds only HAS_EYE; Minecraft's frame also has FACING, and its portal pattern demands each frame
 * face the centre, which this pattern does not check.
 */
public class EndPortalFrameBlock extends Block {
    public static final BooleanProperty HAS_EYE = BlockStateProperties.EYE;
    private static BlockPattern portalShape;

    public EndPortalFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HAS_EYE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HAS_EYE);
    }

    /** The 5x5 ring without its corners, every frame holding an eye. */
    public static BlockPattern getOrCreatePortalShape() {
        if (portalShape == null) {
            List<Vec3i> ring = new ArrayList<>();
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    boolean edge = x == 0 || x == 4 || z == 0 || z == 4;
                    boolean corner = (x == 0 || x == 4) && (z == 0 || z == 4);
                    if (edge && !corner) {
                        ring.add(new Vec3i(x, 0, z));
                    }
                }
            }
            portalShape = new BlockPattern(5, 5, ring,
                    state -> state.getBlock() instanceof EndPortalFrameBlock && state.getValue(HAS_EYE));
        }
        return portalShape;
    }
}
