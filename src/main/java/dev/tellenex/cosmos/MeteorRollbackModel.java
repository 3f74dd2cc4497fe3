package dev.tellenex.cosmos;

import net.minecraft.world.level.block.state.BlockState;

/** Decides whether a block changed by a meteor can still be restored. */
public final class MeteorRollbackModel {
  private MeteorRollbackModel() {
  }

  /**
   * Restores only a block that is now air or still exactly the state the meteor left. Any other
   * change made since is kept.
   */
  public static boolean canRestore(BlockState currentState, BlockState changedState) {
    return currentState.isAir() || currentState.equals(changedState);
  }
}
