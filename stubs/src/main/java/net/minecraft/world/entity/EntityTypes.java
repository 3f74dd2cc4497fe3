// Stand-in for Minecraft's EntityTypes: the vanilla entity types the mod and the start create.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.Items;

public final class EntityTypes {
    private static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("entity_type"));

    /** Players are made by the server's join path, never by the type. */
    public static final EntityType<Player> PLAYER = build("player",
            EntityType.Builder.<Player>of((type, level) -> null).sized(0.6F, 1.8F).clientTrackingRange(32));
    public static final EntityType<ItemEntity> ITEM = build("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new).sized(0.25F, 0.25F).clientTrackingRange(6));
    public static final EntityType<ArmorStand> ARMOR_STAND = build("armor_stand",
            EntityType.Builder.<ArmorStand>of(ArmorStand::new).sized(0.5F, 1.975F).clientTrackingRange(10));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = build("falling_block",
            EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new).sized(0.98F, 0.98F).clientTrackingRange(10));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = build("lightning_bolt",
            EntityType.Builder.<LightningBolt>of(LightningBolt::new).sized(0.0F, 0.0F).clientTrackingRange(16));
    public static final EntityType<LeashFenceKnotEntity> LEASH_KNOT = build("leash_knot",
            EntityType.Builder.<LeashFenceKnotEntity>of(LeashFenceKnotEntity::new).sized(0.375F, 0.5F).clientTrackingRange(10));
    public static final EntityType<Boat> OAK_BOAT = build("oak_boat",
            EntityType.Builder.<Boat>of((type, level) -> new Boat(type, level, () -> Items.OAK_BOAT)).sized(1.375F, 0.5625F).clientTrackingRange(10));
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F);
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4F, 0.9F);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6F, 1.7F);
    public static final EntityType<Monster> WITCH = monster("witch", 0.6F, 1.95F);
    public static final EntityType<Slime> SLIME = build("slime",
            EntityType.Builder.<Slime>of(Slime::new).sized(0.52F, 0.52F).clientTrackingRange(10));

    private EntityTypes() {
    }

    /**
     * The mobs made through here are all plain Monster, differing only in box size, where
     * Minecraft gives zombie, skeleton, spider, creeper and witch each its own class.
     */
    private static EntityType<Monster> monster(String name, float width, float height) {
        return build(name, EntityType.Builder.<Monster>of(Monster::new).sized(width, height).clientTrackingRange(8));
    }

    /**
     * Only builds the type under a minecraft key without registering it, unlike Minecraft, which
     * enters each type into the entity type registry.
     */
    private static <T extends Entity> EntityType<T> build(String name, EntityType.Builder<T> builder) {
        return builder.build(ResourceKey.create(ENTITY_TYPE, Identifier.withDefaultNamespace(name)));
    }
}
