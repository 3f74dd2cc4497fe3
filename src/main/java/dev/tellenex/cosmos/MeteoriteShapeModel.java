/*
 * Holds a fixed list of three meteorite shapes, built from block offsets relative to an origin.
 * Callers pick one by index in [0, shapeCount()) and read its blocks and extents. Shape copies its
 * list and requires it to be non-empty and to contain a core block.
 */
package dev.tellenex.cosmos;

import java.util.List;
import java.util.function.ToIntFunction;

/// The server-side catalogue of complete meteorite shapes.
///
/// Every shape has one designated core block.
public final class MeteoriteShapeModel {
  /**
   * The shapes have 10, 14 and 21 blocks, each three layers tall (y 0 to 2) with its single core
   * at (0, 1, 0).
   */
  private static final List<Shape> SHAPES = List.of(
    new Shape(List.of(
      block(0, 0, 0),
      block(-1, 1, 0), block(0, 1, -1), core(0, 1, 0), block(0, 1, 1), block(1, 1, 0),
      block(-1, 2, 0), block(0, 2, -1), block(0, 2, 1), block(1, 2, 0))),
    new Shape(List.of(
      block(0, 0, 0), block(1, 0, 0),
      block(-1, 1, 0), block(0, 1, -1), core(0, 1, 0), block(0, 1, 1), block(1, 1, -1),
      block(1, 1, 0), block(1, 1, 1), block(2, 1, 0),
      block(-1, 2, 0), block(0, 2, 0), block(1, 2, 0), block(2, 2, 0))),
    new Shape(List.of(
      block(-1, 0, 1), block(0, 0, 0), block(0, 0, 1), block(1, 0, 0), block(1, 0, 1),
      block(-1, 1, 0), block(-1, 1, 1), block(0, 1, -1), core(0, 1, 0), block(0, 1, 1),
      block(0, 1, 2), block(1, 1, -1), block(1, 1, 0), block(1, 1, 1), block(1, 1, 2),
      block(2, 1, 0), block(2, 1, 1),
      block(0, 2, 0), block(0, 2, 1), block(1, 2, 0), block(1, 2, 1))));

  private MeteoriteShapeModel() {
  }

  public static int shapeCount() {
    return SHAPES.size();
  }

  /**
   * An index out of range throws rather than wrapping around.
   */
  public static Shape shape(int index) {
    if (index < 0 || index >= SHAPES.size()) {
      throw new IllegalArgumentException("Meteorite shape index is outside the supported range");
    }
    return SHAPES.get(index);
  }

  private static BlockOffset block(int x, int y, int z) {
    return new BlockOffset(x, y, z, false);
  }

  private static BlockOffset core(int x, int y, int z) {
    return new BlockOffset(x, y, z, true);
  }

  /// A block position relative to the shape's origin.
  public record BlockOffset(int x, int y, int z, boolean core) {
  }

  /// A meteorite shape with at least one core block.
  public record Shape(List<BlockOffset> blocks) {
    public Shape {
      // Copies the list first, so later changes to the caller's list cannot alter the shape or get
      // past the core check.
      blocks = List.copyOf(blocks);
      if (blocks.isEmpty() || blocks.stream().noneMatch(BlockOffset::core)) {
        throw new IllegalArgumentException("Meteorite shape requires blocks and a core");
      }
    }

    public int width() {
      return span(BlockOffset::x);
    }

    public int height() {
      return span(BlockOffset::y);
    }

    public int depth() {
      return span(BlockOffset::z);
    }

    /**
     * The extent is inclusive. In the second shape x runs from -1 to 2, so its width is 4.
     * orElseThrow cannot fire because the constructor rejects empty lists.
     */
    private int span(ToIntFunction<BlockOffset> coordinate) {
      int minimum = blocks.stream().mapToInt(coordinate).min().orElseThrow();
      int maximum = blocks.stream().mapToInt(coordinate).max().orElseThrow();
      return maximum - minimum + 1;
    }
  }

}
