/*
 * Picks the biome for each noise cell of the island world. Cells more than eight blocks below the
 * sampled surface go to a vanilla overworld multi-noise source, but only once
 * ensureUndergroundBiomeSource has created it. Every other cell maps its IslandLayout region onto
 * one of the biome holders supplied through CODEC. The four remote-island slots may be omitted
 * from the data; they then reuse the plains, swamp, oak forest and winter biomes. The set of
 * possible biomes includes the underground ones only if the underground source already exists when
 * collectPossibleBiomes runs.
 */
package dev.tellenex.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

public final class IslandBiomeSource extends BiomeSource {

  /**
   * The fifteen named fields are required on decode. The remote_biomes getter always returns a
   * present Optional, so encoding a source that was decoded without that group writes the fallback
   * biomes out explicitly.
   */
  public static final MapCodec<IslandBiomeSource> CODEC = RecordCodecBuilder.mapCodec(
      instance -> instance.group(
          Biome.CODEC.fieldOf("deep_ocean").forGetter(source -> source.deepOcean),
          Biome.CODEC.fieldOf("ocean").forGetter(source -> source.ocean),
          Biome.CODEC.fieldOf("warm_ocean").forGetter(source -> source.warmOcean),
          Biome.CODEC.fieldOf("beach").forGetter(source -> source.beach),
          Biome.CODEC.fieldOf("river").forGetter(source -> source.river),
          Biome.CODEC.fieldOf("plains").forGetter(source -> source.plains),
          Biome.CODEC.fieldOf("flower_valley").forGetter(source -> source.flowerValley),
          Biome.CODEC.fieldOf("oak_forest").forGetter(source -> source.oakForest),
          Biome.CODEC.fieldOf("birch_forest").forGetter(source -> source.birchForest),
          Biome.CODEC.fieldOf("cherry_grove").forGetter(source -> source.cherryGrove),
          Biome.CODEC.fieldOf("desert").forGetter(source -> source.desert),
          Biome.CODEC.fieldOf("swamp").forGetter(source -> source.swamp),
          Biome.CODEC.fieldOf("winter").forGetter(source -> source.winter),
          Biome.CODEC.fieldOf("mountains").forGetter(source -> source.mountains),
          Biome.CODEC.fieldOf("jagged_peaks").forGetter(source -> source.jaggedPeaks),
          RemoteBiomes.CODEC.optionalFieldOf("remote_biomes").forGetter(
              source -> java.util.Optional.of(new RemoteBiomes(
                  source.whiteIsland, source.mushroomIsland, source.paleIsland, source.snowIsland))))
          .apply(instance, IslandBiomeSource::new));

  private final Holder<Biome> deepOcean;
  private final Holder<Biome> ocean;
  private final Holder<Biome> warmOcean;
  private final Holder<Biome> beach;
  private final Holder<Biome> river;
  private final Holder<Biome> plains;
  private final Holder<Biome> flowerValley;
  private final Holder<Biome> oakForest;
  private final Holder<Biome> birchForest;
  private final Holder<Biome> cherryGrove;
  private final Holder<Biome> desert;
  private final Holder<Biome> swamp;
  private final Holder<Biome> winter;
  private final Holder<Biome> mountains;
  private final Holder<Biome> jaggedPeaks;
  private final Holder<Biome> whiteIsland;
  private final Holder<Biome> mushroomIsland;
  private final Holder<Biome> paleIsland;
  private final Holder<Biome> snowIsland;
  /**
   * Stays null until ensureUndergroundBiomeSource runs, and every column uses the island mapping
   * until then. It is written once under the lock and read without it, so volatile makes the
   * finished source visible to other threads.
   */
  private volatile BiomeSource undergroundBiomeSource;

  public IslandBiomeSource(Holder<Biome> deepOcean, Holder<Biome> ocean, Holder<Biome> warmOcean,
      Holder<Biome> beach, Holder<Biome> river, Holder<Biome> plains, Holder<Biome> flowerValley,
      Holder<Biome> oakForest, Holder<Biome> birchForest, Holder<Biome> cherryGrove,
      Holder<Biome> desert, Holder<Biome> swamp, Holder<Biome> winter, Holder<Biome> mountains,
      Holder<Biome> jaggedPeaks, java.util.Optional<RemoteBiomes> remoteBiomes) {
    this.deepOcean = deepOcean;
    this.ocean = ocean;
    this.warmOcean = warmOcean;
    this.beach = beach;
    this.river = river;
    this.plains = plains;
    this.flowerValley = flowerValley;
    this.oakForest = oakForest;
    this.birchForest = birchForest;
    this.cherryGrove = cherryGrove;
    this.desert = desert;
    this.swamp = swamp;
    this.winter = winter;
    this.mountains = mountains;
    this.jaggedPeaks = jaggedPeaks;
    // When remote_biomes is absent, the white island becomes plains, the mushroom island swamp,
    // the pale island oak forest and the snow island winter.
    RemoteBiomes resolvedRemoteBiomes = remoteBiomes.orElseGet(
        () -> new RemoteBiomes(plains, swamp, oakForest, winter));
    this.whiteIsland = resolvedRemoteBiomes.white();
    this.mushroomIsland = resolvedRemoteBiomes.mushroom();
    this.paleIsland = resolvedRemoteBiomes.pale();
    this.snowIsland = resolvedRemoteBiomes.snow();
  }

  @Override
  protected MapCodec<? extends BiomeSource> codec() {
    return CODEC;
  }

  @Override
  protected Stream<Holder<Biome>> collectPossibleBiomes() {
    // Shared holders (fallback remote biomes, or cherryGrove and desert used by several regions)
    // would repeat here, so each return path applies distinct().
    Stream<Holder<Biome>> islandBiomes = Stream.of(
        deepOcean, ocean, warmOcean, beach, river, plains, flowerValley, oakForest, birchForest,
        cherryGrove, desert, swamp, winter, mountains, jaggedPeaks,
        whiteIsland, mushroomIsland, paleIsland, snowIsland);
    // The volatile field is read once into a local so the null check and the use see the same
    // value.
    BiomeSource underground = undergroundBiomeSource;
    if (underground == null) {
      return islandBiomes.distinct();
    }
    return Stream.concat(islandBiomes, underground.possibleBiomes().stream()).distinct();
  }

  @Override
  public Holder<Biome> getNoiseBiome(
      int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
    // A quart is four blocks, so shifting left by two converts it: quart 5 gives block 20 and
    // quart -3 gives block -12.
    int blockX = quartX << 2;
    int blockY = quartY << 2;
    int blockZ = quartZ << 2;
    BiomeSource underground = undergroundBiomeSource;
    // The full terrain model is sampled for each call. Example: with a surface at 70 the cutoff is
    // 62, so blockY 60 goes underground and blockY 64 falls through to the region mapping.
    if (underground != null && blockY < IslandLayout.surfaceHeight(blockX, blockZ) - 8) {
      return underground.getNoiseBiome(quartX, quartY, quartZ, sampler);
    }
    // This switch expression has no default, so a new IslandRegion constant fails to compile until
    // it gets a case here. Some regions share a biome: RIVER and LAKE, CHERRY_GROVE and
    // CHERRY_ARCHIPELAGO, DESERT and DESERT_ISLAND.
    return switch (IslandLayout.region(blockX, blockZ)) {
      case DEEP_OCEAN -> deepOcean;
      // OCEAN splits further by the terrain model's coral test into the warm or the plain ocean
      // biome.
      case OCEAN -> IslandTerrainModel.isCoralOcean(blockX, blockZ)
          ? warmOcean : ocean;
      case BEACH -> beach;
      case RIVER, LAKE -> river;
      case OAK_FOREST -> oakForest;
      case BIRCH_FOREST -> birchForest;
      case CHERRY_GROVE -> cherryGrove;
      case DESERT -> desert;
      case SWAMP -> swamp;
      case WINTER -> winter;
      case MOUNTAINS -> mountains;
      case JAGGED_PEAKS -> jaggedPeaks;
      case FLOWER_VALLEY -> flowerValley;
      case PLAINS -> plains;
      case WHITE_ISLAND -> whiteIsland;
      case MUSHROOM_ISLAND -> mushroomIsland;
      case PALE_ISLAND -> paleIsland;
      case CHERRY_ARCHIPELAGO -> cherryGrove;
      case SNOW_ISLAND -> snowIsland;
      case DESERT_ISLAND -> desert;
    };
  }

  /**
   * Double-checked creation: the unlocked check skips the lock once the source exists, and the
   * second check inside stops two threads from both building it. If the registry or the overworld
   * preset is missing, the lookups throw and the field stays null.
   */
  void ensureUndergroundBiomeSource(RegistryAccess registryAccess) {
    if (undergroundBiomeSource != null) {
      return;
    }
    synchronized (this) {
      if (undergroundBiomeSource != null) {
        return;
      }
      HolderGetter<MultiNoiseBiomeSourceParameterList> lookup =
          registryAccess.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
      Holder.Reference<MultiNoiseBiomeSourceParameterList> parameters =
          lookup.getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD);
      undergroundBiomeSource = MultiNoiseBiomeSource.createFromPreset(parameters);
    }
  }

  /**
   * Groups the four remote-island biomes so they can be given or omitted together as one optional
   * remote_biomes object.
   */
  private record RemoteBiomes(Holder<Biome> white, Holder<Biome> mushroom,
                              Holder<Biome> pale, Holder<Biome> snow) {
    private static final Codec<RemoteBiomes> CODEC =
        RecordCodecBuilder.create(instance -> instance.group(
                Biome.CODEC.fieldOf("white").forGetter(RemoteBiomes::white),
                Biome.CODEC.fieldOf("mushroom").forGetter(RemoteBiomes::mushroom),
                Biome.CODEC.fieldOf("pale").forGetter(RemoteBiomes::pale),
                Biome.CODEC.fieldOf("snow").forGetter(RemoteBiomes::snow))
            .apply(instance, RemoteBiomes::new));
  }
}
